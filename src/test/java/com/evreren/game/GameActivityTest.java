/*
 * Robolectric tests of GameActivity as the game engine uses it, each started through GameHarness
 * with a function list in which id 10 turns UU on. They check the layers built from the manifest
 * and rewarded ads, which are reported back to Unity as IsCanWatch followed by IsWatchOver. They
 * also check login and pay through the delegate, and callJava's answers to missing, malformed and
 * unknown calls.
 */
package com.evreren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brid.zdkj.mi.R;
import com.evreren.GameHarness;
import com.evreren.ZData;
import com.evreren.ZGameDelegate;
import com.umcwz.fihuv.uuim.std.SP;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Id 10 switches UU on. Id 11, which LifecycleTest switches on alone for the dyd exit ad,
	 * stays off here.
	 */
	static final String UU_ON = "[{\"id\":\"10\",\"value\":true},{\"id\":\"11\",\"value\":false}]";
	static final String ALL_OFF = "[{\"id\":\"10\",\"value\":false},{\"id\":\"11\",\"value\":false}]";

	@Test
	public void appStartsFromManifestWithGameAndAdLayers() throws Exception {
		GameActivity activity = GameHarness.start(UU_ON).get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertTrue(GameHarness.logs("---uu").contains("start0"));
		ViewGroup top = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((ViewGroup) top.getChildAt(0)).getChildAt(0) instanceof UnityPlayer);
		// The ad layer starts hidden until showAd is called.
		assertEquals(View.GONE, top.getChildAt(1).getVisibility());
		// the switch config turned the UU SDK on, and its first ad showed
		assertTrue(GameHarness.logs("evreren").contains("uu onShow"));

		// the Mimo ads come 10 s later, the banner's container in the window
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotNull(activity.findViewById(R.id.container));
	}

	@Test
	public void rewardedAdIsWatchedThroughUU() throws Exception {
		GameHarness.start(UU_ON);

		// funcId 20 asks for a rewarded ad. callJava answers OK at once, and the result reaches
		// Unity only after the looper runs.
		assertEquals("OK", GameActivity.callJava("{\"funcId\":20,\"data\":{}}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("AdvertTool(Instance).IsCanWatch(true)", "AdvertTool(Instance).IsWatchOver(true)"),
				GameHarness.logs("Unity"));
	}

	@Test
	public void rewardedAdFailsWithoutUU() throws Exception {
		GameHarness.start(ALL_OFF);

		// With both switches off the ad can still be asked for, but the watch ends with false.
		GameActivity.WacthAD();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("AdvertTool(Instance).IsCanWatch(true)", "AdvertTool(Instance).IsWatchOver(false)"),
				GameHarness.logs("Unity"));
	}

	@Test
	public void rewardedAdAskedBeforeUUInitIsNotRewardedByItsFirstShow() throws Exception {
		GameHarness.serve(UU_ON);
		// the UU stand-in keeps loaded placements for the process: this start begins with none
		Field loaded = SP.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		((Map<?, ?>) loaded.get(null)).clear();
		// The InitTask is held, so WacthAD is called before the platform init. That request must
		// end with onClose and no reward.
		CountDownLatch held = GameHarness.holdInitTask();
		Robolectric.buildActivity(GameActivity.class).setup();

		GameActivity.WacthAD();
		held.countDown();
		// awaitInitTask followed by idle lets the held InitTask finish, and then the platform init
		// it posts to the main looper.
		GameHarness.awaitInitTask();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHarness.logs("evreren").contains("uu onClose"));
		assertEquals(Arrays.asList("AdvertTool(Instance).IsCanWatch(true)", "AdvertTool(Instance).IsWatchOver(false)"),
				GameHarness.logs("Unity"));
	}

	@Test
	public void loginGivesTheDeviceUuid() throws Exception {
		ZGameDelegate delegate = GameHarness.delegate(GameHarness.start(UU_ON).get());
		List<JSONObject> results = new ArrayList<JSONObject>();

		delegate.reqLogin(new JSONObject(), results::add);
		assertEquals(0, results.get(0).getInt("errCode"));
		// Login answers synchronously with errCode 0 and gives ZData's device uuid as udid.
		assertEquals(ZData.getInstance().getUuid(), results.get(0).getString("udid"));
		assertEquals("OK", GameActivity.callJava("{\"funcId\":1,\"data\":{}}"));
	}

	@Test
	public void payRejectsAnAmountOfZeroAndTakesAPositiveOne() throws Exception {
		ZGameDelegate delegate = GameHarness.delegate(GameHarness.start(UU_ON).get());
		List<JSONObject> results = new ArrayList<JSONObject>();

		delegate.reqPay(new JSONObject("{\"amount\":0,\"orderId\":\"o1\",\"attach\":\"a1\"}"), results::add);
		// An amount of 0 is rejected with errCode 901, and the result echoes orderId and attach.
		assertEquals(901, results.get(0).getInt("errCode"));
		assertEquals("o1", results.get(0).getString("orderId"));
		assertEquals("a1", results.get(0).getString("attach"));

		delegate.reqPay(new JSONObject("{\"amount\":600}"), results::add);
		// A positive amount adds no result here, so the list keeps only the rejection.
		assertEquals(1, results.size());
		assertEquals("OK", GameActivity.callJava("{\"funcId\":10,\"data\":{\"amount\":600}}"));
	}

	@Test
	public void callJavaAnswersBadCalls() throws Exception {
		GameHarness.start(UU_ON);

		// callJava checks, in order, for null params, then unparsable JSON, then an unknown
		// funcId. funcId 2 is known and answers OK.
		assertEquals("no params.", GameActivity.callJava(null));
		assertEquals("illegal", GameActivity.callJava("not json"));
		assertEquals("unknown function id", GameActivity.callJava("{\"funcId\":99}"));
		assertEquals("OK", GameActivity.callJava("{\"funcId\":2}"));
	}
}
