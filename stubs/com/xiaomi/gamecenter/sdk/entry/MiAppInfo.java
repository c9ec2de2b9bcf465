// Stand-in for the Xiaomi game center SDK's app info (a sign-in service, not rebuilt here).
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {

	String appId;
	String appKey;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
