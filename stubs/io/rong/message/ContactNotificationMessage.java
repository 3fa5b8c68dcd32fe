// Stand-in for RongCloud IM's io.rong.message.ContactNotificationMessage: a contact (friend) operation notice
// from one user to another, with a message text and an extra string.
package io.rong.message;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * Encodes its five strings as UTF-8 JSON, leaving out null ones; the byte constructor reads them
 * back, absent keys as null, and wraps any parse failure in IllegalArgumentException.
 */
@MessageTag(value = "ContactNotificationMessage", flag = MessageTag.ISPERSISTED)
public class ContactNotificationMessage extends MessageContent {
	private String operation;
	private String sourceUserId;
	private String targetUserId;
	private String message;
	private String extra;

	public ContactNotificationMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			operation = o.optString("operation", null);
			sourceUserId = o.optString("sourceUserId", null);
			targetUserId = o.optString("targetUserId", null);
			message = o.optString("message", null);
			extra = o.optString("extra", null);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private ContactNotificationMessage(String operation, String sourceUserId, String targetUserId, String message) {
		this.operation = operation;
		this.sourceUserId = sourceUserId;
		this.targetUserId = targetUserId;
		this.message = message;
	}

	public static ContactNotificationMessage obtain(String operation, String sourceUserId, String targetUserId,
			String message) {
		return new ContactNotificationMessage(operation, sourceUserId, targetUserId, message);
	}

	public String getMessage() {
		return message;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		try {
			JSONObject o = new JSONObject();
			o.putOpt("operation", operation);
			o.putOpt("sourceUserId", sourceUserId);
			o.putOpt("targetUserId", targetUserId);
			o.putOpt("message", message);
			o.putOpt("extra", extra);
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<ContactNotificationMessage> CREATOR = creator(ContactNotificationMessage.class);
}
