/*
 * Holds the shared constants: manifest meta-data names, SharedPreferences keys, ad config keys,
 * the ad image cache directory and the config server's URLs. SERVER is read once from the
 * evreren.server system property when the class loads.
 */
package com.evreren;

import android.os.Environment;

/**
 * 常量：meta-data 名、存储名、广告配置键和服务器地址
 */
public final class ZConst {

	// manifest 中的 meta-data 名
	public static final String META_GAME_ID = "game_id";
	public static final String META_CHANNEL_ID = "channel_id";
	public static final String META_LBS_ENABLE = "lbs_enable";
	public static final String META_IP_ENABLE = "ip_enable";

	// SharedPreferences 文件名和键
	public static final String SP_NAME = "evreren_data";
	public static final String SP_FIRST_OPEN = "first_open";
	public static final String SP_LAST_OPEN = "last_open";
	public static final String SP_LAST_CLOSE = "last_close";
	/**
	 * Holds the cached location as JSON with lat, lon, province, city and a millisecond time.
	 * ZDataTest treats a one-minute-old entry as fresh and an eleven-minute-old one as stale.
	 */
	public static final String SP_LBS = "lbs";

	// 保存设备UUID的文件（应用 files 目录下）
	public static final String UUID_FILE = "evreren_uuid";

	// 广告配置的键
	public static final String AD_KEY_ID = "id";
	public static final String AD_KEY_TYPE = "type";
	public static final String AD_KEY_IMAGES = "images";
	public static final String AD_KEY_TASK_TYPE = "task_type";
	public static final String AD_KEY_URL = "url";
	public static final String AD_KEY_PACKAGE = "package";

	// 广告图片的缓存目录（外部存储），下载中的文件带临时后缀
	public static final String AD_DIR = Environment.getExternalStorageDirectory().getPath() + "/evreren/ad/";
	public static final String TEMP_FILE_SUFFIX = ".tmp";

	// 配置服务器地址，系统属性 evreren.server 可改，默认本机
	public static final String SERVER = System.getProperty("evreren.server", "http://127.0.0.1:8907");

	// 参数依次为：uuid、时间(秒)、game_id、channel_id、省、市、版本名、版本号
	public static final String URL_REMOTE_CFG = SERVER
			+ "/config?device_id=%s&time=%s&game_id=%s&channel_id=%s&province=%s&city=%s&version_name=%s&version_code=%s";
	/**
	 * Both URLs are built from SERVER at class load, so setting evreren.server after ZConst is
	 * loaded changes neither.
	 */
	public static final String URL_CFG_REPORT = SERVER + "/report";
}
