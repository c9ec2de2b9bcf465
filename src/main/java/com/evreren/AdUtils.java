/*
 * Static helpers for the ad code: URL and blank-string checks, bitmap loading from a file, MD5 hex
 * digests used as cache file names, wlan0 MAC lookup, dp-to-pixel conversion, Android package and
 * URL-launch helpers, and blocking HTTP calls for a public IP lookup and form posts. Most failures
 * are caught inside and reported as null, false or a silent no-op, so callers must check results.
 * The HTTP helpers do blocking I/O, which Android refuses on the main thread.
 */
package com.evreren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class AdUtils {
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * True whenever the URL constructor accepts the string, which needs a protocol it knows, such
	 * as http. The null comparison can't fail, so the result rests only on whether an exception is
	 * thrown.
	 */
	static boolean isUrl(String url) {
		try {
			return new URL(url) != null;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Returns null for an empty path, a missing or unreadable file, or data the decoder can't turn
	 * into a bitmap. Any stream that was opened is closed in every case.
	 */
	static Bitmap loadBitmapFromFile(String path) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(path)) {
			return bitmap;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			if (fis != null) {
				bitmap = BitmapFactory.decodeStream(fis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	static final String md5(String s) {
		try {
			// Hashes the string's bytes in the platform default charset. A null input throws here,
			// is caught below and gives null.
			byte[] btInput = s.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Each byte becomes two lowercase hex chars, high nibble first. For byte 0xA7
				// (-89) the shift and mask give 0xA and the low mask gives 7, so "a7"; a 16-byte
				// digest yields 32 chars.
				str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
				str[k++] = HEX_DIGITS[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries the wlan0 interface first. It falls back to the sysfs address file when that gives
	 * null or whitespace only, and returns null if both fail.
	 */
	static String getMacAddress() {
		String mac = readMacFromInterface();
		if (isNotBlank(mac)) {
			return mac;
		}
		return readMacFromSysFile();
	}

	static private String readMacFromInterface() {
		try {
			// getByName returns null when there is no wlan0. The exception this causes on the next
			// line is caught below and turned into null.
			NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
			byte[] macs = wlan0.getHardwareAddress();
			if (macs == null || macs.length == 0) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : macs) {
				// The formatter maps negative bytes into 0-255, so byte -1 prints as "ff:".
				sb.append(String.format("%02x:", b));
			}

			if (sb.length() > 0) {
				// Drops the trailing colon the loop leaves, so six bytes give 17 chars such as
				// 0a:1b:2c:3d:4e:5f.
				sb.deleteCharAt(sb.length() - 1);
			}

			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	static private String readMacFromSysFile() {
		String macSerial = null;
		String str = "";
		Process pp = null;

		try {
			// Runs a shell process and reads its output. destroy in finally also closes its streams.
			pp = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// the last line read is kept
			while ((str = input.readLine()) != null) {
				macSerial = str.trim();
			}

			// Null when the command printed nothing.
			return macSerial;
		} catch (Exception ex) {
			// On a read failure, returns the last line read before it, or null.
			return macSerial;
		} finally {
			if (pp != null) {
				pp.destroy();
			}
		}
	}

	static boolean isValidMac(String mac) {
		// Matches the whole string against six colon-separated two-digit hex pairs in either case.
		// Dash-separated or shorter forms fail.
		return mac != null && mac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}");
	}

	/**
	 * The cache file name of a URL: its md5, so any URL gives a safe and distinct name.
	 */
	static String getFileNameFromUrl(String url) {
		return md5(url);
	}

	static int dp2px(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest int: density 2.0 and
		// 10.3dp give 20.6+0.5 = 21.1, so 21.
		return (int) (density * dpValue + 0.5f);
	}

	static boolean isNotBlank(String txt) {
		// Null, empty and whitespace-only strings all count as blank.
		if (txt == null || txt.length() == 0 || txt.trim().length() == 0) {
			return false;
		}

		return true;
	}

	static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		// False for a null context or name. Otherwise it scans the installed packages for an exact
		// name match and stops at the first hit.
		if (packageName != null && context != null) {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			if (packages != null) {
				for (int i = 0; i < packages.size(); ++i) {
					PackageInfo pi = packages.get(i);
					if (pi.packageName.equals(packageName)) {
						installed = true;
						break;
					}
				}
			}
		}
		return installed;
	}

	static void openUrl(Activity activity, String url) {
		// Does nothing for a null activity or a blank URL. A failed launch, such as no app able to
		// view the URI, is swallowed.
		if (activity != null && isNotBlank(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						android.net.Uri.parse(url));
				activity.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The lookup services, queried in this order by getPublicIp.
	 */
	private static final String[] GET_IP_URLS = {
			"http://ip.taobao.com/service/getIpInfo2.php?ip=myip",
			"http://pv.sohu.com/cityjson?ie=utf-8" };

	static String getPublicIp() {
		// The first service that yields an address wins. The result is null only when every
		// service fails or returns no IPv4 text.
		for (String url : GET_IP_URLS) {
			String ip = requestIpFromUrl(url);
			if (ip != null) {
				return ip;
			}
		}
		return null;
	}

	static String requestIpFromUrl(String urlStr) {
		HttpURLConnection conn = null;
		InputStream is = null;
		String ip = null;
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			// Any status other than 200 leaves ip null without reading the body.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is, "utf-8"));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					// Reads the whole body, so the address can be found anywhere in it whatever
					// the response format.
					sb.append(line).append('\n');
				}
				String all = sb.toString();
				// matches an IPv4 address
				String regexStr = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}"
						+ "(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";

				Pattern pattern = Pattern.compile(regexStr);

				Matcher matcher = pattern.matcher(all);
				// Takes only the first dotted quad found; the loop exits after one match.
				while (matcher.find()) {
					ip = matcher.group();
					break;
				}
			}
		} catch (Exception e) {
			// Any network, encoding or parse failure yields null.
			ip = null;
		} finally {
			 if (is != null) {
				 try {
					 is.close();
				 } catch (IOException e) {
				 }
			 }

			 if (conn != null) {
				 try {
					 conn.disconnect();
				 } catch (Exception e) {
				 }
			 }
		}

		return ip;
	}

	static String postForm(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost post = new HttpPost(url);
			// Sends the pairs as a UTF-8 urlencoded body. The response body is returned whatever
			// the HTTP status, and any exception gives null.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			return null;
		}
	}
}
