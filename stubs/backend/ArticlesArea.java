/*
 * Stand-in for the app's backend: the academy articles (academy/list, show, fav, cancelfav, myfav, the
 * search on api.decoration.example and each article's share page), the picture gallery (pictures,
 * pictures/list, show, fav, cancelfav, myfav) and the two appadmin pages (coupons, user centre) opened
 * with the user's session token. Articles and gallery groups are read-only seed data ("articles",
 * "gallerySections", "galleryGroups"; categories are HomeArea's "articleCategories"); favourites are
 * kept per user and listed by the myfav calls. Pictures are generated placeholder PNGs on cdn.example.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ArticlesArea implements Area {

	static final int ARTICLE_PAGE = 5;
	static final int GALLERY_PAGE = 4;
	private static final String[] SECTION_HOSTS = { "api.decor.example", "api.decorapp.example" };

	private State state;
	private final Map<Integer, JSONObject> articles = new LinkedHashMap<>();
	/** gallery section index → its "type" code, and group id → group. */
	private final JSONArray sections = new JSONArray();
	private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
	/** "uid:id" favourites. */
	private final Set<String> articleFavs = new LinkedHashSet<>();
	private final Set<String> pictureFavs = new LinkedHashSet<>();

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		loadSeed();
		routes.path("GET", "/academy/list", (req, rest) -> articleList(req, rest));
		routes.path("GET", "/academy/show", (req, rest) -> articleShow(rest));
		routes.path("GET", "/academy/fav", (req, rest) -> fav(req, articleFavs, articles.containsKey(req.intParam("id", -1))));
		routes.path("POST", "/academy/cancelfav", (req, rest) -> cancelFav(req, articleFavs));
		routes.path("GET", "/academy/myfav", (req, rest) -> articleMyFav(rest));
		routes.path("GET", "/academy/page", (req, rest) -> articlePage(rest));
		routes.path(new String[] { "api.decoration.example" }, "GET", "/search", (req, rest) -> search(req));
		routes.path(SECTION_HOSTS, "GET", "/pictures", (req, rest) -> rest.isEmpty() ? sections() : null);
		routes.path("GET", "/pictures/list", (req, rest) -> pictureList(req));
		routes.path("GET", "/pictures/show", (req, rest) -> pictureShow(rest));
		routes.path("POST", "/pictures/fav", (req, rest) -> fav(req, pictureFavs, groups.containsKey(req.intParam("id", -1))));
		routes.path("POST", "/pictures/cancelfav", (req, rest) -> cancelFav(req, pictureFavs));
		routes.path("GET", "/pictures/myfav", (req, rest) -> pictureMyFav(rest));
		routes.path("GET", "/pictures/page", (req, rest) -> picturePage(rest));
		routes.path(new String[] { "appadmin.example" }, "GET", "/Mobile/Coupon/index.html", (req, rest) -> couponPage(req));
		routes.path(new String[] { "appadmin.example" }, "GET", "/Mobile/User/index.html", (req, rest) -> userPage(req));
	}

	private void loadSeed() {
		JSONArray a = state.seed.getJSONArray("articles");
		for (int i = 0; a != null && i < a.size(); i++) {
			JSONObject s = a.getJSONObject(i);
			int id = s.getIntValue("id");
			String title = s.getString("title");
			String desc = State.nz(s.getString("desc"));
			JSONObject o = new JSONObject(true);
			o.put("id", id);
			o.put("categoryId", s.getIntValue("cat"));
			o.put("title", title);
			o.put("description", desc.isEmpty() ? title : desc);
			o.put("content", "<h2>" + title + "</h2><p>" + (desc.isEmpty() ? title : desc) + "</p>");
			o.put("thumb", PlaceholderPng.store(state, "seed/article/" + id + ".png"));
			o.put("share_url", "http://api.example/academy/page/" + id);
			articles.put(id, o);
		}
		JSONArray secs = state.seed.getJSONArray("gallerySections");
		for (int i = 0; secs != null && i < secs.size(); i++) {
			sections.add(secs.getJSONObject(i));
		}
		JSONArray g = state.seed.getJSONArray("galleryGroups");
		for (int i = 0; g != null && i < g.size(); i++) {
			JSONObject s = g.getJSONObject(i);
			int id = s.getIntValue("id");
			JSONArray urls = new JSONArray();
			for (int n = 1; n <= s.getIntValue("images"); n++) {
				urls.add(PlaceholderPng.store(state, "seed/gallery/" + id + "-" + n + ".png"));
			}
			JSONObject o = new JSONObject(true);
			o.put("group_id", id);
			o.put("typeid", s.getIntValue("typeid"));
			o.put("title", s.getString("title"));
			o.put("cover_img", urls.isEmpty() ? "" : urls.getString(0));
			o.put("share_url", "http://api.gallery.example/pictures/page/" + id);
			o.put("picture_data", urls.toJSONString());
			o.put("tag_name", s.getJSONArray("tags").toJSONString());
			o.put("nickname", s.getString("nickname"));
			o.put("avatar", PlaceholderPng.store(state, "seed/avatar/" + s.getString("nickname").hashCode() + ".png"));
			o.put("created_at", s.getString("date"));
			groups.put(id, o);
		}
	}

	private static int tailId(String rest) {
		try {
			return Integer.parseInt(rest.startsWith("/") ? rest.substring(1) : rest);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static JSONObject pick(JSONObject o, String... keys) {
		JSONObject r = new JSONObject(true);
		for (String k : keys) {
			r.put(k, o.get(k));
		}
		return r;
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	// ------------------------------------------------------------------ articles

	/** /academy/list/{categoryId}?page=n (1-based) → that page of the category's articles. */
	private Reply articleList(Request req, String rest) {
		int cat = tailId(rest);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject a : articles.values()) {
			if (a.getIntValue("categoryId") == cat) {
				all.add(pick(a, "id", "title", "description", "thumb"));
			}
		}
		return Reply.data(page(all, req.intParam("page", 1), ARTICLE_PAGE));
	}

	private Reply articleShow(String rest) {
		JSONObject a = articles.get(tailId(rest));
		return a == null ? Reply.error(404, 404, "文章不存在") : Reply.data(a);
	}

	/** keyword (URL-encoded) → the articles whose title or description holds it. */
	private Reply search(Request req) {
		String key = State.nz(req.param("keyword")).trim().toLowerCase(Locale.ROOT);
		if (key.isEmpty()) {
			return Reply.error(200, 1, "请输入关键字");
		}
		JSONArray list = new JSONArray();
		for (JSONObject a : articles.values()) {
			if (a.getString("title").toLowerCase(Locale.ROOT).contains(key)
					|| a.getString("description").toLowerCase(Locale.ROOT).contains(key)) {
				list.add(pick(a, "id", "title", "description", "thumb"));
			}
		}
		return Reply.data(list);
	}

	private Reply articleMyFav(String rest) {
		long uid = tailId(rest);
		JSONArray list = new JSONArray();
		for (String f : articleFavs) {
			if (f.startsWith(uid + ":")) {
				list.add(pick(articles.get(Integer.parseInt(f.substring(f.indexOf(':') + 1))), "id", "title", "description", "thumb"));
			}
		}
		return Reply.data(list);
	}

	private Reply articlePage(String rest) {
		JSONObject a = articles.get(tailId(rest));
		return a == null ? Reply.html(404, "<html><body>文章不存在</body></html>")
				: Reply.html(200, "<html><head><title>" + a.getString("title") + "</title></head><body>"
						+ a.getString("content") + "</body></html>");
	}

	// ------------------------------------------------------------------ favourites (articles and picture sets)

	/** id, uid → favourite kept (again is fine); an unknown user or item fails. */
	private Reply fav(Request req, Set<String> favs, boolean known) {
		if (state.user(req.longParam("uid", 0)) == null || !known) {
			return Reply.error(200, 1, "收藏失败");
		}
		favs.add(req.longParam("uid", 0) + ":" + req.intParam("id", -1));
		return Reply.data(null);
	}

	private Reply cancelFav(Request req, Set<String> favs) {
		if (!favs.remove(req.longParam("uid", 0) + ":" + req.intParam("id", -1))) {
			return Reply.error(200, 1, "没有收藏");
		}
		return Reply.data(null);
	}

	// ------------------------------------------------------------------ gallery

	/** The sections: name, typelist [{typeid,typename}] and list (first 4 groups of its types), as JSON strings. */
	private Reply sections() {
		JSONArray list = new JSONArray();
		for (int i = 0; i < sections.size(); i++) {
			JSONObject s = sections.getJSONObject(i);
			JSONArray types = new JSONArray();
			Set<Integer> ids = new LinkedHashSet<>();
			JSONArray seeded = s.getJSONArray("types");
			for (int t = 0; t < seeded.size(); t++) {
				JSONArray pair = seeded.getJSONArray(t);
				JSONObject type = new JSONObject(true);
				type.put("typeid", pair.getIntValue(0));
				type.put("typename", pair.getString(1));
				types.add(type);
				ids.add(pair.getIntValue(0));
			}
			JSONArray pics = new JSONArray();
			for (JSONObject g : groups.values()) {
				if (ids.contains(g.getIntValue("typeid")) && pics.size() < 4) {
					pics.add(pick(g, "group_id", "title", "cover_img"));
				}
			}
			JSONObject p = new JSONObject(true);
			p.put("name", s.getString("name"));
			p.put("typelist", types.toJSONString());
			p.put("list", pics.toJSONString());
			list.add(p);
		}
		return Reply.data(list);
	}

	/** The section type code ("type" of its section) of a type id, or -1. */
	private int sectionType(int typeid) {
		for (int i = 0; i < sections.size(); i++) {
			JSONArray types = sections.getJSONObject(i).getJSONArray("types");
			for (int t = 0; t < types.size(); t++) {
				if (types.getJSONArray(t).getIntValue(0) == typeid) {
					return sections.getJSONObject(i).getIntValue("type");
				}
			}
		}
		return -1;
	}

	/** categoryid (type id), type (section code, or "null": any), page (1-based) → data.rows. */
	private Reply pictureList(Request req) {
		int typeid = req.intParam("categoryid", -1);
		int type = req.intParam("type", Integer.MIN_VALUE);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject g : groups.values()) {
			if (g.getIntValue("typeid") == typeid && (type == Integer.MIN_VALUE || sectionType(typeid) == type)) {
				all.add(pick(g, "group_id", "title", "cover_img"));
			}
		}
		JSONObject data = new JSONObject(true);
		data.put("rows", page(all, req.intParam("page", 1), GALLERY_PAGE));
		return Reply.data(data);
	}

	private Reply pictureShow(String rest) {
		JSONObject g = groups.get(tailId(rest));
		return g == null ? Reply.error(404, 404, "图集不存在") : Reply.data(g);
	}

	private Reply pictureMyFav(String rest) {
		long uid = tailId(rest);
		JSONArray rows = new JSONArray();
		for (String f : pictureFavs) {
			if (f.startsWith(uid + ":")) {
				rows.add(pick(groups.get(Integer.parseInt(f.substring(f.indexOf(':') + 1))), "group_id", "title", "cover_img"));
			}
		}
		JSONObject data = new JSONObject(true);
		data.put("rows", rows);
		return Reply.data(data);
	}

	private Reply picturePage(String rest) {
		JSONObject g = groups.get(tailId(rest));
		if (g == null) {
			return Reply.html(404, "<html><body>图集不存在</body></html>");
		}
		StringBuilder b = new StringBuilder("<html><body><h2>" + g.getString("title") + "</h2>");
		for (Object url : JSONArray.parseArray(g.getString("picture_data"))) {
			b.append("<img src=\"").append(url).append("\"/>");
		}
		return Reply.html(200, b.append("</body></html>").toString());
	}

	// ------------------------------------------------------------------ appadmin pages

	private User byToken(Request req) {
		String t = req.param("t");
		if (State.blank(t)) {
			return null;
		}
		for (User u : state.users.values()) {
			if (t.equals(u.token)) {
				return u;
			}
		}
		return null;
	}

	private static Reply loginFirst() {
		return Reply.html(401, "<html><body><p>请先登录</p></body></html>");
	}

	/** t = session token → the user's coupons: the material coupons (nearby services of type 2). */
	private Reply couponPage(Request req) {
		User u = byToken(req);
		if (u == null) {
			return loginFirst();
		}
		StringBuilder b = new StringBuilder("<html><head><title>我的优惠券</title></head><body><h2>"
				+ u.nickname + "的优惠券</h2><ul>");
		JSONArray services = state.seed.getJSONArray("nearbyServices");
		for (int i = 0; services != null && i < services.size(); i++) {
			if (services.getJSONObject(i).getIntValue("type") == 2) {
				b.append("<li>").append(services.getJSONObject(i).getString("title")).append("</li>");
			}
		}
		return Reply.html(200, b.append("</ul></body></html>").toString());
	}

	private Reply userPage(Request req) {
		User u = byToken(req);
		if (u == null) {
			return loginFirst();
		}
		int favs = 0;
		for (String f : articleFavs) {
			favs += f.startsWith(u.uid + ":") ? 1 : 0;
		}
		for (String f : pictureFavs) {
			favs += f.startsWith(u.uid + ":") ? 1 : 0;
		}
		return Reply.html(200, "<html><head><title>个人中心</title></head><body><h2>" + u.nickname
				+ "</h2><p>手机: " + u.mobile + "</p><p>收藏: " + favs + "</p></body></html>");
	}
}
