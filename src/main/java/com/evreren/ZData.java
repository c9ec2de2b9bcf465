/*
 * Gathers app, device and launch data into one shared instance that init fills, then hands it to
 * the rest of the library through getters. init reads package info and manifest meta-data, device
 * identifiers, a device ID kept in an app-private file, and launch times kept in
 * SharedPreferences. It can then start a location lookup and a background public-IP fetch.
 * requestRemoteCfg relies on the fields init set: it builds a feature-switch JSON string from the
 * server reply and reports the request timing on the thread pool. release saves the close time,
 * stops location and drops the instance, so the next getInstance starts with empty fields.
 */
package com.evreren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用数据
 */
public final class ZData {

	/**
	 * Created lazily by getInstance and set back to null by release.
	 */
	private static ZData instance;
	/**
	 * Holds the application context rather than the activity passed to init, so the shared
	 * instance keeps no activity alive; releaseResources sets it to null.
	 */
	private Context appContext;

	// 应用信息
	protected String appPkgName;
	protected String appName;
	protected String appVersionName;
	protected int appVersionCode;

	// 开发者ID
	protected String gameId;

	// 渠道识别码
	protected String channelId;

	// 唯一标识码，首次运行时生成并保存在本地文件中，之后从该文件读取
	protected String uuid;

	// 机型
	protected String model;

	// 手机设备号
	protected String imei;
	protected String androidId;
	protected String mac;

	// 手机系统版本号
	protected final int androidSDK = android.os.Build.VERSION.SDK_INT;

	// 启动时间
	protected long msFirstOpen;
	/**
	 * Epoch milliseconds; msLastOpen and msLastClose hold the previous run's stored values (0 on a
	 * first run), read before init overwrites the stored last-open time.
	 */
	protected long msLastOpen;
	protected long msCurrentOpen;
	protected long msLastClose;

	// 手机号码
	protected String phoneNo;

	// 联网后的IP地址
	protected String ip;

	// 定位，开启定位后可以获取
	protected boolean lbsEnable = false;
	/**
	 * Empty after init until startLbs fills them, either from a fresh cached record or later from
	 * the location callback on another thread.
	 */
	protected String province;
	protected String city;
	protected String lbsLng;
	protected String lbsLat;

	// 开关
	private String switchConfig;

	// 定位
	private Class lbsClass;
	/**
	 * Reflection handles that let stopLbs call destroy on the same object startLbs created; both
	 * are null if location never started.
	 */
	private Object lbsInstance;

	public static ZData getInstance() {
		if (instance == null) {
			instance = new ZData();
		}
		return instance;
	}

