package com.evreren;

import org.json.JSONObject;

/**
 * 插件（如定位 ZLbs）的结果回调，result 为 0 表示成功
 */
public interface ZCallback {

	void onCallback(int result, JSONObject dataJson);
}
