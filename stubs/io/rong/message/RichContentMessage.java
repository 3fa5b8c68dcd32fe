// Stand-in for RongCloud IM's io.rong.message.RichContentMessage: title, text, image URL and extra.
package io.rong.message;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;

@MessageTag("RichContentMessage")
public class RichContentMessage extends MessageContent {
	private String title;
	private String content;
	private String imgUrl;
	private String extra;

	public RichContentMessage(byte[] data) {
		try {
			JSONObject o = new JSONObject(new String(data, "UTF-8"));
			title = o.optString("title", null);
			content = o.optString("content", null);
			imgUrl = o.optString("imageUri", null);
			// A "url" key is neither read nor written, so the link that RongCloud's
			// RichContentMessage carries is dropped here.
			extra = o.optString("extra", null);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private RichContentMessage(String title, String content, String imgUrl) {
		this.title = title;
		this.content = content;
		this.imgUrl = imgUrl;
	}

	public static RichContentMessage obtain(String title, String content, String imgUrl) {
		return new RichContentMessage(title, content, imgUrl);
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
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
			o.putOpt("title", title);
			o.putOpt("content", content);
			o.putOpt("imageUri", imgUrl);
			o.putOpt("extra", extra);
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<RichContentMessage> CREATOR = creator(RichContentMessage.class);
}
