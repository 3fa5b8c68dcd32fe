// Stand-in for RongCloud IM's io.rong.message.ImageMessage: an image message (thumbnail, local and remote URI).
package io.rong.message;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * Holds three image URIs: the byte constructor parses them from UTF-8 JSON, encode writes the
 * non-null ones back, and obtain sets only thumbnail and local.
 */
@MessageTag("ImageMessage")
public class ImageMessage extends MessageContent {
	private Uri thumUri;
	private Uri localUri;
	private Uri remoteUri;

	public ImageMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			thumUri = uri(o.optString("thumUri", null));
			localUri = uri(o.optString("localUri", null));
			remoteUri = uri(o.optString("remoteUri", null));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private ImageMessage(Uri thumUri, Uri localUri) {
		this.thumUri = thumUri;
		this.localUri = localUri;
	}

	static Uri uri(String s) {
		return s == null ? null : Uri.parse(s);
	}

	public static ImageMessage obtain(Uri thumUri, Uri localUri) {
		return new ImageMessage(thumUri, localUri);
	}

	public Uri getThumUri() {
		return thumUri;
	}

	public Uri getLocalUri() {
		return localUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject o = new JSONObject();
			o.putOpt("thumUri", thumUri == null ? null : thumUri.toString());
			o.putOpt("localUri", localUri == null ? null : localUri.toString());
			o.putOpt("remoteUri", remoteUri == null ? null : remoteUri.toString());
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<ImageMessage> CREATOR = creator(ImageMessage.class);
}
