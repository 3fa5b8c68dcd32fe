/*
 * Stand-in for the app's backend: the Mine tab's endpoints not served elsewhere. saveSuggest and
 * getSuggestList (a user's feedback, newest first), cancelCollectDynamic (drops a favourite post kept in
 * State.collects by FriendCircleArea's collectDynamic), and the app's download page that Settings shares
 * (www.shop.example/appyemian/anzuoxiazai.html), linking the newest Android version of the seed.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class MineArea implements Area {

	private static final class Suggest {
		int id;
		long uid;
		String content;
		String contact;
		long createTime;
	}

	private State state;
	private final List<Suggest> suggests = new ArrayList<>();

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.method("saveSuggest", this::saveSuggest);
		routes.method("getSuggestList", this::getSuggestList);
		routes.method("cancelCollectDynamic", this::cancelCollectDynamic);
		routes.path(new String[] { "www.shop.example" }, "GET", "/appyemian/anzuoxiazai.html", (req, rest) -> downloadPage());
	}

	/** uid, content, contact → suggestId. */
	private JSONObject saveSuggest(Request req) {
		User u = state.user(req.longParam("uid", 0));
		if (u == null) {
			return Reply.fail("用户不存在");
		}
		if (State.blank(req.param("content"))) {
			return Reply.fail("请填写意见");
		}
		Suggest s = new Suggest();
		s.id = suggests.size() + 1;
		s.uid = u.uid;
		s.content = req.param("content").trim();
		s.contact = State.nz(req.param("contact")).trim();
		s.createTime = State.now();
		suggests.add(s);
		JSONObject o = Reply.ok("提交成功");
		o.put("suggestId", s.id);
		return o;
	}

	/** uid → dataList, the user's feedback, newest first. */
	private JSONObject getSuggestList(Request req) {
		long uid = req.longParam("uid", 0);
		JSONArray list = new JSONArray();
		for (int i = suggests.size() - 1; i >= 0; i--) {
			Suggest s = suggests.get(i);
			if (s.uid == uid) {
				JSONObject j = new JSONObject(true);
				j.put("id", s.id);
				j.put("uid", s.uid);
				j.put("content", s.content);
				j.put("contact", s.contact);
				j.put("createTime", s.createTime);
				list.add(j);
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** uid, dynamicId → the favourite is dropped. */
	private JSONObject cancelCollectDynamic(Request req) {
		long uid = req.longParam("uid", 0);
		long dynamicId = req.longParam("dynamicId", 0);
		if (!state.collects.removeIf(c -> c.uid == uid && c.dynamicId == dynamicId)) {
			return Reply.fail("没有收藏该动态");
		}
		return Reply.ok("取消收藏成功");
	}

	/** The newest Android version's download link. */
	private Reply downloadPage() {
		JSONArray versions = state.seed.getJSONArray("versions");
		JSONObject newest = null;
		for (int i = 0; versions != null && i < versions.size(); i++) {
			JSONObject v = versions.getJSONObject(i);
			if ("2".equals(v.getString("type")) && (newest == null || v.getIntValue("num") > newest.getIntValue("num"))) {
				newest = v;
			}
		}
		if (newest == null) {
			return Reply.html(404, "<html><body>暂无安卓版本</body></html>");
		}
		return Reply.html(200, "<html><head><meta charset=\"utf-8\"><title>好家装</title></head><body><h2>好家装 "
				+ newest.getString("name") + "</h2><p>" + State.nz(newest.getString("comment")) + "</p><a href=\""
				+ newest.getString("appurl") + "\">安卓版下载</a></body></html>");
	}
}
