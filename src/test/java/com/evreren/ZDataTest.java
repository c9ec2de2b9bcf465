/*
 * Robolectric tests of the ZData singleton, each starting from a released instance. The config
 * tests first point the local config server at a given function list, then call init and
 * requestRemoteCfg. They cover the switch config built from the list, the timing report, the uuid
 * and the open and close times kept across launches, the app name taken from a literal label,
 * location taken from a fresh cache or else from ZLbs, and parsing of the public IP.
 */
package com.evreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZDataTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void freshData() {
		// release drops any instance another test left behind, and it also stores the close time,
		// as deviceDataIsKeptAcrossLaunches checks.
		ZData.release();
	}

	private ZData requestConfig(String functionList) throws Exception {
		GameHarness.serve(functionList);
		return requestConfig();
	}

	private ZData requestConfig() {
		ZData data = ZData.getInstance();
		data.init(context);
		data.requestRemoteCfg();
		return data;
	}

	@Test
	public void remoteConfigBecomesTheSwitchConfigAndIsReported() throws Exception {
		ZData data = requestConfig("[{\"id\":\"10\",\"value\":true},{\"id\":\"11\"}]");

		// Each id maps to 1 when its value is true and to 0 when it is false or missing, as id 11
		// shows. The config is read right after requestRemoteCfg returns.
		assertEquals("{\"10\":1,\"11\":0}", data.getSwitchCfg());
		// The report is sent later, so the log is polled for a POST that carries this device's
		// uuid and success=1.
		assertTrue(GameHarness.await(() -> GameHarness.logs("ConfigServer").stream()
				.anyMatch(line -> line.startsWith("POST /report device_id=" + data.getUuid()) && line.contains("success=1"))));
	}

	@Test
	public void failedConfigLeavesTheSwitchConfigUnset() throws Exception {
		// A body that isn't a JSON list and a code-1 answer both leave the switch config null.
		assertNull(requestConfig("not a list").getSwitchCfg());
		ZData.release();
		// the server answers code 1 when it has no list
		System.setProperty("functions", "no-such-file.json");
		assertNull(requestConfig().getSwitchCfg());
	}

	@Test
	public void deviceDataIsKeptAcrossLaunches() throws Exception {
		ZData first = ZData.getInstance();
		first.init(context);
		String uuid = first.getUuid();
		long opened = first.getMsCurrentOpen();
		// The uuid is 32 lowercase hex digits.
		assertTrue(uuid.matches("[0-9a-f]{32}"));
		assertEquals("10001", first.getGameId());
		assertEquals("mi", first.getChannelId());
		// The sleeps keep the open, close and next open times at least a millisecond apart, so the
		// strict comparisons hold.
		Thread.sleep(5);
		ZData.release();
		long closed = context.getSharedPreferences(ZConst.SP_NAME, Context.MODE_PRIVATE).getLong(ZConst.SP_LAST_CLOSE, 0);
		assertTrue(closed > opened);
		Thread.sleep(5);

		ZData second = ZData.getInstance();
		second.init(context);
		assertEquals(uuid, second.getUuid());
		long[] runtimes = new Z3rdPlatform(null, null).getRuntimes();
		// getRuntimes gives first open, last open, last close and current open. After one earlier
		// launch, first open and last open are both that launch's open time.
		assertArrayEquals(new long[] { opened, opened, closed, second.getMsCurrentOpen() }, runtimes);
		assertTrue(runtimes[3] > closed);
	}

	@Test
	public void aLiteralAppLabelStillGivesTheAppData() throws Exception {
		ApplicationInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
		// With labelRes cleared, the label comes from nonLocalizedLabel and there is no string
		// resource to look up.
		app.labelRes = 0;
		app.nonLocalizedLabel = "Game";

		ZData data = ZData.getInstance();
		data.init(context);
		assertEquals("Game", data.getAppName());
		assertEquals("10001", data.getGameId());
		assertTrue(data.getUuid().matches("[0-9a-f]{32}"));
	}

	@Test
	public void locationUsesAFreshCachedFixElseZLbs() throws Exception {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
				.putString(ZConst.META_LBS_ENABLE, "true");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SharedPreferences sp = context.getSharedPreferences(ZConst.SP_NAME, Context.MODE_PRIVATE);
		JSONObject cached = new JSONObject("{\"lat\":\"30.0\",\"lon\":\"120.0\",\"province\":\"浙江\",\"city\":\"杭州\"}");

		// A cache one minute old is used as it is, so city and lat come from it and not from the
		// GPS fix.
		sp.edit().putString(ZConst.SP_LBS, cached.put("time", System.currentTimeMillis() - 60000).toString()).commit();
		ZData data = ZData.getInstance();
		data.init(context);
		assertEquals("杭州", data.getCity());
		assertEquals("30.0", data.getLbsLat());

		ZData.release();
		// At eleven minutes the cache is stale, so ZLbs reports the last known fix and its value
		// replaces the cache.
		sp.edit().putString(ZConst.SP_LBS, cached.put("time", System.currentTimeMillis() - 11 * 60000).toString()).commit();
		data = ZData.getInstance();
		data.init(context);
		assertEquals("31.25", data.getLbsLat());
		assertEquals("121.5", data.getLbsLng());
		assertEquals("31.25", new JSONObject(sp.getString(ZConst.SP_LBS, null)).getString("lat"));
	}

	@Test
	public void publicIpIsTheFirstIpv4OfAnOkAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "var returnCitySN = {\"cip\": \"203.0.113.7\", \"cid\": \"310000\"};".getBytes("UTF-8");
			// Only /ip answers 200. The same body sent with a 404 must give null, so the status is
			// checked before the body is parsed.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ip") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("203.0.113.7", AdUtils.requestIpFromUrl(base + "/ip"));
			assertNull(AdUtils.requestIpFromUrl(base + "/gone"));
		} finally {
			server.stop(0);
		}
	}
}
