/*
 * Unity-hosted game screen that routes JSON commands from the game to login, payment and ad
 * requests on a ZGameDelegate, and sends ad results back as Unity messages. A static reference
 * lets static entry points reach the live activity. It is set at the end of onCreate and cleared
 * in onDestroy, and calls outside that window return "FAILED". Lifecycle, key and result events
 * are forwarded to the Z3rdPlatform, and destroy ends the whole process.
 */
package com.evreren.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.evreren.Z3rdPlatform;
import com.evreren.ZGameDelegate;
import com.evreren.ad.ZAdService;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends UnityPlayerActivity implements
		ZGameDelegate.IPayListener, ZGameDelegate.IAdListener,
		ZGameDelegate.ILoginListener {

	private static final String TAG = "GameActivity";
	private static final JSONObject EMTPY_JSON = new JSONObject();

	private ZGameDelegate mGameDelegate;
	private Z3rdPlatform z3rdPlatform;

	private static GameActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGameDelegate = new ZGameDelegate(this);
		mGameDelegate.setContentView(mUnityPlayer);

		init3rdPlatform();

		startService(new Intent(this, ZAdService.class));

		instance = this;
	}

	private void init3rdPlatform() {
		z3rdPlatform = new Z3rdPlatformImpl(this, mGameDelegate);
		mGameDelegate.setZ3rdPlatform(z3rdPlatform);
	}

	/**
	 * Builds {"funcId":20,"data":{}} and sends it through callJava, the same path as a game ad
	 * request.
	 */
	@JavascriptInterface
	public static void WacthAD() {//请求广告
		try {
			JSONObject js = new JSONObject();
			js.put("funcId", 20);
			js.put("data", EMTPY_JSON);
			callJava(js.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	 @JavascriptInterface
	 public static String callJava(String json) {//接受游戏调用
		 if (instance == null) {
			 return "FAILED";
		 }
		 return instance.unityCallJava(json);
	     
	 }

	/**
	 * Expects {"funcId":n,"data":{...}}; absent data reaches the handlers as null. "OK" means
	 * dispatched, not succeeded. A missing funcId gives "illegal", and id 2 is accepted with no
	 * action.
	 */
	private String unityCallJava(String json) {
		if (json == null) {
			return "no params.";
		}

		try {
			JSONObject js = new JSONObject(json);
			int funcId = js.getInt("funcId");
			JSONObject params = js.optJSONObject("data");
			switch (funcId) {
			case 1:
			reqLogin(params);//请求登录
			break;
			case 2:
			break;
			case 10:
			reqPay(params);
			break;
			case 20:
			// Tells the game that watching is allowed before the ad is requested. The outcome
			// arrives later through onAdResult.
			UnityPlayer.UnitySendMessage("AdvertTool(Instance)", "IsCanWatch", "true");
			reqShowAd(params);
			break;
			default:
			Log.e(TAG, "unknown functionId of callJava:" + funcId);
			return "unknown function id";
			}
			return "OK";
		}
		catch (JSONException e) {
			e.printStackTrace();
			return "illegal";
		} catch (Throwable tr) {
			tr.printStackTrace();
			return "error";
		}
	}

	/**
	 * Only id 20 sends a message: code 0 becomes "true", and a null info or absent code also
	 * counts as 0. Other ids send nothing.
	 */
	private static void callUnity(int funcId, JSONObject info) { 
		switch (funcId) {
		case 20:
			int code = 0;
			if (info != null) {
				code = info.optInt("code", 0);
			}
			UnityPlayer.UnitySendMessage("AdvertTool(Instance)", "IsWatchOver", code == 0 ? "true" : "false");
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (z3rdPlatform != null) {
			z3rdPlatform.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (z3rdPlatform != null) {
			z3rdPlatform.onResume();
		}
	}

	private long lastBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (z3rdPlatform != null) {
			// The platform gets first refusal on each key; only keys it leaves unhandled reach the
			// handling below.
			handled = z3rdPlatform.onKeyDown(keyCode, event);
		}

		if (!handled) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Two back presses under 1000 ms apart exit. Presses at t=5000 and t=5600 differ
				// by 600, so the second one finishes; the first only shows the hint and records
				// its time.
				if (System.currentTimeMillis() - lastBackTime < 1000) {
					finish();
				} else {
					Toast.makeText(this, "连按两次退出游戏", Toast.LENGTH_SHORT)
							.show();
					lastBackTime = System.currentTimeMillis();
				}
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (z3rdPlatform != null) {
			handled = z3rdPlatform.onKeyUp(keyCode, event);
		}

		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		// Tears down the service, delegate, platform and static reference in that order. Then,
		// after super.onDestroy, it kills the process.
		stopService(new Intent(this, ZAdService.class));

		if (mGameDelegate != null) {
			mGameDelegate.release();
			mGameDelegate = null;
		}

		if (z3rdPlatform != null) {
			z3rdPlatform.onDestroy();
			z3rdPlatform = null;
		}

		instance = null;

		super.onDestroy();
        
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);//关闭虚拟机
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (z3rdPlatform != null) {
			z3rdPlatform.onStart();
		}
	}

	@Override
	protected void onStop() {
		if (z3rdPlatform != null) {
			z3rdPlatform.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (z3rdPlatform != null) {
			z3rdPlatform.onRestart();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (z3rdPlatform != null) {
			z3rdPlatform.onNewIntent(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (z3rdPlatform != null) {
			z3rdPlatform.onActivityResult(requestCode, resultCode, data);
		}
	}

	// --begin 登录

	private void reqLogin(JSONObject params) {
		if (mGameDelegate != null) {
			mGameDelegate.reqLogin(params, this);
		}
	}

	@Override
	public void respLogin(JSONObject result) {
		callUnity(1, result);
	}

	// --end 登录

	// --begin 支付

	private void reqPay(JSONObject info) {
		if (info != null && mGameDelegate != null) {
			mGameDelegate.reqPay(info, this);
		}
	}

	@Override
	public void respPay(JSONObject result) {
		callUnity(10, result);
	}

	// --end 支付

	// --begin 广告

	public void reqShowAd(JSONObject params) {
		if (mGameDelegate != null) {
			mGameDelegate.reqShowAd(this);
		}
	}

	@Override
	public void onAdResult(int code) {
		try {
			JSONObject info = new JSONObject();
			// Wraps the result as {"code":code} so callUnity can map it to IsWatchOver.
			info.put("code", code);
			callUnity(20, info); // 通知Unity广告结果
		} catch (JSONException e) {
		}
	}

	// --end 广告
	
}
