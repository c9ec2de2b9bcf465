// Stand-in for the Mimo ad SDK's float ad (an ad service, not rebuilt here).
package com.miui.zeus.mimo.sdk.ad;

import android.util.Log;

public class FloatAd {

	public static void setGravity(int gravity) {
		Log.i("Mimo", "float gravity " + gravity);
	}
}
