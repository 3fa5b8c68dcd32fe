/*
 * Stand-in for the app's backend: house infos (getHouseList, getHouse, updateHouse), measured houses
 * (getProgressHouseList, getProgressHouse, addProgressHouse, updateProgressHouse, delProgressHouse) and
 * works (getWorksList, getWorks, saveWorks, deleteWorks). Image values come as Qiniu keys or kept
 * http:// URLs and are stored as absolute URLs (State.fileUrl).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HouseArea implements Area {

	/** A measured house (量房) of a designer; images keep their room type (1-10). */
	static final class MeasureHouse {
		String id;
		long uid;
		String unit = "";
		String floor = "";
		String address = "";
		String content = "";
		long createTime;
		final List<String> images = new ArrayList<>();
		final List<Integer> types = new ArrayList<>();
	}

	/** A work (作品) of a designer. */
	static final class Works {
		int workId;
		long uid;
		String title = "";
		String content = "";
		final List<String> images = new ArrayList<>();
		long createTime;
	}

	private State state;
	private final Map<String, MeasureHouse> measureHouses = new LinkedHashMap<>();
	private final Map<Integer, Works> works = new LinkedHashMap<>();
	private int nextMeasureHouseId = 1;
	private int nextWorkId = 1;

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.method("getHouseList", this::getHouseList);
		routes.method("getHouse", this::getHouse);
		routes.method("updateHouse", this::updateHouse);
		routes.method("getProgressHouseList", this::getProgressHouseList);
		routes.method("getProgressHouse", this::getProgressHouse);
		routes.method("addProgressHouse", req -> saveProgressHouse(req, false));
		routes.method("updateProgressHouse", req -> saveProgressHouse(req, true));
		routes.method("delProgressHouse", this::delProgressHouse);
		routes.method("getWorksList", this::getWorksList);
		routes.method("getWorks", this::getWorks);
		routes.method("saveWorks", this::saveWorks);
		routes.method("deleteWorks", this::deleteWorks);
	}

	// ------------------------------------------------------------------ house infos

	/** uid → dataList: the user's own house and the houses granted to them. */
	private JSONObject getHouseList(Request req) {
		long uid = req.longParam("uid", 0);
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		JSONArray list = new JSONArray();
		for (House h : state.housesVisibleTo(uid)) {
			list.add(h.toJson(state, h.uid == uid ? 0 : state.grantTime("house", h.uid, uid)));
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** houseId → house: an array of that one house. */
	private JSONObject getHouse(Request req) {
		House h = state.houses.get(req.intParam("houseId", 0));
		if (h == null) {
			return Reply.fail("户型资料不存在");
		}
		JSONObject o = Reply.ok("成功");
		o.put("house", houseArray(h));
		return o;
	}

	/** houseId plus the form; images (comma-joined keys or URLs) replace the plan pictures. */
	private JSONObject updateHouse(Request req) {
		House h = state.houses.get(req.intParam("houseId", 0));
		if (h == null) {
			return Reply.fail("户型资料不存在");
		}
		for (String name : new String[] {"area", "unit", "square", "budget", "type"}) {
			if (State.blank(req.param(name))) {
				return Reply.fail("户型资料不完整");
			}
		}
		h.area = req.param("area").trim();
		h.unit = req.param("unit").trim();
		h.square = req.param("square").trim();
		h.budget = req.param("budget").trim();
		h.type = req.param("type").trim();
		h.members = State.nz(req.param("members")).trim();
		h.style = State.nz(req.param("style")).trim();
		h.styleSmall = State.nz(req.param("styleSmall")).trim();
		h.images.clear();
		h.images.addAll(urls(req.param("images")));
		h.edited = true;
		JSONObject o = Reply.ok("提交成功");
		o.put("house", houseArray(h));
		return o;
	}

	private JSONArray houseArray(House h) {
		JSONArray a = new JSONArray();
		a.add(h.toJson(state, 0));
		return a;
	}

	// ------------------------------------------------------------------ measured houses

	/** uid → dataList: that user's measured houses, newest first. */
	private JSONObject getProgressHouseList(Request req) {
		long uid = req.longParam("uid", 0);
		JSONArray list = new JSONArray();
		List<MeasureHouse> all = new ArrayList<>(measureHouses.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).uid == uid) {
				list.add(toJson(all.get(i)));
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	private JSONObject getProgressHouse(Request req) {
		MeasureHouse m = measureHouses.get(State.nz(req.param("progressHouseId")).trim());
		if (m == null) {
			return Reply.fail("量房不存在");
		}
		JSONObject o = Reply.ok("成功");
		o.put("data", toJson(m));
		return o;
	}

	/**
	 * uid, unit, floor?, address, content and images[i]/imgType[i] (keys or kept URLs); an update
	 * (progressHouseId) replaces the form and the whole image set.
	 */
	private JSONObject saveProgressHouse(Request req, boolean update) {
		MeasureHouse m;
		if (update) {
			m = measureHouses.get(State.nz(req.param("progressHouseId")).trim());
			if (m == null) {
				return Reply.fail("量房不存在");
			}
		} else {
			m = new MeasureHouse();
			m.uid = req.longParam("uid", 0);
			if (state.user(m.uid) == null) {
				return Reply.fail("用户不存在");
			}
		}
		if (State.blank(req.param("unit"))) {
			return Reply.fail("小区名称是必填项");
		}
		List<String> images = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		for (int i = 0; req.has("images[" + i + "]"); i++) {
			int type = req.intParam("imgType[" + i + "]", 0);
			if (type < 1 || type > 10) {
				return Reply.fail("图片类型错误");
			}
			images.add(State.fileUrl(req.param("images[" + i + "]")));
			types.add(type);
		}
		m.unit = req.param("unit").trim();
		m.floor = State.nz(req.param("floor")).trim();
		m.address = State.nz(req.param("address")).trim();
		m.content = State.nz(req.param("content")).trim();
		m.images.clear();
		m.images.addAll(images);
		m.types.clear();
		m.types.addAll(types);
		if (update) {
			return Reply.ok("修改成功");
		}
		m.id = String.valueOf(nextMeasureHouseId++);
		m.createTime = State.now();
		measureHouses.put(m.id, m);
		JSONObject o = Reply.ok("上传成功");
		o.put("data", toJson(m));
		return o;
	}

	private JSONObject delProgressHouse(Request req) {
		if (measureHouses.remove(State.nz(req.param("progressHouseId")).trim()) == null) {
			return Reply.fail("量房不存在");
		}
		return Reply.ok("删除成功");
	}

	private JSONObject toJson(MeasureHouse m) {
		User owner = state.user(m.uid);
		JSONArray images = new JSONArray();
		for (int i = 0; i < m.images.size(); i++) {
			JSONObject img = new JSONObject(true);
			img.put("image", m.images.get(i));
			img.put("type", m.types.get(i));
			images.add(img);
		}
		JSONObject o = new JSONObject(true);
		o.put("progressHouseId", m.id);
		o.put("uid", m.uid);
		o.put("nickname", owner == null ? "" : owner.nickname);
		o.put("avatar", owner == null ? "" : owner.avatar);
		o.put("userType", String.valueOf(owner == null ? 0 : owner.type));
		o.put("unit", m.unit);
		o.put("floor", m.floor);
		o.put("address", m.address);
		o.put("content", m.content);
		o.put("createTime", String.valueOf(m.createTime));
		o.put("image", String.join(",", m.images));
		o.put("images", images.toJSONString());
		return o;
	}

	// ------------------------------------------------------------------ works

	/** designerUid → dataList, newest first; with Page, 10 a page (0-based). */
	private JSONObject getWorksList(Request req) {
		long uid = req.longParam("designerUid", 0);
		List<Works> mine = new ArrayList<>();
		List<Works> all = new ArrayList<>(works.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).uid == uid) {
				mine.add(all.get(i));
			}
		}
		if (req.has("Page")) {
			int size = req.intParam("PageNum", 10);
			int from = Math.max(0, req.intParam("Page", 0)) * size;
			mine = mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()));
		}
		JSONArray list = new JSONArray();
		for (Works w : mine) {
			list.add(toJson(w));
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	private JSONObject getWorks(Request req) {
		Works w = works.get(req.intParam("workId", 0));
		if (w == null) {
			return Reply.fail("作品不存在");
		}
		JSONObject o = Reply.ok("成功");
		o.put("works", toJson(w));
		return o;
	}

	/** uid, title, images (comma-joined keys), content? → works. */
	private JSONObject saveWorks(Request req) {
		long uid = req.longParam("uid", 0);
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		if (State.blank(req.param("title"))) {
			return Reply.fail("请输入标题");
		}
		Works w = new Works();
		w.workId = nextWorkId++;
		w.uid = uid;
		w.title = req.param("title").trim();
		w.content = State.nz(req.param("content")).trim();
		w.images.addAll(urls(req.param("images")));
		w.createTime = State.now();
		works.put(w.workId, w);
		JSONObject o = Reply.ok("发布成功");
		o.put("works", toJson(w));
		return o;
	}

	private JSONObject deleteWorks(Request req) {
		if (works.remove(req.intParam("workId", 0)) == null) {
			return Reply.fail("作品不存在");
		}
		return Reply.ok("删除成功");
	}

	private JSONObject toJson(Works w) {
		User author = state.user(w.uid);
		JSONObject o = new JSONObject(true);
		o.put("workId", w.workId);
		o.put("uid", w.uid);
		o.put("title", w.title);
		o.put("content", w.content);
		o.put("image", String.join(",", w.images));
		o.put("createTime", w.createTime);
		o.put("nickname", author == null ? "" : author.nickname);
		o.put("type", author == null ? 0 : author.type);
		o.put("avatar", author == null ? "" : author.avatar);
		return o;
	}

	/** Comma-joined keys or URLs as absolute URLs. */
	private static List<String> urls(String csv) {
		List<String> list = new ArrayList<>();
		for (String s : State.nz(csv).split(",")) {
			if (!State.blank(s)) {
				list.add(State.fileUrl(s));
			}
		}
		return list;
	}
}
