// Stand-in for the Mimo ad SDK (an ad service, not rebuilt here): it logs what it is asked.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.util.Log;

public class MimoSdk {

	public static void setEnableUpdate(boolean enable) {
		Log.i("Mimo", "setEnableUpdate " + enable);
	}

	public static void init(Context context, String appId, String appKey, String appToken) {
		Log.i("Mimo", "init " + appId);
	}
}
