/*
 * Connects the game's platform hooks to several ad SDKs. Ten seconds after init it creates
 * interstitial, banner and float ad workers, and switches in the JSON switch config decide whether
 * the UU and DYD SDKs start. Three flags are shared by showAd, the UU spot listener and onResume.
 * isRequestShowAd marks that the game is waiting for onAdResult, and isAdShowing with
 * adForbiddenTime keeps onResume from showing another ad within 30 seconds. The back key shows an
 * ad and then ends the process, login reports success with the device UUID, and payment only
 * checks the amount.
 */
package com.evreren.game;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brid.zdkj.mi.R;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.FloatAd;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umcwz.fihuv.uuim.Cfg;
import com.umcwz.fihuv.uuim.IStdListener;
import com.umcwz.fihuv.uuim.M;
import com.umcwz.fihuv.uuim.std.ISpotListener;
import com.umcwz.fihuv.uuim.std.SP;
import com.xiaomi.ad.common.pojo.AdType;
import com.evreren.Z3rdPlatform;
import com.evreren.ZData;
import com.evreren.ZGameDelegate;
import com.zrb.proxy.Wnm;

import java.util.Random;

import org.json.JSONObject;

public class Z3rdPlatformImpl extends Z3rdPlatform {
	private final static String TAG = "evreren";
	private IAdWorker mAdWorker;

	public Z3rdPlatformImpl(Activity activity, ZGameDelegate delegate) {
		super(activity, delegate);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret_val = false;
		// Returns true only for the back key; any other key leaves ret_val false so the caller
		// handles it.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			// UU is used once its SDK reports notifyInitDone; otherwise showDYD runs, which does
			// nothing unless initDaoYouDaoSdk has run.
			if (isUUInited) {
				showUU();
			} else {
				showDYD();
			}

			// finish and System.exit run right after the show call, so the process ends whether or
			// not the ad has appeared.
			activity.finish();
			System.exit(0);
			ret_val = true;
		}

