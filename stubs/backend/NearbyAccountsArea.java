/*
 * Stand-in for the app's backend: people and services nearby and the decoration accounts. getNearUserList
 * (users with a reported position, nearest first within NEAR_KM, by type), getArticles (the nearby services,
 * coupons and supplies of a city, paged), the self-media / 装修号 accounts (getSubscribeList from the follows
 * FriendsArea's "fans" keeps, findDinYueHaoList, getNewsList day by day, getNews as an HTML page) and the
 * companies (findCompanyList, getCompanyList). Seeded accounts ("nearbyUsers", "mediaAccounts" with their
 * news) are made as users at start; "nearbyServices" point at those accounts' news.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class NearbyAccountsArea implements Area {

	static final double NEAR_KM = 50;
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	private State state;
	/** news id → {id, uid, title, image, createTime}, newest first per account as seeded. */
	private final Map<Integer, JSONObject> news = new LinkedHashMap<>();
	private final List<JSONObject> services = new ArrayList<>();

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		loadSeed();
		routes.method("getNearUserList", this::getNearUserList);
		routes.method("getArticles", this::getArticles);
		routes.method("getSubscribeList", this::getSubscribeList);
		routes.method("findDinYueHaoList", req -> findAccounts(req, 1000, 902));
		routes.method("findCompanyList", req -> findAccounts(req, 7, 7));
		routes.method("getCompanyList", this::getCompanyList);
		routes.method("getNewsList", this::getNewsList);
		routes.pageMethod("getNews", (req, rest) -> newsPage(req));
	}

	private void loadSeed() {
		JSONArray people = state.seed.getJSONArray("nearbyUsers");
		for (int i = 0; people != null && i < people.size(); i++) {
			JSONObject s = people.getJSONObject(i);
			User u = seedUser(s);
			u.latitude = s.getString("lat");
			u.longitude = s.getString("lng");
		}
		long today = LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		JSONArray accounts = state.seed.getJSONArray("mediaAccounts");
		for (int i = 0; accounts != null && i < accounts.size(); i++) {
			JSONObject s = accounts.getJSONObject(i);
			User u = seedUser(s);
			JSONArray items = s.getJSONArray("news");
			for (int n = 0; n < items.size(); n++) {
				JSONArray item = items.getJSONArray(n);
				JSONObject o = new JSONObject(true);
				o.put("id", item.getIntValue(0));
				o.put("uid", u.uid);
				o.put("title", item.getString(1));
				o.put("image", PlaceholderPng.store(state, "seed/news/" + item.getIntValue(0) + ".png"));
				o.put("createTime", today - item.getIntValue(2) * 86400L + 9 * 3600 - n * 60);
				news.put(item.getIntValue(0), o);
			}
		}
		JSONArray seeded = state.seed.getJSONArray("nearbyServices");
		for (int i = 0; seeded != null && i < seeded.size(); i++) {
			services.add(seeded.getJSONObject(i));
		}
	}

	private User seedUser(JSONObject s) {
		User u = state.createUser(null, null, s.getString("nickname"));
		u.type = s.getIntValue("type");
		u.signNote = State.nz(s.getString("signNote"));
		u.appArea = "湖北省 襄阳市";
		u.avatar = PlaceholderPng.store(state, "seed/avatar/" + u.uid + ".png");
		return u;
	}

	private static JSONObject row(User u) {
		JSONObject o = new JSONObject(true);
		o.put("uid", u.uid);
		o.put("nickname", u.nickname);
		o.put("avatar", u.avatar);
		o.put("signNote", u.signNote);
		o.put("type", u.type);
		return o;
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * uid, latitude, longitude ("" when unknown), Page (0-based), PageNum, userType (absent: any) → the
	 * other users with a position; with a position given, those within NEAR_KM, nearest first.
	 */
	private JSONObject getNearUserList(Request req) {
		long me = req.longParam("uid", 0);
		double lat = number(req.param("latitude", ""));
		double lng = number(req.param("longitude", ""));
		boolean here = !Double.isNaN(lat) && !Double.isNaN(lng);
		Integer type = req.has("userType") ? req.intParam("userType", -1) : null;
		List<User> found = new ArrayList<>();
		Map<User, Double> dist = new LinkedHashMap<>();
		for (User u : state.users.values()) {
			double ulat = number(u.latitude);
			double ulng = number(u.longitude);
			if (u.uid == me || Double.isNaN(ulat) || Double.isNaN(ulng) || (type != null && u.type != type)) {
				continue;
			}
			double d = here ? km(lat, lng, ulat, ulng) : 0;
			if (d <= NEAR_KM) {
				found.add(u);
				dist.put(u, d);
			}
		}
		found.sort(Comparator.comparingDouble(dist::get));
		JSONArray list = new JSONArray();
		for (User u : pageOf(found, req.intParam("Page", 0), req.intParam("PageNum", 10))) {
			list.add(row(u));
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	private static <T> List<T> pageOf(List<T> all, int page, int size) {
		int from = Math.max(0, page) * Math.max(1, size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	/** type (3 service, 2 coupon, 1 supplies), city, Page (0-based), PageNum → NearbyService rows (strings). */
	private JSONObject getArticles(Request req) {
		String type = State.nz(req.param("type")).trim();
		String city = State.nz(req.param("city")).trim();
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject s : services) {
			JSONObject n = news.get(s.getIntValue("news"));
			if (!type.equals(s.getString("type")) || !city.equals(s.getString("city")) || n == null) {
				continue;
			}
			User u = state.user(n.getLongValue("uid"));
			JSONObject o = new JSONObject(true);
			o.put("news_id", n.getString("id"));
			o.put("type", type);
			o.put("title", s.getString("title"));
			o.put("image", n.getString("image"));
			o.put("uid", String.valueOf(u.uid));
			o.put("nickname", u.nickname);
			o.put("avatar", u.avatar);
			o.put("create_time", n.getString("createTime"));
			o.put("read_num", s.getString("reads"));
			o.put("praise_num", "0");
			o.put("url", "http://appserver.example/?method=getNews&newsId=" + n.getIntValue("id"));
			found.add(o);
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", pageOf(found, req.intParam("Page", 0), req.intParam("PageNum", 15)));
		return o;
	}

	private String latestTitle(long uid) {
		JSONObject latest = null;
		for (JSONObject n : news.values()) {
			if (n.getLongValue("uid") == uid && (latest == null || n.getLongValue("createTime") > latest.getLongValue("createTime"))) {
				latest = n;
			}
		}
		return latest == null ? "" : latest.getString("title");
	}

	/** uid → the accounts uid follows: PublicNumber {uid, nickname, avatar, title = latest article}. */
	private JSONObject getSubscribeList(Request req) {
		long me = req.longParam("uid", 0);
		JSONArray list = new JSONArray();
		for (User u : state.users.values()) {
			if (state.follows(me, u.uid)) {
				JSONObject o = row(u);
				o.put("title", latestTitle(u.uid));
				list.add(o);
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** keyWord → the accounts of the two types whose nickname holds it. */
	private JSONObject findAccounts(Request req, int type1, int type2) {
		String key = State.nz(req.param("keyWord")).trim();
		if (key.isEmpty()) {
			return Reply.fail("请输入关键字");
		}
		JSONArray list = new JSONArray();
		for (User u : state.users.values()) {
			if ((u.type == type1 || u.type == type2) && u.nickname.contains(key)) {
				list.add(row(u));
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** uid → friendList: the companies among the friends; companyList: the companies followed. */
	private JSONObject getCompanyList(Request req) {
		long me = req.longParam("uid", 0);
		JSONArray friends = new JSONArray();
		for (User u : state.friendsOf(me)) {
			if (u.type == 7) {
				friends.add(row(u));
			}
		}
		JSONArray followed = new JSONArray();
		for (User u : state.users.values()) {
			if (u.type == 7 && state.follows(me, u.uid)) {
				followed.add(row(u));
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("friendList", friends);
		o.put("companyList", followed);
		return o;
	}

	/**
	 * dingYueUid, days, strDate (yyyyMMdd) → the latest `days` days with news on or before strDate,
	 * newest first; each {date, list: JSON string of that day's news, newest first}.
	 */
	private JSONObject getNewsList(Request req) {
		long uid = req.longParam("dingYueUid", 0);
		String until = State.nz(req.param("strDate")).trim();
		int days = req.intParam("days", 5);
		TreeMap<String, JSONArray> byDay = new TreeMap<>(Comparator.reverseOrder());
		for (JSONObject n : news.values()) {
			String day = Instant.ofEpochSecond(n.getLongValue("createTime")).atZone(ZoneId.systemDefault()).format(DAY);
			if (n.getLongValue("uid") == uid && (until.isEmpty() || day.compareTo(until) <= 0)) {
				JSONObject item = new JSONObject(true);
				item.put("id", n.getIntValue("id"));
				item.put("title", n.getString("title"));
				item.put("image", n.getString("image"));
				item.put("createTime", n.getLongValue("createTime"));
				byDay.computeIfAbsent(day, d -> new JSONArray()).add(item);
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> e : byDay.entrySet()) {
			if (list.size() == days) {
				break;
			}
			e.getValue().sort(Comparator.comparingLong(x -> -((JSONObject) x).getLongValue("createTime")));
			JSONObject day = new JSONObject(true);
			day.put("date", e.getKey());
			day.put("list", e.getValue().toJSONString());
			list.add(day);
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** newsId → the article as an HTML page. */
	private Reply newsPage(Request req) {
		JSONObject n = news.get(req.intParam("newsId", -1));
		if (n == null) {
			return Reply.html(404, "<html><body><p>文章不存在</p></body></html>");
		}
		User u = state.user(n.getLongValue("uid"));
		return Reply.html(200, "<html><head><title>" + n.getString("title") + "</title></head><body><h2>"
				+ n.getString("title") + "</h2><p>" + u.nickname + "</p><img src=\"" + n.getString("image")
				+ "\"/></body></html>");
	}
}
