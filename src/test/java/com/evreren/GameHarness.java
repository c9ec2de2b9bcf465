package com.evreren;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.evreren.game.GameActivity;
import com.evreren.server.ConfigServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the Unity engine would find it: the config server stand-in serving a function
 * list, then GameActivity built from the manifest, with its InitTask and platform init finished.
 */
public final class GameHarness {

	public static ActivityController<GameActivity> start(String functionList) throws Exception {
		serve(functionList);
		return start();
	}

	/** Has the config server stand-in answer with this function list. */
	public static void serve(String functionList) throws Exception {
		File file = File.createTempFile("functions", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), functionList.getBytes("UTF-8"));
		System.setProperty("functions", file.getPath());
		ConfigServer.start();
	}

	public static ActivityController<GameActivity> start() throws Exception {
		ConfigServer.start();
		ZData.release();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		awaitInitTask();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Waits for InitTask's background part; the platform init it hands the main looper waits there. */
	public static void awaitInitTask() throws InterruptedException {
		// InitTask runs on AsyncTask's serial executor, so the next task there runs after it.
		CountDownLatch initDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(initDone::countDown);
		initDone.await(30, TimeUnit.SECONDS);
	}

	/** Drops the data of an earlier start and holds back the next InitTask until the latch counts down. */
	public static CountDownLatch holdInitTask() {
		ZData.release();
		CountDownLatch held = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
		});
		return held;
	}

	/** Runs the main looper until the condition holds, for work that other threads hand it. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static ZGameDelegate delegate(GameActivity activity) throws Exception {
		Field field = GameActivity.class.getDeclaredField("mGameDelegate");
		field.setAccessible(true);
		return (ZGameDelegate) field.get(activity);
	}

	/** Runs the action with System.exit trapped; returns whether it asked to exit. */
	@SuppressWarnings("removal")
	public static boolean exits(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			return false;
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof SecurityException && String.valueOf(t.getMessage()).startsWith("exit")) {
					return true;
				}
			}
			throw e;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
