/*
 * Shows one ad at a time from a JSON config, caching its images under ZConst.AD_DIR and drawing
 * them into a caller-supplied ViewGroup. showAd records the activity and container, then either
 * renders a cached config that has not been shown and has not expired, or runs loadConfig on
 * ZThreadPool. parseConfig stores a fresh AdConfig and either renders at once or starts one
 * download task per image, and the last task to finish, tracked through a shared pending list,
 * posts the render to the UI thread. A click either opens the URL or, for an install task whose
 * package is absent, enqueues an APK download whose completion broadcast opens the installer.
 * Worker threads read the activity and parentView that showAd sets, and hideAd clears them, which
 * stops a later render.
 */
package com.evreren;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告的管理类
 */
public final class ZAdManager
{
    /**
     * 任意类型
     */
    public static final int AD_TYPE_ANY = 0;
    /**
     * 网页
     */
    public static final int AD_TYPE_WEB = 1;
    /**
     * 图片
     */
    public static final int AD_TYPE_IMG = 2;
    /**
     * 视频
     */
    public static final int AD_TYPE_VIDEO = 3;
    /**
     * 跳转网址（用默认浏览器）
     */
    public static final int AD_TASK_TYPE_OPEN_URL = 0;
    /**
     * 下载安装
     */
    public static final int AD_TASK_TYPE_INSTALL = 1;

    /**
     * Parsed form of one ad config; expireTime is an absolute wall-clock time in milliseconds, and
     * renderAd raises shownCount, so showAd reuses a config only while shownCount is still 0.
     */
    static class AdConfig
    {
        /**
         * 广告ID
         */
        String adId;
        /**
         * 广告类型
         */
        int type;
        /**
         * 图片URL集合
         */
        String[] imageUrls;
        /**
         * 任务的执行方式
         */
        int taskType;
        /**
         * 任务的URL
         */
        String url;
        /**
         * 包名
         */
        String packageName;
        /**
         * 失效时间
         */
        long expireTime;
        /**
         * 已展示次数
         */
        int shownCount;
    }

    /**
     * 广告的配置
     */
    private AdConfig adConfig;

    /**
     * 父容器
     */
    private ViewGroup parentView;

    /**
     * 广播接收器
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * 下载ID
     */
    private long downloadId = -1;

    /**
     * Activity
     */
    private Activity activity;

    static private ZAdManager instance;

    /**
     * Creates the single shared instance lazily on first call.
     */
    static public ZAdManager getInstance()
    {
        if (instance == null) instance = new ZAdManager();
        return instance;
    }

    /**
     * Unregisters the APK-download receiver from the application context, where startDownload
     * registered it, and drops the instance, so the next getInstance starts with no cached config
     * and no download id.
     */
    static public void release(Context context)
    {
        if (instance != null)
        {
            if (instance.downloadReceiver != null)
                context.getApplicationContext().unregisterReceiver(instance.downloadReceiver);
            instance = null;
        }
    }

