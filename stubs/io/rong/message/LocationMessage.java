// Stand-in for RongCloud IM's io.rong.message.LocationMessage: a place (latitude, longitude, name) and an
// optional map image URI.
package io.rong.message;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * Latitude, longitude, place name and map image URI, round-tripped through UTF-8 JSON; decoding
 * data that lacks a coordinate gives NaN, which encode then rejects with IllegalStateException.
 */
@MessageTag("LocationMessage")
public class LocationMessage extends MessageContent {
	private double lat;
	private double lng;
	private String poi;
	private Uri imgUri;

	public LocationMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			lat = o.optDouble("latitude");
			lng = o.optDouble("longitude");
			poi = o.optString("poi", null);
			imgUri = ImageMessage.uri(o.optString("imgUri", null));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
		this.lat = lat;
		this.lng = lng;
		this.poi = poi;
		this.imgUri = imgUri;
	}

	public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
		return new LocationMessage(lat, lng, poi, imgUri);
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getPoi() {
		return poi;
	}

	public Uri getImgUri() {
		return imgUri;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject o = new JSONObject();
			o.put("latitude", lat);
			o.put("longitude", lng);
			o.putOpt("poi", poi);
			o.putOpt("imgUri", imgUri == null ? null : imgUri.toString());
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<LocationMessage> CREATOR = creator(LocationMessage.class);
}
