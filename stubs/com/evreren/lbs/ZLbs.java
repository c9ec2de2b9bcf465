// Stand-in for the location plug-in (it wraps a location device and a map service that can't be
// had here): it reports Android's last known location, with province and city from Geocoder, as
// lat, lon, province and city through ZCallback result 0, or result 1 when there is none.
package com.evreren.lbs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.evreren.ZCallback;

import java.util.List;

import org.json.JSONObject;

public class ZLbs {

	private Context context;
	private ZCallback callback;

	public ZLbs(Context context, ZCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void requestLBS(boolean repeat) {
		JSONObject data = new JSONObject();
		int result = 1;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			if (best != null) {
				data.put("lat", String.valueOf(best.getLatitude()));
				data.put("lon", String.valueOf(best.getLongitude()));
				List<Address> addresses = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					data.put("province", addresses.get(0).getAdminArea());
					data.put("city", addresses.get(0).getLocality());
				}
				result = 0;
			}
		} catch (Exception e) {
			Log.i("ZLbs", "location failed: " + e);
		}
		Log.i("ZLbs", "result " + result + " " + data);
		callback.onCallback(result, data);
	}

	public void destroy() {
		callback = null;
	}
}