	/**
	 * Must run before the getters or requestRemoteCfg return useful values; each lookup fails on
	 * its own, so a failed package, telephony or settings query leaves only that field unset while
	 * the rest still run.
	 */
	protected void init(Context context) {
		appContext = context.getApplicationContext();
		appPkgName = context.getPackageName();
		try {
			PackageManager pckManager = context.getPackageManager();
			PackageInfo packInfo = pckManager
					.getPackageInfo(appPkgName, 0);
			appVersionName = packInfo.versionName;
			appVersionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// 获取game_id、channel_id、是否启用定位和是否获取IP
		channelId = "";
		// These defaults stand when the bundle is absent or the package lookup throws, and the
		// flags then stay false, so location and IP fetch stay off.
		gameId = "";
		boolean lbsEn = false;
		boolean ipEn = false;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(appPkgName,
					PackageManager.GET_META_DATA);
			appName = pm.getApplicationLabel(appInfo).toString();

			// 获取 meta-data
			Bundle bundle = appInfo.metaData;
			if (bundle != null) {
				gameId = getMetaString(bundle, ZConst.META_GAME_ID, "");
				channelId = getMetaString(bundle, ZConst.META_CHANNEL_ID, "");
				// String.valueOf lets a boolean true in the manifest match as well as the string
				// "true" in any case.
				lbsEn = getMetaString(bundle, ZConst.META_LBS_ENABLE, "false")
						.equalsIgnoreCase("true");
				ipEn = getMetaString(bundle, ZConst.META_IP_ENABLE, "false")
						.equalsIgnoreCase("true");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		// 手机、设备信息
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
		}
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		mac = AdUtils.getMacAddress();

		model = android.os.Build.MODEL + "@" + android.os.Build.BRAND;

		// UUID 从本地文件读取，不存在时生成
		uuid = loadUuid(context);

		// 基础信息
		msCurrentOpen = System.currentTimeMillis();
		SharedPreferences sp = context.getSharedPreferences(
				ZConst.SP_NAME, Context.MODE_PRIVATE);
		msFirstOpen = sp.getLong(ZConst.SP_FIRST_OPEN, 0);
		msLastOpen = sp.getLong(ZConst.SP_LAST_OPEN, 0);
		msLastClose = sp.getLong(ZConst.SP_LAST_CLOSE, 0);

		// 更新存储文件中的启动时间
		SharedPreferences.Editor spe = sp.edit();
		// A missing or zero first-open time means no earlier run, so only then is SP_FIRST_OPEN
		// written; SP_LAST_OPEN is replaced every run after its old value was read.
		if (msFirstOpen <= 0) {
			msFirstOpen = msCurrentOpen;
			spe.putLong(ZConst.SP_FIRST_OPEN, msFirstOpen);
		}
		spe.putLong(ZConst.SP_LAST_OPEN, msCurrentOpen);
		spe.commit();

		// 获取定位地理位置
		city = "";
		province = "";
		lbsLng = "";
		lbsLat = "";
		// InitTask polls getCity after init returns, so the empty reset above is what tells it no
		// location has arrived yet.
		if (lbsEn) {
			startLbs();
		}
		lbsEnable = lbsEn;

		// 获取公网IP地址
		ip = "";
		if (ipEn) {
			// fetchIp returns at once; ip stays empty until the pooled task finishes, and a null
			// lookup result leaves it empty.
			fetchIp();
		}
	}

	/**
	 * Bundle.get returns any stored type, so a numeric value such as 123 comes back as "123"; only
	 * a missing key gives the default.
	 */
	private String getMetaString(Bundle bundle, String name, String defaultValue) {
		Object value = bundle.get(name);
		return value != null ? String.valueOf(value) : defaultValue;
	}

	/**
	 * Writes the file first if it is missing, then reads it back; any IO error returns null, so
	 * getUuid can be null.
	 */
	private synchronized String loadUuid(Context context) {

		String _uuid = null;
		File uuidFile = new File(context.getFilesDir(), ZConst.UUID_FILE);
		try {
			if (!uuidFile.exists()) {
				writeUuidFile(context, uuidFile);
			}
			_uuid = readUuidFile(uuidFile);
		} catch (Exception e) {
		}
		return _uuid;
	}

	/**
	 * Reads the whole file as bytes; writeUuidFile stores only ASCII hex, so the default charset
	 * decodes it unchanged.
	 */
	private String readUuidFile(File uuidFile) throws IOException {
		RandomAccessFile f = new RandomAccessFile(uuidFile, "r");
		byte[] bs = new byte[(int) f.length()];
		f.readFully(bs);
		f.close();
		return new String(bs);
	}

	/**
	 * Picks a seed: the MAC address if it is valid and has no 00:00:00:00 run, otherwise
	 * ANDROID_ID, or the telephony device ID in the listed case, or a random UUID string. The seed
	 * plus the Build fields is hashed by nameUUIDFromBytes, so the same inputs always yield the
	 * same ID. A null ANDROID_ID or any exception falls back to a random UUID.
	 */
	private void writeUuidFile(Context context, File uuidFile)
			throws IOException {
		UUID uuid = null;
		String id;
		try {
			id = AdUtils.getMacAddress();
			if (!AdUtils.isValidMac(id) || id.indexOf("00:00:00:00") >= 0) {
				id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// 特定的无效android_id改用设备号
				if ("9774d56d682e549c".equals(id)) {
					id = ((TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId();
					if (id == null) {
						id = UUID.randomUUID().toString();
					}
				}
			}
			if (id != null) {
				// 附加硬件信息
				String deviceInfo = "";
				// The field order is part of the hash input, so reordering it gives a different ID
				// wherever the file is written again.
				try {
					deviceInfo += Build.BOARD;
					deviceInfo += Build.BRAND;
					deviceInfo += Build.CPU_ABI;
					deviceInfo += Build.DEVICE;
					deviceInfo += Build.DISPLAY;
					deviceInfo += Build.HOST;
					deviceInfo += Build.ID;
					deviceInfo += Build.MANUFACTURER;
					deviceInfo += Build.MODEL;
					deviceInfo += Build.PRODUCT;
					deviceInfo += Build.TAGS;
					deviceInfo += Build.TYPE;
					deviceInfo += Build.USER;
				} catch (Exception ignore) {
				}
				id += deviceInfo;

				uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
			} else {
				uuid = null;
			}
		} catch (Exception ignored) {
		}
		if (uuid == null) {
			uuid = UUID.randomUUID();
		}
		// For example, 123e4567-e89b-12d3-a456-426614174000 becomes
		// 123e4567e89b12d3a456426614174000, 32 characters.
		String uuidStr = uuid.toString().replaceAll("-", "");

		FileOutputStream fos = new FileOutputStream(uuidFile);
		fos.write(uuidStr.getBytes());
		fos.close();
	}

	private void fetchIp() {
		ZThreadPool.getInstance().excute(new Runnable() {
			@Override
			public void run() {
				String _ip = AdUtils.getPublicIp();
				ip = _ip == null ? "" : _ip;
			}
		});
	}

	/**
	 * A cached record younger than ten minutes fills the fields at once. Otherwise the stale
	 * record is removed, com.evreren.lbs.ZLbs is built by reflection with this context and a
	 * callback, and requestLBS(false) is called. If the class is absent, the failure is only
	 * logged.
	 */
	private void startLbs() {

		// 存储文件中的地理位置记录未过期（10分钟）时直接使用，过期则清除
		SharedPreferences sp = appContext.getSharedPreferences(ZConst.SP_NAME,
				Context.MODE_PRIVATE);
		String lbsStr = sp.getString(ZConst.SP_LBS, null);
		if (lbsStr != null) {
			try {
				JSONObject lbs = new JSONObject(lbsStr);
				long msHit = lbs.optLong("time", 0);
				long msCur = System.currentTimeMillis();
				// msCur > msHit rejects records stamped in the future; a record stamped 1,000,000
				// is used up to 1,599,999 and dropped at 1,600,000, since 10*60*1000 is 600,000.
				if (msCur > msHit && msCur - msHit < 10 * 60 * 1000) {
					lbsLat = lbs.optString("lat", "0.0");
					lbsLng = lbs.optString("lon", "0.0");
					province = lbs.optString("province", "");
					city = lbs.optString("city", "");
					// 未过期，直接返回
					return;
				}
				sp.edit().remove(ZConst.SP_LBS).commit();
			} catch (JSONException e) {
			}
		}

		// ZLbs 不在本库内实现，通过反射加载
		try {

			Class clazz = Class.forName("com.evreren.lbs.ZLbs");

			ZCallback lbsCallback = new ZCallback() {
				@Override
				public void onCallback(int result, JSONObject dataJson) {
					// Only result 0 counts as success; any other result leaves the fields empty
					// and caches nothing.
					if (result != 0) {
						return;
					}
					try {
						lbsLat = dataJson.optString("lat", "0.0");
						lbsLng = dataJson.optString("lon", "0.0");
						province = dataJson.optString("province", "");
						city = dataJson.optString("city", "");

						// 存储获取到的地理位置信息
						dataJson.put("time", System.currentTimeMillis());
						// The reply itself, stamped with the current time, becomes the cache
						// record that startLbs reads on a later run.
						appContext
								.getSharedPreferences(ZConst.SP_NAME,
										Context.MODE_PRIVATE).edit()
								.putString(ZConst.SP_LBS, dataJson.toString())
								.commit();
					} catch (Exception ignore) {
					}
				}
			};

			Constructor cons = clazz.getConstructor(Context.class, ZCallback.class);
			final Object lbsObject = cons.newInstance(appContext, lbsCallback);

			if (lbsObject != null) {
				Method method = clazz.getMethod("requestLBS", boolean.class);
				method.invoke(lbsObject, false);
			}
			// Kept only when construction and requestLBS both succeeded; on an exception they stay
			// as they were.
			lbsClass = clazz;
			lbsInstance = lbsObject;

		} catch (Exception e) {
			AdLog.log("ZLbs init failed. lbs function must be depended on ZLbs.jar & AMap_Location_Vxxx.jar. ");
			AdLog.log(e.getMessage());
		}
	}

	/**
	 * Errors from destroy are ignored, and both handles are cleared either way, so a second call
	 * does nothing.
	 */
	private void stopLbs() {
		if (lbsInstance != null) {
			try {
				Method method = lbsClass.getMethod("destroy");
				method.invoke(lbsInstance);
			} catch (Exception e) {
			}
			lbsInstance = null;
			lbsClass = null;
		}
	}

	/**
	 * Blocks on an HTTP GET, so it must run off the UI thread, as InitTask does, and after init.
	 * The URL template takes, in order: uuid, Unix seconds, game id, channel id, province, city,
	 * version name and version code.
	 */
	protected void requestRemoteCfg() {

		String apiUrl = String.format(ZConst.URL_REMOTE_CFG, uuid,
				String.valueOf(System.currentTimeMillis() / 1000), gameId,
				channelId, province, city, appVersionName, appVersionCode);
		boolean success = true;
		long msStart = System.currentTimeMillis();
		long msEnd = msStart;
		try {
			HttpGet get = new HttpGet(apiUrl);

			// 发送HttpGet请求
			HttpClient httpClient = new DefaultHttpClient();
			msStart = System.currentTimeMillis();
			HttpResponse resp = httpClient.execute(get);
			msEnd = System.currentTimeMillis();

			// 获得响应字符串
			String result = EntityUtils.toString(resp.getEntity(), "utf-8");
			try {
				JSONObject data = new JSONObject(result);
				int code = data.getInt("code");
				if (code == 0) {
					data = data.getJSONObject("data");
					// Only code 0 with a data.function_list array sets switchConfig; for example,
					// items {"id":"a","value":true} and {"id":"b"} give {"a":1,"b":0}. Any failure
					// leaves switchConfig unchanged, which is null on a first call.
					JSONArray features = data.getJSONArray("function_list");
					if (features != null) {
						JSONObject switchJson = new JSONObject();
						for (int i = 0, count = features.length(); i < count; ++i) {
							JSONObject f = features.getJSONObject(i);
							switchJson.put(f.getString("id"), f.optBoolean("value", false)?1:0);
						}
						switchConfig = switchJson.toString();
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			} catch (JSONException e) {
				success = false;
			}
		} catch (Exception e) {
			msEnd = System.currentTimeMillis();
			e.printStackTrace();
			success = false;
		}

		// 配置请求超过一分钟不再统计
		if (msEnd - msStart <= 60000) {
			// For example, a start of 5,000 and an end of 70,000 cost 65,000, so nothing is sent.
			// Values are frozen into final strings because the task runs later on the pool.
			final String strResult = success ? "1" : "0";
			final String strStart = String.valueOf(msStart);
			final String strEnd = String.valueOf(msEnd);
			final String strCost = String.valueOf(msEnd - msStart);

			ZThreadPool.getInstance().excute(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> form = new ArrayList<NameValuePair>();
					form.add(new BasicNameValuePair("device_id", uuid));
					form.add(new BasicNameValuePair("game_id", gameId));
					form.add(new BasicNameValuePair("channel_id", channelId));
					form.add(new BasicNameValuePair("success", strResult));
					form.add(new BasicNameValuePair("t_start", strStart));
					form.add(new BasicNameValuePair("t_end", strEnd));
					form.add(new BasicNameValuePair("t_cost", strCost));

					// uuid, gameId and channelId are read when the task runs, not when it was
					// queued.
					AdUtils.postForm(ZConst.URL_CFG_REPORT, form);
				}
			});
		}
	}

	public String getAppPkgName() {
		return appPkgName;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public String getGameId() {
		return gameId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getImei() {
		return imei;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getModel() {
		return model;
	}

	public String getMac() {
		return mac;
	}

	public int getAndroidSDK() {
		return androidSDK;
	}

	public long getMsFirstOpen() {
		return msFirstOpen;
	}

	public long getMsLastOpen() {
		return msLastOpen;
	}

	public long getMsCurrentOpen() {
		return msCurrentOpen;
	}

	public long getMsLastClose() {
		return msLastClose;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getIp() {
		return ip;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getLbsLat() {
		return lbsLat;
	}

	public String getLbsLng() {
		return lbsLng;
	}

	/**
	 * Null until requestRemoteCfg parses a good reply; after that, a JSON object that maps feature
	 * ids to 1 or 0.
	 */
	public String getSwitchCfg(){ return switchConfig; }

	/**
	 * 记录关闭时间，释放上下文并停止定位
	 */
	private void releaseResources() {

		// The close time is saved only while a context is held, so a second release writes
		// nothing; the next init reads it as msLastClose.
		if (appContext != null) {
			appContext
					.getSharedPreferences(ZConst.SP_NAME, Context.MODE_PRIVATE)
					.edit()
					.putLong(ZConst.SP_LAST_CLOSE, System.currentTimeMillis()).commit();
			appContext = null;
		}

		// 停止定位
		stopLbs();
	}

	/**
	 * After this, getInstance builds an empty instance that needs init again.
	 */
	protected static void release() {
		if (instance != null) {
			instance.releaseResources();
			instance = null;
		}
	}
}
