/*
 * Stand-in for the app's backend: a House (户型资料). Every account has exactly one, made with the
 * account; the app has no call that creates one, only updateHouse (a later area) fills it in.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class House {

	public int id;
	public long uid;
	public String area = "";
	public String unit = "";
	/** 户型 text. */
	public String type = "";
	public String square = "";
	public String budget = "";
	/** Index into HouseInfoManager's people list, "" until chosen. */
	public String members = "";
	/** Index into HouseInfoManager's style list, "" until chosen. */
	public String style = "";
	/** Comma-joined indexes. */
	public String styleSmall = "";
	/** Absolute image URLs. */
	public final List<String> images = new ArrayList<>();
	/** Whether the owner has filled it in (the user's hasEdit). */
	public boolean edited;
	public long createTime;

	/** House fields as the app reads them; powerTime is when the owner granted it to the viewer (0 = own). */
	public JSONObject toJson(State state, long powerTime) {
		User owner = state.user(uid);
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("uid", uid);
		o.put("nickname", owner == null ? "" : owner.nickname);
		o.put("avatar", owner == null ? "" : owner.avatar);
		o.put("powerTime", powerTime);
		o.put("area", area);
		o.put("unit", unit);
		o.put("type", type);
		o.put("square", square);
		o.put("budget", budget);
		o.put("members", members);
		o.put("style", style);
		o.put("styleSmall", styleSmall);
		o.put("imgBig", String.join(";", images));
		return o;
	}
}
