/*
 * Initializes the analytics, game-center login and ad libraries once at process start, before any
 * activity runs.
 */
package com.evreren.game;

import android.app.Application;
import android.util.Log;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// --begin TD
		TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", "mi");
		Log.e("---uu", "start0");
		// Uses the device ID as the analytics account, so each device counts as one account.
		TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
		// --end TD

		// --begin 小米登录
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId("YOUR_MI_APP_ID");
		appInfo.setAppKey("YOUR_MI_APP_KEY");
		MiCommplatform.Init(this, appInfo);
		// --end 小米登录

		MimoSdk.setEnableUpdate(false);
		MimoSdk.init(this, "YOUR_MI_APP_ID", "fake_app_key", "fake_app_token");
	}

}
