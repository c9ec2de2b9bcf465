/*
 * Robolectric tests of the ad layer, driven through the game delegate. The images of the built-in
 * ad config are written to the cache directory before the game starts, then showAd and hideAd are
 * checked against the second child of the activity's top view. A click on an ad image queues a
 * DownloadManager request for the APK unless the ad's package is installed. When several show or
 * hide requests wait on the main looper together, only the last one takes effect.
 */
package com.evreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evreren.game.GameActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ZAdManagerTest {

	// the images, APK and package of ZAdManager's built-in config
	private static final String[] IMAGES = { "http://a3.att.hudong.com/78/17/01300000954945128213178585106.jpg",
			"https://ss1.bdstatic.com/70cFuXSh_Q1YnxGkpoWK1HF6hhy/it/u=2152964562,3978159645&fm=27&gp=0.jpg" };
	private static final String APK = "http://dla.apk8.com:85/apk8/soft/484.apk";

	@Test
	public void houseAdShowsItsCachedImagesAndAClickDownloadsTheApkUnlessInstalled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ZAdManager.release(context);
		new File(ZConst.AD_DIR).mkdirs();
		for (String url : IMAGES) {
			// Each image is stored under the name AdUtils.getFileNameFromUrl gives its URL, so
			// showAd finds both cached and lays out two images.
			FileOutputStream out = new FileOutputStream(ZConst.AD_DIR + AdUtils.getFileNameFromUrl(url));
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		GameActivity activity = GameHarness.start().get();
		ViewGroup top = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Child 0 of the top view holds the game view and child 1 the ad layer.
		ViewGroup adLayer = (ViewGroup) top.getChildAt(1);

		ZGameDelegate delegate = GameHarness.delegate(activity);
		delegate.showAd();
		// await runs the main looper until the layer gets a child, since the layout arrives as
		// work handed to the looper.
		assertTrue(GameHarness.await(() -> adLayer.getChildCount() > 0));
		assertEquals(View.VISIBLE, adLayer.getVisibility());
		ViewGroup images = (ViewGroup) adLayer.getChildAt(0);
		assertEquals(2, images.getChildCount());

		ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		images.getChildAt(0).performClick();
		// One click gives exactly one download request, and it is for the built-in APK URL.
		assertEquals(1, downloads.getRequestCount());
		assertEquals(APK, shadowOf(downloads.getRequest(0)).getUri().toString());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.a.b.c";
		// Once the package is installed, clicking the second image adds no request, so the count
		// stays at one.
		shadowOf(context.getPackageManager()).installPackage(installed);
		images.getChildAt(1).performClick();
		assertEquals(1, downloads.getRequestCount());

		delegate.hideAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adLayer.getVisibility());
		// hideAd both hides the layer and removes its children, so the next showAd starts from an
		// empty layer.
		assertEquals(0, adLayer.getChildCount());

		// shown again, the layer holds one layout
		delegate.showAd();
		assertTrue(GameHarness.await(() -> adLayer.getChildCount() > 0));
		assertEquals(1, adLayer.getChildCount());
	}

	@Test
	public void theLastShowOrHideRequestWinsBeforeTheFirstRuns() throws Exception {
		GameActivity activity = GameHarness.start().get();
		ViewGroup top = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View adLayer = top.getChildAt(1);
		ZGameDelegate delegate = GameHarness.delegate(activity);

		delegate.showAd();
		delegate.hideAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adLayer.getVisibility());

		delegate.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		delegate.hideAd();
		// Hide then show, queued before one idle, leaves the layer visible, the reverse of the
		// show-then-hide case above.
		delegate.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, adLayer.getVisibility());
	}
}
