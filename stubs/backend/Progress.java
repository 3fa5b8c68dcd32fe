/*
 * Stand-in for the app's backend: a site progress (工地, the app's DecorateProgress). Every account owns
 * exactly one, made with the account; its details are kept per 5-digit stage code by a later area.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

public final class Progress {

	public String progressId;
	/** The owner ("owerUid" in the app). */
	public long owerUid;
	/** Cover photo URL or "". */
	public String image = "";
	public long createTime;

	/** DecorateProgress fields; powerTime is when the owner granted it to the viewer (0 = own). */
	public JSONObject toJson(State state, long powerTime) {
		User owner = state.user(owerUid);
		JSONObject o = new JSONObject(true);
		o.put("progressId", progressId);
		o.put("owerUid", owerUid);
		o.put("nickname", owner == null ? "" : owner.nickname);
		o.put("image", image);
		o.put("powerTime", powerTime);
		return o;
	}
}
