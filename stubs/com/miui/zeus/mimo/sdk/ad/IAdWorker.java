// Stand-in for the Mimo ad SDK's ad worker (an ad service, not rebuilt here).
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {

	void loadAndShow(String placementId) throws Exception;
}
