// Stand-in for the DaoYouDao ad SDK (an ad service, not rebuilt here): it logs what it is asked.
package com.zrb.proxy;

import android.content.Context;
import android.util.Log;

public class Wnm {

	private static Wnm instance;

	public static synchronized Wnm getInstance(Context context, String appId) {
		if (instance == null) {
			instance = new Wnm();
			Log.i("DYD", "init " + appId);
		}
		return instance;
	}

	public void t(int a, int b) {
		Log.i("DYD", "t " + a + " " + b);
	}

	public void c(int a) {
		Log.i("DYD", "c " + a);
	}

	public void s(int a, int b, int c, int d) {
		Log.i("DYD", "show ad " + a + " " + b + " " + c + " " + d);
	}
}
