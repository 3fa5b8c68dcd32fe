// Stand-in for RongCloud IM's io.rong.message.VoiceMessage: a voice clip (file URI and duration in seconds).
package io.rong.message;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

@MessageTag("VoiceMessage")
public class VoiceMessage extends MessageContent {
	private Uri uri;
	private int duration;

	public VoiceMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			uri = ImageMessage.uri(o.optString("uri", null));
			duration = o.optInt("duration");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private VoiceMessage(Uri uri, int duration) {
		this.uri = uri;
		this.duration = duration;
	}

	public static VoiceMessage obtain(Uri uri, int duration) {
		return new VoiceMessage(uri, duration);
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject o = new JSONObject();
			// Only the URI string and the duration are sent; RongCloud's VoiceMessage carries the
			// audio itself, Base64-encoded under "content".
			o.putOpt("uri", uri == null ? null : uri.toString());
			o.put("duration", duration);
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<VoiceMessage> CREATOR = creator(VoiceMessage.class);
}
