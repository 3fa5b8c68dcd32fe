// Stand-in for RongCloud IM's io.rong.message.InformationNotificationMessage: a grey notice line in a chat.
package io.rong.message;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * Persisted notice text plus an extra string, read from and written to UTF-8 JSON; obtain sets
 * only the message, leaving extra null.
 */
@MessageTag(value = "InformationNotificationMessage", flag = MessageTag.ISPERSISTED)
public class InformationNotificationMessage extends MessageContent {
	private String message;
	private String extra;

	public InformationNotificationMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			message = o.optString("message", null);
			extra = o.optString("extra", null);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private InformationNotificationMessage(String message) {
		this.message = message;
	}

	public static InformationNotificationMessage obtain(String message) {
		return new InformationNotificationMessage(message);
	}

	public String getMessage() {
		return message;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject o = new JSONObject();
			o.putOpt("message", message);
			o.putOpt("extra", extra);
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<InformationNotificationMessage> CREATOR = creator(InformationNotificationMessage.class);
}
