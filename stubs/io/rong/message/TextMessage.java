// Stand-in for RongCloud IM's io.rong.message.TextMessage: a text message with an optional extra string.
package io.rong.message;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

/**
 * Text and an extra string, parsed from and encoded as UTF-8 JSON; both stay settable after
 * obtain, which sets only the text.
 */
@MessageTag("TextMessage")
public class TextMessage extends MessageContent {
	private String content;
	private String extra;

	public TextMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			content = o.optString("content", null);
			extra = o.optString("extra", null);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private TextMessage(String content) {
		this.content = content;
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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
			o.putOpt("content", content);
			o.putOpt("extra", extra);
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<TextMessage> CREATOR = creator(TextMessage.class);
}
