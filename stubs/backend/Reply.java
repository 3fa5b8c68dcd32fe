/*
 * Stand-in for the app's backend: one HTTP answer, and the two JSON envelopes the app reads.
 * - Envelope A, for every "?method=" call: {"ReturnCode":1|0,"ReturnMsg":"...", <payload keys>}.
 *   ReturnCode is always the integer 1 (success) or 0 (failure): the app parses it with
 *   Integer.parseInt or getInt.
 * - Envelope B, for the REST paths of the api.* hosts: {"errorCode":0,"msg":"...","data":...}, 0 = success.
 * Every JSON answer is sent as application/json; charset=utf-8 (Volley falls back to ISO-8859-1
 * without the charset, which would garble the Chinese texts); pages as text/html; charset=utf-8.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {

	public static final String JSON_TYPE = "application/json; charset=utf-8";
	public static final String HTML_TYPE = "text/html; charset=utf-8";

	public final int status;
	public final String contentType;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<>();

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/** Any JSON value as an application/json answer. */
	public static Reply json(int status, Object value) {
		String text = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
		return new Reply(status, JSON_TYPE, text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply html(int status, String html) {
		return new Reply(status, HTML_TYPE, html.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ envelope A (ReturnCode)

	/** A successful envelope A; the caller adds its payload keys to the returned object. */
	public static JSONObject ok(String msg) {
		JSONObject o = new JSONObject(true);
		o.put("ReturnCode", 1);
		o.put("ReturnMsg", msg);
		return o;
	}

	/** A failed envelope A with its message (the app toasts it on some screens). */
	public static JSONObject fail(String msg) {
		JSONObject o = new JSONObject(true);
		o.put("ReturnCode", 0);
		o.put("ReturnMsg", msg);
		return o;
	}

	// ------------------------------------------------------------------ envelope B (errorCode)

	/** A successful envelope B carrying data (an array, an object, or an object with "rows"). */
	public static Reply data(Object data) {
		JSONObject o = new JSONObject(true);
		o.put("errorCode", 0);
		o.put("msg", "成功");
		o.put("data", data);
		return json(200, o);
	}

	/** A failed envelope B. */
	public static Reply error(int status, int errorCode, String msg) {
		JSONObject o = new JSONObject(true);
		o.put("errorCode", errorCode);
		o.put("msg", msg);
		o.put("data", null);
		return json(status, o);
	}
}
