package com.evreren;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;

/**
 * 第三方平台的抽象类
 */
public class Z3rdPlatform
{
    /**
     * 当前Activity
     */
    protected Activity activity;

    /**
     * 构造
     *
     * @param activity     当前Activity
     * @param gameDelegate GameActivity回调
     */
    public Z3rdPlatform(Activity activity, ZGameDelegate gameDelegate)
    {
        this.activity = activity;
        this.delegate = gameDelegate;
    }

    /**
     * 初始化自己的地方
     */
    protected void init()
    {
    }

    /**
     * 当前Activity.onPause()中调用
     */
    public void onPause()
    {
    }

    /**
     * 当前Activity.onResume()中调用
     */
    public void onResume()
    {
    }

    /**
     * 当前Activity.onDestroy()中调用，子类在onDestroy()中必须先调Z3rdPlatform.onDestroy()
     */
    public void onDestroy()
    {
        activity = null;
        delegate = null;
    }

    /**
     * 当前Activity.onActivityResult()中调用
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * 当前Activity.onStart()中调用
     */
    public void onStart()
    {
    }

    /**
     * 当前Activity.onRestart()中调用
     */
    public void onRestart()
    {
    }

    /**
     * 当前Activity.onNewIntent()中调用
     */
    public void onNewIntent(Intent intent)
    {
    }

    /**
     * 当前Activity.onStop()中调用
     */
    public void onStop()
    {
    }

    /**
     * 当前Activity.onKeyDown()中调用
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * 当前Activity.onKeyUp()中调用
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * 返回设备的UUID
     */
    public final String getDeviceUUID()
    {
        return ZData.getInstance().uuid;
    }

    /**
     * 返回运行时间：msFirstOpen、msLastOpen、msLastClose、msCurrentOpen
     */
    public final long[] getRuntimes()
    {
        return new long[]{ZData.getInstance().msFirstOpen, ZData.getInstance().msLastOpen, ZData.getInstance().msLastClose, ZData.getInstance().msCurrentOpen};
    }

    /**
     * 返回游戏ID
     */
    public String getGameId()
    {
        return ZData.getInstance().getGameId();
    }

    /**
     * 返回渠道ID
     */
    public String getChannelId()
    {
        return ZData.getInstance().getChannelId();
    }

    /**
     * 执行登录的接口，子类在登录完成时必须调用onLoginResult()
     *
     * @param params 参数
     * @return 默认返回null
     */
    protected String doLogin(JSONObject params)
    {
        return null;
    }

    /**
     * 登录结束时调用此方法返回登录结果
     *
     * @param errCode    错误码
     * @param errMsg     错误描述
     * @param udid       用户标识
     * @param jsonAttach 附加信息
     */
    protected final void onLoginResult(int errCode, String errMsg, String udid, String jsonAttach)
    {
        delegate.respLogin(errCode, errMsg, udid, jsonAttach);
    }

    /**
     * 执行充值的接口，子类在充值完成时必须调用onPayResult()
     *
     * @param productInfo 商品信息
     * @return 默认返回null
     */
    protected String doPay(JSONObject productInfo)
    {
        return null;
    }

    /**
     * 充值结束时调用此方法返回充值结果
     *
     * @param errCode 错误码
     * @param errMsg  错误描述
     * @param tradeId 交易号
     * @param orderId 订单号
     * @param attach  附加信息
     */
    protected final void onPayResult(int errCode, String errMsg, String tradeId, String orderId, String attach)
    {
        delegate.respPay(errCode, errMsg, tradeId, orderId, attach);
    }

    /**
     * 显示广告的接口，默认直接返回结果码1
     */
    protected void showAd()
    {
        onAdResult(1);
    }

    /**
     * 隐藏广告的接口
     */
    protected void hideAd()
    {
    }

    /**
     * 结束显示广告时调用此方法返回结果
     *
     * @param code 结果码
     */
    protected final void onAdResult(int code)
    {
        delegate.respShowAd(code);
    }

    private ZGameDelegate delegate;
}
