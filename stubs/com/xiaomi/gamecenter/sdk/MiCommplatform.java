// Stand-in for the Xiaomi game center SDK (a sign-in service, not rebuilt here): it logs its init.
package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MiCommplatform {

	public static void Init(Context context, MiAppInfo appInfo) {
		Log.i("MiCommplatform", "Init");
	}
}