    /**
     * 加载配置
     */
    private void loadConfig()
    {
        // The config is built and parsed on a pool thread, so showAd returns before the ad
        // appears, and parseConfig and any render it triggers start off the caller's thread.
        ZThreadPool.getInstance().excute(new Runnable()
        {
            public void run()
            {
                // test
                JSONObject jsonObj = new JSONObject();
                try
                {
                    // Builds a fixed config in code (an image ad with two image URLs and an
                    // install task), then serializes it so parseConfig receives it as a JSON
                    // string.
                    jsonObj.put(ZConst.AD_KEY_ID, "1000");
                    JSONArray jsonArr = new JSONArray();
                    jsonArr.put("http://a3.att.hudong.com/78/17/01300000954945128213178585106.jpg");
                    jsonArr.put("https://ss1.bdstatic.com/70cFuXSh_Q1YnxGkpoWK1HF6hhy/it/u=2152964562,3978159645&fm=27&gp=0.jpg");
                    jsonObj.put(ZConst.AD_KEY_IMAGES, jsonArr);
                    jsonObj.put(ZConst.AD_KEY_TYPE, AD_TYPE_IMG);
                    jsonObj.put(ZConst.AD_KEY_TASK_TYPE, AD_TASK_TYPE_INSTALL);
                    jsonObj.put(ZConst.AD_KEY_URL, "http://dla.apk8.com:85/apk8/soft/484.apk");
                    jsonObj.put(ZConst.AD_KEY_PACKAGE, "com.a.b.c");
                    parseConfig(jsonObj.toString());
                }
                catch (JSONException e)
                {
                    // A JSONException from put is only printed; no config is parsed and nothing is
                    // shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解析配置
     *
     * @param jsonStr 广告配置的json
     */
    private void parseConfig(String jsonStr)
    {
        try
        {
            // 广告配置赋值
            JSONObject jsonObj = new JSONObject(jsonStr);
            // The config is built into a local object and assigned to the field only after every
            // required key has parsed, so a JSONException from getString, getInt or getJSONArray
            // leaves the previous adConfig in place.
            AdConfig adConfig = new AdConfig();
            adConfig.adId = jsonObj.getString(ZConst.AD_KEY_ID);
            adConfig.type = jsonObj.getInt(ZConst.AD_KEY_TYPE);
            JSONArray jsonArr = jsonObj.getJSONArray(ZConst.AD_KEY_IMAGES);
            // One slot per array entry; an empty array gives an empty image list, for which
            // hasAllImages returns true and the ad renders as a layout with no images.
            String[] images = new String[jsonArr.length()];
            int length = jsonArr.length();
            for (int i = 0; i < length; ++i) images[i] = jsonArr.getString(i);
            adConfig.imageUrls = images;
            adConfig.taskType = jsonObj.getInt(ZConst.AD_KEY_TASK_TYPE);
            adConfig.url = jsonObj.getString(ZConst.AD_KEY_URL);
            // The package key is optional; when it is absent this stores null, which onAdClick
            // later passes to AdUtils.isPackageInstalled.
            adConfig.packageName = jsonObj.optString(ZConst.AD_KEY_PACKAGE, null);
            // 广告失效设置
            adConfig.expireTime = System.currentTimeMillis() + 30L * 60L * 1000L;// 30分钟后失效
            // Zero marks the config as not yet rendered, which is one of the two conditions showAd
            // checks before reusing the cache.
            adConfig.shownCount = 0;
            // 标识缓存
            this.adConfig = adConfig;
            // When any image file is missing, rendering waits for downloadImages; otherwise the
            // render is posted right away if a container is still attached.
            if (!hasAllImages()) downloadImages();
            else
            {
                // 直接展示广告，先判断之前activity存活
                try
                {
                    // activity and parentView are null before any showAd or after hideAd; in that
                    // case the parsed config is only cached for a later showAd.
                    if (activity != null && parentView != null)
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // renderAd itself posts again to the UI thread, so the views are
                                // added in a second UI-thread pass.
                                renderAd(activity, parentView);
                            }
                        });
                }
                catch (Exception e)
                {
                    // 展示失败[不再处理]
                }
            }
        }
        catch (JSONException e)
        {
            // Any missing or mistyped required key ends here, and the adConfig field keeps its
            // earlier value.
            AdLog.log("ZAD get ad config failed.");
        }
    }

    /**
     * True only when a config exists and, for each image URL, a file with the name from
     * AdUtils.getFileNameFromUrl exists in ZConst.AD_DIR; partial files with the temporary suffix
     * do not count.
     */
    private boolean hasAllImages()
    {
        if (adConfig != null)
        {
            for (String urlStr : adConfig.imageUrls)
            {
                String fileName = AdUtils.getFileNameFromUrl(urlStr);
                String filePath = ZConst.AD_DIR + fileName;
                File file = new File(filePath);
                if (!file.exists()) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts one pool task per image URL; all tasks share the pending list, which starts with
     * every URL, including those already on disk.
     */
    private void downloadImages()
    {
        // A URL listed twice appears twice in pending, and its two tasks each remove one copy.
        String[] images = adConfig.imageUrls;
        // 标识下载中的url
        final ArrayList<String> pending = new ArrayList<String>(Arrays.asList(images));
        // 判断文件是否已经存在，若已存在，则不下载
        for (int i = 0; i < images.length; i++)
        {
            final String url = images[i];
            ZThreadPool.getInstance().excute(new Runnable()
            {
                public void run()
                {
                    // Without mounted external storage the task does nothing, so its URL stays in
                    // pending and this round never renders the ad.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        String fileName = AdUtils.getFileNameFromUrl(url);
                        String filePath = ZConst.AD_DIR + fileName;
                        File file = new File(filePath);
                        // An image already on disk still goes through onImageDownloaded so that
                        // the pending count can reach zero.
                        if (file.exists())
                        {
                            // 执行处理
                            onImageDownloaded(pending, url);
                        }
                        else
                        {
                            // Declared outside the retry loop so the finally block can close
                            // whatever the latest attempt opened.
                            RandomAccessFile savedFile = null;
                            InputStream is = null;
                            HttpURLConnection connection = null;
                            // 最多尝试3次，次数在finally中递减
                            for (int redo = 3; redo > 0; )
                            {
                                if (redo > 0)
                                {
                                    try
                                    {
                                        connection = (HttpURLConnection) new URL(url).openConnection();
                                        // Only a connect timeout is set; reads use the
                                        // connection's default timeout.
                                        connection.setConnectTimeout(15000);
                                        connection.setRequestMethod("GET");
                                        long downloadedLength = 0;
                                        String tempPath = filePath + ZConst.TEMP_FILE_SUFFIX;
                                        File tempFile = new File(tempPath);
                                        // 准备开始下载的文件信息
                                        if (tempFile.exists())// 临时文件存在，断点续传
                                        {
                                            // Resume offset: for example, a 4096-byte partial file
                                            // sends "Range: bytes=4096-", and a 206 body is then
                                            // written starting at byte 4096.
                                            downloadedLength = tempFile.length();
                                            // A zero-length temp file sends no Range header, so
                                            // the whole file is requested.
                                            if (downloadedLength > 0)
                                                connection.addRequestProperty("Range", String.format("bytes=%s-", downloadedLength));
                                        }
                                        else// 临时文件不存在
                                        {
                                            File saveDir = tempFile.getParentFile();
                                            if (!saveDir.exists()) saveDir.mkdirs();
                                            tempFile.createNewFile();
                                        }
                                        // Mode "rwd" writes file content through to the storage
                                        // device on each write.
                                        savedFile = new RandomAccessFile(tempFile, "rwd");
                                        int responseCode = connection.getResponseCode();
                                        // Only 200 and 206 deliver data; any other code ends this
                                        // attempt, and the finally block counts it as one used
                                        // try.
                                        if (responseCode == 200 || responseCode == 206)
                                        {
                                            // 服务器未按Range续传时从头写入
                                            if (responseCode == 200)
                                            {
                                                downloadedLength = 0;
                                                savedFile.setLength(0);
                                            }
                                            is = connection.getInputStream();
                                            byte[] b = new byte[1024];
                                            int len;
                                            while ((len = is.read(b)) != -1)
                                            {
                                                // Seeks to the running offset before every write, so
                                                // writing continues from the resume position chosen
                                                // above.
                                                savedFile.seek(downloadedLength);
                                                downloadedLength += len;
                                                savedFile.write(b, 0, len);
                                            }
                                            is.close();
                                            savedFile.close();
                                            if (connection != null) connection.disconnect();
                                            // The rename gives the file its final name, the only
                                            // name hasAllImages and renderAd look for; the delete
                                            // afterwards removes the temp file only if the rename
                                            // failed.
                                            tempFile.renameTo(file);
                                            tempFile.delete();
                                            // 执行处理
                                            onImageDownloaded(pending, url);
                                            // Ends the loop: finally lowers redo to -1, which
                                            // skips the 3-second wait and exits.
                                            redo = 0;
                                        }
                                        else
                                        {
                                            // Non-success codes close the file and connection
                                            // here; the temp file is kept for a later resume
                                            // unless the code is 416.
                                            if (savedFile != null)
                                            {
                                                savedFile.close();
                                                savedFile = null;
                                            }
                                            if (connection != null) connection.disconnect();
                                            // 请求范围无效时删除临时文件
                                            if (responseCode == 416) tempFile.delete();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    finally
                                    {
                                        // Cleanup runs after every attempt, failed or not, and
                                        // each close has its own try so one failing close does not
                                        // skip the others.
                                        try
                                        {
                                            if (is != null) is.close();
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                        try
                                        {
                                            if (savedFile != null) savedFile.close();
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                        if (connection != null) connection.disconnect();
                                        // 准备重试
                                        redo--;
                                        // With three failures redo goes 3→2 (wait), 2→1 (wait),
                                        // 1→0 (no wait, loop ends), so a URL costs at most 6
                                        // seconds of waiting before it is left in pending.
                                        if (redo > 0)// 再判定下，若>0则继续
                                        {
                                            // 重试等待3秒
                                            SystemClock.sleep(3 * 1000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 单张图片下载完毕后的处理
     */
    private void onImageDownloaded(ArrayList<String> pending, String url)
    {
        if (url != null)
        {
            // 移除已加载的图片（多个下载线程共用该列表）
            boolean allDone;
            synchronized (pending)
            {
                pending.remove(url);
                // The size is read under the same lock as the removal, so at most one task sees
                // the list become empty and posts the render for this download round.
                allDone = pending.size() == 0;
            }
            // 图片加载完成后的广告展示
            if (allDone && activity != null && parentView != null)
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            renderAd(activity, parentView);
                        }
                        catch (Exception e)
                        {
                            // 展示失败[不再处理]
                        }
                    }
                });
        }
    }

    /**
     * 执行展示广告
     */
    protected void showAd(Activity act, ViewGroup parentView)
    {
        // 临时保存相关对象
        activity = act;
        // Kept so later background tasks can render into them. Reuse needs both shownCount 0 and
        // an unexpired config, so once a render has counted, later calls reload the config.
        this.parentView = parentView;
        // 若缓存存在并未失效则直接展示
        if (adConfig != null && adConfig.shownCount == 0 && System.currentTimeMillis() <= adConfig.expireTime) renderAd(act, parentView);
        else
        {
            // 执行加载配置
            loadConfig();
        }
    }

    /**
     * 隐藏广告
     */
    protected void hideAd()
    {
        // 移除已展示的广告布局，再次展示时重新添加
        if (parentView != null) parentView.removeAllViews();
        // Clearing these makes pending background work skip its render, since parseConfig and
        // onImageDownloaded check both for null.
        activity = null;
        parentView = null;
    }

    /**
     * Views are built and shownCount is raised on the UI thread; only the image type draws views,
     * but every type is counted as shown.
     */
    private void renderAd(final Activity activity, final ViewGroup container)
    {
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // 展示
                    if (AD_TYPE_IMG == adConfig.type)
                    {
                        // 图片地址
                        String[] images = adConfig.imageUrls;
                        // 创建线性布局并添加图片
                        View.OnClickListener onClickAd = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // 点击广告
                                onAdClick(activity);
                            }
                        };
                        // Each call adds a new match-parent LinearLayout (horizontal by default)
                        // to the container; only hideAd's removeAllViews clears the earlier ones.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        LinearLayout linearLayout = new LinearLayout(activity);
                        linearLayout.setLayoutParams(layoutParams);
                        container.addView(linearLayout);
                        for (String url : images)
                        {
                            String fileName = AdUtils.getFileNameFromUrl(url);
                            // When AdUtils.loadBitmapFromFile returns null the image is skipped,
                            // so the row can show fewer images than the config lists.
                            Bitmap bitmap = AdUtils.loadBitmapFromFile(ZConst.AD_DIR + fileName);
                            if (bitmap != null)
                            {
                                ImageView iv = new ImageView(activity);
                                // Each image is 100 dp square, converted with AdUtils.dp2px, while
                                // the margins are raw pixels.
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AdUtils.dp2px(activity, 100.0F), AdUtils.dp2px(activity, 100.0F));
                                lp.setMargins(10, 10, 20, 10);
                                iv.setLayoutParams(lp);
                                iv.setImageBitmap(bitmap);
                                linearLayout.addView(iv);
                                // All images share one listener, so a click on any of them runs
                                // the same task.
                                iv.setOnClickListener(onClickAd);
                            }
                        }
                    }
                    // 展示数加1
                    adConfig.shownCount++;
                }
            });
        }
    }

    /**
     * Reads the task from adConfig at click time; a blank URL makes the click do nothing.
     */
    private void onAdClick(Activity activity)
    {
        if (activity != null)
        {
            int taskType = adConfig.taskType;
            String url = adConfig.url;
            if (AdUtils.isNotBlank(url))
            {
                // An install task downloads only when the package is not installed; otherwise the
                // click has no effect.
                if (AD_TASK_TYPE_INSTALL == taskType)
                {
                    // 未安装时下载安装
                    if (!AdUtils.isPackageInstalled(activity.getApplicationContext(), adConfig.packageName)) startDownload(activity, url);
                }
                else
                {
                    // Task types other than AD_TASK_TYPE_OPEN_URL and AD_TASK_TYPE_INSTALL are
                    // ignored.
                    if (taskType == AD_TASK_TYPE_OPEN_URL)
                    {
                        AdUtils.openUrl(activity, url);
                    }
                }
            }
        }
    }

    /**
     * 创建下载及下载完成后的动作
     */
    private void startDownload(final Activity activity, final String url)
    {
        final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver is registered once per instance on the application context, so it stays
        // active after the activity goes until release unregisters it.
        if (downloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            downloadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Only the most recently enqueued id matches, because each startDownload
                    // overwrites downloadId; completions of earlier downloads are ignored.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    //主线程中：
                    if (id == downloadId)
                    {
                        // DownloadManager returns null here when the download did not succeed, and
                        // then no installer opens.
                        Uri uri = downloadManager.getUriForDownloadedFile(id);
                        if (uri != null)
                        {
                            // 下载完成后打开安装界面
                            Intent installInt = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK is required because the receiver's context is the
                            // application context, not an activity.
                            installInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installInt.setDataAndType(uri, "application/vnd.android.package-archive");
                            context.startActivity(installInt);
                        }
                    }
                }
            };
            activity.getApplicationContext().registerReceiver(downloadReceiver, filter);
        }
        // 开始下载
        Uri uriOut = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uriOut);
        // 只能在WiFi下下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // The APK is saved in ZConst.AD_DIR under the same URL-derived naming scheme as the
        // images.
        request.setDestinationUri(Uri.fromFile(new File(ZConst.AD_DIR, AdUtils.getFileNameFromUrl(url))));
        request.setMimeType("application/vnd.android.package-archive");
        // The returned id is what the receiver compares against; a second click replaces it.
        downloadId = downloadManager.enqueue(request);
    }
}
