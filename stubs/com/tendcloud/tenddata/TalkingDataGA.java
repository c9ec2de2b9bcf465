// Stand-in for the TalkingData analytics SDK (an outside service, not rebuilt here): it logs what
// it is told; the device id is Android's ANDROID_ID.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class TalkingDataGA {

	public static void init(Context context, String appId, String channel) {
		Log.i("TalkingData", "init " + appId + " " + channel);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void onResume(Activity activity) {
		Log.i("TalkingData", "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i("TalkingData", "onPause");
	}
}
