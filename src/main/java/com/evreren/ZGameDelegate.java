package com.evreren;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the game view under an ad layer and runs data init off the main thread. It forwards login,
 * pay and ad requests to Z3rdPlatform and reports the results to listeners as JSON.
 */
public final class ZGameDelegate {

	private Activity activity;
	private FrameLayout contentLayout;
	private RelativeLayout adLayout;
	private Z3rdPlatform platform;
	private View loadingView;
	// logincb
	private ILoginListener loginListener;
	// paycb
	private IPayListener payListener;
	// adcb
	private IAdListener adListener;
	
	// LOG TAG
	private final static String TAG = "EVREREN";
	
	// main thread handler
	private Handler handler;
	
	// runnables
	private Runnable showAdTask;
	private Runnable hideAdTask;
	private Runnable hideLoadingTask;
	
	/**
	 * Must be constructed on a thread with a Looper, normally the main thread, because new
	 * Handler() binds to the current thread. With a null activity it returns early, so handler
	 * stays null and showAd, hideAd and hideLoading do nothing.
	 */
	public ZGameDelegate(Activity activity) {
		if (activity == null) {
			System.err.println(TAG+": Activity should not be null.");
			return;
		}

		this.activity = activity;

		View layout = buildLayout();
		activity.setContentView(layout);
		
		// create main thread handler
		handler = new Handler();
		
		showAdTask = new Runnable() {
			@Override
			public void run() {
				if (adLayout != null) {
					adLayout.setVisibility(View.VISIBLE);
					ZAdManager.getInstance().showAd(ZGameDelegate.this.activity, adLayout);
				}
			}
		};
		
		hideAdTask = new Runnable() {
			@Override
			public void run() {
				if (adLayout != null) {
					adLayout.setVisibility(View.GONE);
					ZAdManager.getInstance().hideAd();
				}
			}
		};
		
		hideLoadingTask = new Runnable() {
			@Override
			public void run() {
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
		};
		
		// 引擎外加载数据
		new InitTask().execute();
	}

	private View buildLayout() {
		// 游戏层和广告层
		FrameLayout topLayout = new FrameLayout(activity.getApplicationContext());
		topLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		FrameLayout rootLayout = new FrameLayout(
				activity.getApplicationContext());
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout advLayout = new RelativeLayout(
				activity.getApplicationContext());
		advLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// 广告层默认隐藏，外部通知显示才显示，通知关闭则隐藏
		advLayout.setVisibility(View.GONE);
		
		// rootLayout is added before advLayout, so the ad layer draws above the game view.
		topLayout.addView(rootLayout);
		topLayout.addView(advLayout);

		// 给管理器，添加布局
		contentLayout = rootLayout;
		adLayout = advLayout;

		// 总布局
		return topLayout;
	}

	/**
	 * Both waits share one 0 to 100 progress scale. The config wait continues from the step where
	 * the location wait stopped.
	 */
	class InitTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... params) {

			ZData.getInstance().init(activity);

			// 等待定位结果，最多约五秒
			int nLbsSteps = 0;
			if (ZData.getInstance().lbsEnable) {
				boolean lbsOk = !TextUtils.isEmpty(ZData.getInstance()
						.getCity());
				if (!lbsOk) {
					// lbsOk is false here, so each step sleeps 100 ms. 51 steps (0 to 50) cap the
					// wait at about 5.1 s.
					long lbsStepMs = lbsOk ? 20 : 100;
					for (; nLbsSteps <= 50; ++nLbsSteps) {
						publishProgress(nLbsSteps);
						try {
							Thread.sleep(lbsStepMs);
						} catch (InterruptedException ignored) {
						}
						if (!lbsOk
								&& !TextUtils.isEmpty(ZData.getInstance()
										.getCity())) {
							lbsOk = true;
							break;
						}
					}
				}
			}

