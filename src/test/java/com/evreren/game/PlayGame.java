package com.evreren.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evreren.GameHarness;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity engine's part: starts the app, then sends each line of the file named by
 * -Dcalls to GameActivity.callJava and prints what it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {

	@Test
	public void play() throws Exception {
		GameHarness.start();
		// the Mimo ads come 10 s after the platform's init
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			System.out.println("callJava " + line);
			System.out.println("    returns " + GameActivity.callJava(line));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
