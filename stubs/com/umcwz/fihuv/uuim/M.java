// Stand-in for the UU ad SDK's entry (an ad service, not rebuilt here): it logs what it is given,
// and itd reports its init done.
package com.umcwz.fihuv.uuim;

import android.content.Context;
import android.util.Log;

public class M {

	public static void c(Context context, Cfg cfg) {
		Log.i("UU", "channel " + cfg.mChannelID);
	}

	public static void ism(Context context, String appId, String token) {
		Log.i("UU", "ism " + appId);
	}

	public static void itd(Context context, String appId, String token, IStdListener listener) {
		Log.i("UU", "itd " + appId);
		listener.notifyPreInitDone();
		listener.notifyInitDone();
	}
}