			// 请求远程配置
			ZData.getInstance().requestRemoteCfg();
			// requestRemoteCfg has already returned here, so an empty switch config means that
			// request gave none.
			boolean cfgOk = !TextUtils.isEmpty(ZData.getInstance().getSwitchCfg());
			if (!cfgOk) {
				// Each step sleeps 120 ms. Starting at 0 gives 100 steps, about 12 s; after a full
				// location wait (nLbsSteps 51) it gives 49 steps, about 5.9 s.
				long cfgStepMs = cfgOk ? 20 : 120;
				for (int i = nLbsSteps; i <= 99; ++i) {
					publishProgress(i);
					try {
						Thread.sleep(cfgStepMs);
					} catch (InterruptedException ignored) {
					}
					if (!cfgOk
							&& !TextUtils.isEmpty(ZData.getInstance().getSwitchCfg())) {
						cfgOk = true;
						break;
					}
				}
			}
			// 可能用到的登录初始化，支付初始化，渠道自行处理诸如授权等操作
			final Activity act = activity;
			if (platform != null && act != null) {
				// platform is read only after both waits, so setZ3rdPlatform must be called before
				// then for init to run. init itself runs on the UI thread, unless release came first.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (platform != null) platform.init();
					}
				});
			}

			publishProgress(100);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			publishProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Set the game view to the view container.
	 * 
	 * @param contentView
	 *            The game view
	 */
	public void setContentView(View contentView) {
		// Only one game view is kept, at child index 0. Passing the current view again changes
		// nothing.
		if (contentView != null && contentLayout != null) {
			View oldView = contentLayout.getChildAt(0);
			if (oldView != contentView) {
				if (oldView != null) {
					contentLayout.removeView(oldView);
				}
				contentLayout.addView(contentView);
			}
		}
	}

	/**
	 * Call this method at application entry code portion.
	 * 
	 * @param platform
	 *            The platform that you are using
	 */
	public void setZ3rdPlatform(Z3rdPlatform platform) {
		this.platform = platform;
	}

	/**
	 * Show the advertisement window.
	 */
	public void showAd() {
		// Both pending posts are removed, so the last show or hide request wins, even when an
		// earlier request has not run yet. A layer that is already visible needs no new post.
		if (handler != null && adLayout != null && showAdTask != null) {
			handler.removeCallbacks(showAdTask);
			handler.removeCallbacks(hideAdTask);
			if (adLayout.getVisibility() != View.VISIBLE) handler.post(showAdTask);
		}
	}

	/**
	 * Hide the advertisement window.
	 */
	public void hideAd() {
		if (handler != null && adLayout != null && hideAdTask != null) {
			handler.removeCallbacks(hideAdTask);
			handler.removeCallbacks(showAdTask);
			if (View.GONE != adLayout.getVisibility()) handler.post(hideAdTask);
		}
	}

	/**
	 * Call this method in activity onDestroy function. Avoid memory leak for
	 * Android.
	 */
	public void release() {

		// 关闭线程池
		ZThreadPool.shutDown();
		
		// 释放广告缓存资源
		ZAdManager.release(activity.getApplicationContext());
		
		// Posted show and hide tasks are removed before the handler is dropped, so none runs after
		// release.
		if (handler != null) {
			if (showAdTask != null) {
				handler.removeCallbacks(showAdTask);
			}
			if (hideAdTask != null) {
				handler.removeCallbacks(hideAdTask);
			}
			handler = null;
			showAdTask = null;
			hideAdTask = null;
			hideLoadingTask = null;
		}
		
		contentLayout = null;
		adLayout = null;
		activity = null;
		platform = null;
		payListener = null;
		loginListener = null;
		adListener = null;
		
		// 最后释放数据
		ZData.release();
	}

	/**
	 * 登录请求
	 * 
	 * @param extension
	 *            请求附加信息
	 * @param listener
	 *            登录回调接口
	 */
	public void reqLogin(JSONObject extension, ILoginListener listener) {
		// Calls made before setZ3rdPlatform return with no callback. A non-null result from
		// doLogin is an error and is reported at once as code 201.
		if (platform != null) {
			loginListener = listener;
			String errMsg = platform.doLogin(extension);
			if (errMsg != null) {
				respLogin(201, errMsg, null, null);
			}
		}
	}

	/**
	 * Code 0 means success, 200 means user cancel, anything else means failure. A valid JSON ext
	 * becomes the base object, and its errCode, errMsg and udid keys are overwritten.
	 */
	protected void respLogin(int code, String errMsg, String udid, String ext) {
		String codeMsg = 0 == code ? "登录成功" : 200 == code ? "用户取消登录"
				: "登录失败(code:" + code + " " + (errMsg == null ? "" : errMsg)
				+ ")";

		JSONObject respData = null;
		if (ext != null && ext.length() > 0) {
			try {
				respData = new JSONObject(ext);
			} catch (JSONException ignored) {
			}
		}
		try {
			if (respData == null) {
				respData = new JSONObject();
			}
			respData.put("errCode", code);
			respData.put("errMsg", codeMsg);
			if (udid != null) {
				respData.put("udid", udid);
			}
			if (loginListener != null) {
				loginListener.respLogin(respData);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 支付请求
	 * 
	 * @param productInfo
	 *            商品信息，其中的 orderId 和 attach 会在失败回调中带回
	 * @param listener
	 *            支付回调接口
	 */ 
	public void reqPay(JSONObject productInfo, IPayListener listener) {
		// A non-null result from doPay is reported at once as code 901, echoing orderId and attach
		// from productInfo.
		if (platform != null) {
			payListener = listener;
			String errMsg = platform.doPay(productInfo);
			if (errMsg != null) {
				String orderId = productInfo.optString("orderId", "");
				String attach = productInfo.optString("attach", "");
				respPay(901, errMsg, null, orderId, attach);
			}
		}
	}

	protected void respPay(int code, String errMsg, String payno,
			String orderId, String attach) {
		// Code 0 means success, 900 means user cancel, anything else means failure.
		String codeMsg = 0 == code ? "支付成功" : 900 == code ? "用户取消支付"
				: "支付失败(code:" + code + " " + (errMsg == null ? "" : errMsg)
				+ ")";

		try {
			JSONObject respData = new JSONObject();
			respData.put("errCode", code);
			respData.put("errMsg", codeMsg);
			if (payno != null) {
				respData.put("payno", payno);
			}
			respData.put("orderId", orderId);
			respData.put("attach", attach);
			if (payListener != null) {
				payListener.respPay(respData);
			}
		} catch (JSONException e) {
		}
	}
	
	protected void hideLoading() {
		if (handler != null) {
			handler.post(hideLoadingTask);
		}
	}

	/**
	 * 显示广告，由第三方平台实现
	 */
	public void reqShowAd(IAdListener listener) {
		if (platform != null) {
			adListener = listener;
			platform.showAd();
		}
	}

	/**
	 * Goes to the listener from the latest reqShowAd, with the code passed through unchanged.
	 */
	protected void respShowAd(int code) {
		if (adListener != null) {
			adListener.onAdResult(code);
		}
	}

	/**
	 * Callback for login
	 */
	public interface ILoginListener {

		/**
		 * @param result
		 *            Login result in JSON format with 'errCode', 'errMsg'
		 *            and optionally 'udid'.
		 */
		public void respLogin(JSONObject result);
	}

	/**
	 * Callback for payment
	 */
	public interface IPayListener {

		/**
		 * @param result
		 *            Payment result in JSON format.
		 */
		public void respPay(JSONObject result);
	}

	/**
	 * Callback for advertisement
	 */
	public interface IAdListener {

		/**
		 * @param result
		 *            Show result.
		 */
		public void onAdResult(int result);
	}
}
