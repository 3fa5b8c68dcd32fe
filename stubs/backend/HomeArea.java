/*
 * Stand-in for the app's backend: what Home starts besides the account calls. ArticleCategoryService reads the
 * academy's article categories (GET http://api.example/academy/category, envelope B) from the seed's
 * "articleCategories" (id, pid, name; top-level ones have pid 0). The location LocationService reports goes
 * to updateUserInfo (AccountArea), which keeps it on the user; position(uid) reads it back.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class HomeArea implements Area {

	private static State current;
	private State state;

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		current = state;
		routes.path(new String[] { "api.example" }, "GET", "/academy/category", (req, rest) -> categories());
	}

	/** Every category, parents first as the seed lists them. */
	private Reply categories() {
		JSONArray seeded = state.seed.getJSONArray("articleCategories");
		JSONArray list = new JSONArray();
		if (seeded != null) {
			for (int i = 0; i < seeded.size(); i++) {
				JSONObject s = seeded.getJSONObject(i);
				JSONObject c = new JSONObject(true);
				c.put("id", s.getIntValue("id"));
				c.put("pid", s.getIntValue("pid"));
				c.put("name", State.nz(s.getString("name")));
				list.add(c);
			}
		}
		return Reply.data(list);
	}

	/** The last position the user reported ("latitude,longitude", "," before any), or null for no such user. */
	public static String position(long uid) {
		State s = current;
		if (s == null) {
			return null;
		}
		synchronized (s) {
			User u = s.user(uid);
			return u == null ? null : u.latitude + "," + u.longitude;
		}
	}
}
