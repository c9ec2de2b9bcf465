/*
 * Background service that keeps a repeating alarm firing the "request_ad_update" broadcast and
 * keeps a receiver registered for that action while it runs. The interval starts at 30 seconds and
 * later start commands can change it. onDestroy cancels the alarm and unregisters the receiver.
 */
package com.evreren.ad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ZAdService extends Service {

	private BroadcastReceiver receiver;
	private long intervalMillis = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerAdReceiver();

		scheduleAdUpdates(30000);
	}

	@Override
	public void onDestroy() {

		cancelAlarm();

		unregisterAdReceiver();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky restarts deliver a null intent, so the interval is read only from a non-null one.
		// A missing extra means 30000.
		if (intent != null) {
			scheduleAdUpdates(intent.getLongExtra("adRequestInterval", 30000));
		}
		return START_STICKY;
	}

	private void registerAdReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};

		registerReceiver(receiver, new IntentFilter(
				"request_ad_update"));
	}

	private void unregisterAdReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void scheduleAdUpdates(long intervalMillis) {
		// Reschedules only when the interval changes. The field starts at 0, so onCreate's 30000
		// schedules, and a later start carrying the default 30000 is skipped.
		if (this.intervalMillis != intervalMillis) {
			cancelAlarm();

			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(
							ZAdService.this,
							0,
							new Intent(
									"request_ad_update"),
							0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// The first broadcast fires at once, then one fires every intervalMillis of wall-clock
			// time.
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
					intervalMillis, pendingIntent);
			this.intervalMillis = intervalMillis;
		}
	}

	private void cancelAlarm() {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				ZAdService.this, 0, new Intent("request_ad_update"),
				0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

}