		return ret_val;
	}

	@Override
	protected void init() {
		Log.e("---uu", "start");
		// A no-argument Handler binds to the calling thread's looper, so init must run on a thread
		// that has one; the three ad workers are created 10000 ms later on that thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initInAD();
				initBannerAD();
				initFloatAD();
			}
		}, 10000);

		// A null config starts neither SDK, and malformed JSON is caught below with the same
		// effect. Keys "10" and "11" default to 0 (off) and any nonzero value turns the SDK on, so
		// {"10":1} starts only UU.
		String cfg = ZData.getInstance().getSwitchCfg();
		if (cfg != null) {
			JSONObject jCfg;
			try {
				jCfg = new JSONObject(cfg);
		
				int isOpenUU = jCfg.optInt("10", 0);
				if (0 != isOpenUU) {
					Log.d(TAG, "init uu sdk====");
					initUUSdk();
				}
				int isOpenDYD = jCfg.optInt("11", 0);
				if (0 != isOpenDYD) {
					Log.d(TAG, "init dyd sdk====");
					initDaoYouDaoSdk();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	private void initInAD() {
		try {
			// The interstitial attaches to the window's decor view, and loadAndShow runs at once.
			// Errors from creating or loading it are only printed.
			ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
			mAdWorker = AdWorkerFactory.getAdWorker(activity, container, new MimoAdListener() {
				@Override
				public void onStimulateSuccess() {
					Log.e("---miAD", "onStimulateSuccess1");
				}

				@Override
				public void onAdPresent() {
					Log.e("---miAD", "onAdPresent1");
				}

				@Override
				public void onAdLoaded(int i) {
					Log.e("---miAD", "onAdLoaded:" + i);
				}

				@Override
				public void onAdFailed(String s) {
					Log.e("---miAD", "onAdFailed1:" + s);
				}

				@Override
				public void onAdDismissed() {
					Log.e("---miAD", "onAdDismissed1");
				}

				@Override
				public void onAdClick() {
					Log.e("---miAD", "onAdClick1");
				}
			}, AdType.AD_INTERSTITIAL);
			mAdWorker.loadAndShow("YOUR_MIMO_INTERSTITIAL_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private IAdWorker mBannerWorker;

	private void initBannerAD() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The banner container is inflated with no parent. It is added to the activity at full
		// width and wrap-content height only after loadAndShow returns without throwing.
		RelativeLayout adContainer = (RelativeLayout) View.inflate(activity, R.layout.banner_ad, null).findViewById(R.id.container); //底部广告条容器
		try {
			mBannerWorker = AdWorkerFactory.getAdWorker(activity, adContainer, new MimoAdListener() {
				@Override
				public void onStimulateSuccess() {
					Log.e("---miAD", "onStimulateSuccess2");
				}

				@Override
				public void onAdPresent() {
					Log.e("---miAD", "onAdPresent2");
				}

				@Override
				public void onAdClick() {
					Log.e("---miAD", "onAdClick2");
				}

				@Override
				public void onAdDismissed() {
					Log.e("---miAD", "onAdDismissed2");
				}

				@Override
				public void onAdFailed(String s) {
					Log.e("---miAD", "error2:" + s);
				}

				@Override
				public void onAdLoaded(int i) {
					Log.e("---miAD", "onAdLoaded2:" + i);
				}
			}, AdType.AD_BANNER);
			mBannerWorker.loadAndShow("YOUR_MIMO_BANNER_ID");
			activity.addContentView(adContainer, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private IAdWorker mFloatWorker;

	private void initFloatAD() {
		try {
			ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
			mFloatWorker = AdWorkerFactory.getAdWorker(activity, container, new MimoAdListener() {
				@Override
				public void onStimulateSuccess() {
				}

				@Override
				public void onAdPresent() {
					Log.e("---miAD", "onAdPresent3");
				}

				@Override
				public void onAdClick() {
					Log.e("---miAD", "onAdClick3");
				}

				@Override
				public void onAdDismissed() {
					Log.e("---miAD", "onAdDismissed3");
				}

				@Override
				public void onAdFailed(String s) {
					Log.e("---miAD", "error3:" + s);
				}

				@Override
				public void onAdLoaded(int i) {
					Log.e("---miAD", "onAdLoaded:" + i);
				}
			}, AdType.AD_FLOAT_AD);
			// Gravity is set on FloatAd before loading, placing the float ad at the left edge,
			// vertically centred.
			FloatAd.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mFloatWorker.loadAndShow("YOUR_MIMO_FLOAT_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ///////////////////////////
	// 互亿uu
	private final String UU_APPID_STAND = "YOUR_UU_APPID_STAND";
	private final String UU_TOKEN_STAND = "YOUR_UU_TOKEN_STAND";

	private final String UU_PLACEMENT = "YOUR_UU_PLACEMENT_ID";

	private final String UU_APPID_INTELLIGENCE = "YOUR_UU_APPID_INTELLIGENCE";
	private final String UU_TOKEN_INTELLIGENCE = "YOUR_UU_TOKEN_INTELLIGENCE";
	/**
	 * Set only by the IStdListener callbacks: true on notifyInitDone and false on notifyInitFail.
	 * Every show path checks it.
	 */
	private boolean isUUInited = false;
	/**
	 * Created in initUUSdk and passed to the SP show calls. showUU runs only once isUUInited is
	 * true, which needs initUUSdk to have run first.
	 */
	private ISpotListener uuListener = null;

	private boolean uuFirst = true;

	private void initUUSdk() {
		uuListener = new ISpotListener() {

			@Override
			public void onLoadSucc() {
				Log.d(TAG, "uu onLoadSucc");
			}

			@Override
			public void onLoadFail(int arg0) {
				Log.d(TAG, "uu onLoadFail:" + arg0);
				// 加载广告不需要回调
			}

			@Override
			public void onShow() {
				Log.d(TAG, "uu onShow");
				isAdShowing = true;
			}

			// A failed show reports 1 only if showAd asked for a result. The flag is read and
			// cleared first, so a second callback cannot report again.
			@Override
			public void onShowFail(int arg0) {
				Log.d(TAG, "uu onShowFail:" + arg0);
				boolean isRequst = isRequestShowAd;
				isRequestShowAd = false;
				if (isRequst) {
					onAdResult(1);
				}
			}

			// Closing stamps adForbiddenTime so onResume waits 30 seconds before its next show,
			// and it reports 0 to a pending showAd request.
			@Override
			public void onClose() {
				Log.d(TAG, "uu onClose");
				isAdShowing = false;
				adForbiddenTime = System.currentTimeMillis();

				boolean isRequst = isRequestShowAd;
				isRequestShowAd = false;
				if (isRequst) {
					onAdResult(0);
				}
			}

			@Override
			public void onClick() {

			}
		};

		// A missing or empty channel id becomes "0" before it goes into Cfg.
		String strChannelId = getChannelId();
		if (null == strChannelId || 0 == strChannelId.length()) {
			strChannelId = "0";
		}
		Cfg cfg = new Cfg();
		cfg.mChannelID = strChannelId;
		M.c(activity.getApplicationContext(), cfg);
		
		// 互亿体育智能
		M.ism(activity.getApplicationContext(), UU_APPID_INTELLIGENCE,
				UU_TOKEN_INTELLIGENCE);
		// 互亿体育单机
		M.itd(activity.getApplicationContext(), UU_APPID_STAND, UU_TOKEN_STAND,
				new IStdListener() {

					@Override
					public void notifyPreInitDone() {
						Log.d(TAG, "uu notifyPreInitDone");
					}

					@Override
					public void notifyInitFail() {
						Log.d(TAG, "uu notifyInitFail");
						isUUInited = false;
					}

					@Override
					public void notifyInitDone() {
						// 初始化完成
						Log.d(TAG, "uu notifyInitDone");
						// The ad shown here is not tied to a showAd request, so its close or
						// failure reports nothing unless the game has asked.
						isUUInited = true;
						showUU();
					}

					@Override
					public void notifyFirstInit() {
						Log.d(TAG, "uu notifyFirstInit");
					}
				});
	}

	private boolean isDaoYouDaoInited = false;

	private final String DYD_APPID = "YOUR_DYD_APPID";

	private void initDaoYouDaoSdk() {
		Wnm pp = Wnm.getInstance(activity, DYD_APPID);
		pp.t(30, 0);
		pp.c(2);
		// The flag is set before showDYD, which does nothing while it is false.
		isDaoYouDaoInited = true;
		showDYD();
	}

	///////////////////////////////////////////////
	/////////////////// 免费广告接口//////////////////
	//////////////////////////////////////////////	
	private boolean isRequestShowAd = false;
	private long adForbiddenTime = 0;
	private boolean isAdShowing = false;

	@Override
	protected void showAd() {
		// The flag must be set before showing so the listener knows a result is owed. If the SDK
		// is not ready, 1 is reported at once and the flag is cleared, so a later automatic show
		// reports nothing.
		isRequestShowAd = true;
		// 首次弹出广告，优先显示互亿的广告
		if (uuFirst) {
			if (isUUInited) {
				showUU();
			} else {
				isRequestShowAd = false;
				onAdResult(1);
			}
		} else {
			if (isUUInited) {
				showUU();
			} else {
				isRequestShowAd = false;
				onAdResult(1);
			}
		}
	}

	private void showDYD() {
		// 到游到游广告
		if (isDaoYouDaoInited) {
			Wnm
					.getInstance(activity, DYD_APPID)
					.s(1, 0, 1, 0);
			Log.d(TAG, "show dyd");
		}
	}

	private void showUU() {
		if (isUUInited) {
			Log.d(TAG, "show uu");
			// If SP.iR returns true, SP.sL is called without a listener; otherwise SP.s gets
			// uuListener. SP.l is then called with the listener in both cases.
			if (SP.iR(activity, UU_PLACEMENT)) {
				SP.sL(activity, UU_PLACEMENT);
			} else {
				SP.s(activity, UU_PLACEMENT, uuListener);
			}

			SP.l(activity, UU_PLACEMENT, uuListener);
		}
	}

	@Override
	public String doLogin(JSONObject jAccount) {
		// Login succeeds synchronously with result 0 and the device UUID, and the method returns
		// null.
		onLoginResult(0, null, getDeviceUUID(), null);
		return null;
	}

	@Override
	public String doPay(JSONObject jProductionInfo) {
		String strErrorMsg = null;

		String strOrderId = jProductionInfo.optString("orderId", null);
		int nAmount = jProductionInfo.optInt("amount", 0);
		// A missing "amount" defaults to 0, so it fails this check just as negative amounts do.
		// Any positive amount returns null.
		if (nAmount <= 0) {
			strErrorMsg = "非法参数(支付金额应大于0)";
			return strErrorMsg;
		}

		String strProductName = jProductionInfo.optString("productName", "");
		String strProductDesc = jProductionInfo.optString("productDesc", "");
		String strAttach = jProductionInfo.optString("attach", "");
		if (null == strOrderId || 0 == strOrderId.length()) {
			// A missing orderId is built as uuid_amount_millis_n with n in 0..999, for example
			// "<uuid>_600_<millis>_42" for an amount of 600.
			int nKeyIndex = new Random().nextInt(1000);
			strOrderId = getDeviceUUID() + "_" + nAmount + "_"
					+ System.currentTimeMillis() + "_" + nKeyIndex;
		}

		return strErrorMsg;
	}

	@Override
	public void onResume() {
		TalkingDataGA.onResume(activity);
		long curTime = System.currentTimeMillis();
		// Example: after a close at t, a resume at t+20000 shows nothing. A resume at t+31000 with
		// no ad showing restamps the time and shows UU if ready; the time is restamped even when
		// UU is not ready.
		if (!isAdShowing && curTime - adForbiddenTime > 30000) {
			adForbiddenTime = curTime;
			if (isUUInited)
				showUU();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TalkingDataGA.onPause(activity);
	}
}
