// Stand-in for the UU ad SDK's spot ads (an ad service, not rebuilt here): l marks a placement
// ready and reports it loaded; s and sL report the ad shown at once and closed on the next pass
// of the main looper, to the listener they were given (sL: the one given to l).
package com.umcwz.fihuv.uuim.std;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SP {

	private static final Map<String, ISpotListener> loaded = new HashMap<String, ISpotListener>();

	public static void l(Context context, String placement, ISpotListener listener) {
		Log.i("UU", "load " + placement);
		loaded.put(placement, listener);
		listener.onLoadSucc();
	}

	public static boolean iR(Context context, String placement) {
		return loaded.containsKey(placement);
	}

	public static void sL(Context context, String placement) {
		show(placement, loaded.remove(placement));
	}

	public static void s(Context context, String placement, ISpotListener listener) {
		show(placement, listener);
	}

	private static void show(String placement, final ISpotListener listener) {
		Log.i("UU", "show " + placement);
		listener.onShow();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onClose();
			}
		});
	}
}
