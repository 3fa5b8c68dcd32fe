// Stand-in for RongCloud IM's io.rong.imlib.location.message.RealTimeLocationStartMessage: the chat message that
// announces that a user started sharing his location in real time.
package io.rong.imlib.location.message;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * Round-trips one content string as UTF-8 JSON: encode writes it when non-null, the byte
 * constructor reads it back, absent giving null.
 */
@MessageTag(value = "RealTimeLocationStartMessage", flag = MessageTag.ISPERSISTED)
public class RealTimeLocationStartMessage extends MessageContent {
	private String content;

	public RealTimeLocationStartMessage(byte[] data) {
		try {
			content = new JSONObject(new String(data, "UTF-8")).optString("content", null);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private RealTimeLocationStartMessage(String content) {
		this.content = content;
	}

	public static RealTimeLocationStartMessage obtain(String content) {
		return new RealTimeLocationStartMessage(content);
	}

	public String getContent() {
		return content;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject o = new JSONObject();
			o.putOpt("content", content);
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<RealTimeLocationStartMessage> CREATOR = creator(RealTimeLocationStartMessage.class);
}
