// Stand-in for the Mimo ad SDK's listener (an ad service, not rebuilt here).
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {

	void onAdPresent();

	void onAdClick();

	void onAdDismissed();

	void onAdFailed(String message);

	void onAdLoaded(int count);

	void onStimulateSuccess();
}
