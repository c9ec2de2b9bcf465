/*
 * Robolectric tests of GameActivity's back key, resume and destroy. Z3rdPlatformImpl is
 * instrumented so that its clock follows Robolectric's and 30 s can pass by idling. The back key
 * shows one exit ad from the SDK that is switched on, then finishes and exits. A resume shows a uu
 * ad at most once in 30 s. Destroy stops ZAdService, stores the close time, drops the thread pool
 * and kills the process.
 */
package com.evreren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.evreren.GameHarness;
import com.evreren.ZConst;
import com.evreren.ZThreadPool;
import com.evreren.ad.ZAdService;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

// the platform's clock is Robolectric's here, so that 30 s can pass
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evreren.game.Z3rdPlatformImpl")
public class LifecycleTest {

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	private static int shows(String ad) {
		// Counts show lines in the evreren log. Tests compare counts before and after, since
		// starting the game may already show an ad.
		return Collections.frequency(GameHarness.logs("evreren"), "show " + ad);
	}

	@Test
	public void backKeyShowsTheExitAdThenEnds() throws Exception {
		GameActivity uu = GameHarness.start(GameActivityTest.UU_ON).get();
		int uuShows = shows("uu");
		// exits traps System.exit, so the back key's exit comes back as true instead of ending the
		// test JVM.
		assertTrue(GameHarness.exits(() -> uu.onKeyDown(KeyEvent.KEYCODE_BACK, BACK)));
		assertTrue(uu.isFinishing());
		assertEquals(uuShows + 1, shows("uu"));

		GameActivity dyd = GameHarness.start("[{\"id\":\"10\",\"value\":false},{\"id\":\"11\",\"value\":true}]").get();
		int dydShows = shows("dyd");
		assertTrue(GameHarness.exits(() -> dyd.onKeyDown(KeyEvent.KEYCODE_BACK, BACK)));
		assertTrue(dyd.isFinishing());
		assertEquals(dydShows + 1, shows("dyd"));
	}

	@Test
	public void resumeShowsAUUAdAtMostOnceIn30sAndNotOverAnother() throws Exception {
		ActivityController<GameActivity> game = GameHarness.start(GameActivityTest.UU_ON);
		int shows = shows("uu");
		game.pause().resume();
		// A resume right after start falls within 30 s of the first ad, so nothing new is shown.
		assertEquals(shows, shows("uu"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		game.pause().resume();
		assertEquals(shows + 1, shows("uu"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// a rewarded ad is still showing: its close is yet to come
		GameActivity.callJava("{\"funcId\":20,\"data\":{}}");
		// The +2 comes from the rewarded ad alone. onResume adds no show while that ad is still
		// open, even though 31 s have passed.
		game.get().onResume();
		assertEquals(shows + 2, shows("uu"));
	}

	@Test
	public void destroyStopsTheServiceReleasesAllAndEnds() throws Exception {
		ActivityController<GameActivity> game = GameHarness.start(GameActivityTest.UU_ON);
		Application app = RuntimeEnvironment.getApplication();
		long before = System.currentTimeMillis();

		assertTrue(GameHarness.exits(game::destroy));
		assertEquals(ZAdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(app.getSharedPreferences(ZConst.SP_NAME, Context.MODE_PRIVATE).getLong(ZConst.SP_LAST_CLOSE, 0) >= before);
		assertNull(ZThreadPool.instance);
		// The process is killed as well as System.exit being called, and callJava then answers
		// FAILED.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("FAILED", GameActivity.callJava("{\"funcId\":1}"));
	}

	@Test
	public void destroyBeforeTheInitTaskEndsSkipsThePlatformInit() throws Exception {
		GameHarness.serve(GameActivityTest.UU_ON);
		CountDownLatch held = GameHarness.holdInitTask();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

		held.countDown();
		GameHarness.awaitInitTask();
		// Destroy comes after the held InitTask's background part but before its platform init
		// runs on the looper, so the idle that follows must not log start.
		assertTrue(GameHarness.exits(game::destroy));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameHarness.logs("---uu").contains("start"));
	}
}
