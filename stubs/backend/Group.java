/*
 * Stand-in for the app's backend: a chat group (the app's ChatGroup; the chat itself runs through the
 * RongCloud stand-in). Its members in the order they joined, each with the mute flag he set for it.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Group {

	public long id;
	public String name = "";
	/** Absolute http:// URL or "" (the app parses it as a Uri, so never null). */
	public String avatar = "";
	public long creator;
	public long createTime;
	/** member uid → isQuiet (0/1). */
	public final Map<Long, Integer> members = new LinkedHashMap<>();

	/** The group as ChatGroup. */
	public JSONObject toJson() {
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("name", name);
		o.put("avatar", avatar);
		return o;
	}
}
