// Stand-in for the Mimo ad SDK's worker factory (an ad service, not rebuilt here): its worker
// logs the placement and reports loaded, then presented, to its listener.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {

	public static IAdWorker getAdWorker(Context context, ViewGroup container, final MimoAdListener listener,
			final AdType type) {
		return new IAdWorker() {
			@Override
			public void loadAndShow(String placementId) {
				Log.i("Mimo", "loadAndShow " + type + " " + placementId);
				listener.onAdLoaded(1);
				listener.onAdPresent();
			}
		};
	}
}
