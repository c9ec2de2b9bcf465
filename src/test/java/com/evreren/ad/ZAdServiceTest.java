/*
 * Robolectric test of ZAdService. Starting the game sends it an intent, and each start command
 * sets a repeating alarm whose pending intent carries the request_ad_update action. The alarm is
 * kept when the interval is unchanged, replaced when adRequestInterval differs, and cancelled when
 * the service is destroyed.
 */
package com.evreren.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.evreren.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ZAdServiceTest {

	@Test
	public void gameStartsARepeatingAdUpdateAtTheIntentsInterval() throws Exception {
		GameHarness.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ZAdService.class.getName(), started.getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));

		ServiceController<ZAdService> service = Robolectric.buildService(ZAdService.class, started).create().startCommand(0, 1);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// With the game's intent the interval is 30000 ms.
		assertEquals(30000, alarm.getIntervalMs());
		assertEquals("request_ad_update", shadowOf(alarm.operation).getSavedIntent().getAction());

		// the same interval keeps the alarm; a new one reschedules it
		Thread.sleep(5);
		// An intent without adRequestInterval leaves the trigger time unchanged. After the 5 ms
		// sleep, setting the alarm again would have moved it.
		service.withIntent(new Intent(app, ZAdService.class)).startCommand(0, 2);
		assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		service.withIntent(new Intent(app, ZAdService.class).putExtra("adRequestInterval", 60000L)).startCommand(0, 3);
		// A 60000 ms interval replaces the alarm rather than adding a second one, and its trigger
		// moves later.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > alarm.getTriggerAtMs());

		service.destroy();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
