/*
 * Stand-in for the app's backend: the site progress (工地管理) endpoints: progressList, updateProgress
 * (cover photo), progressCodeList (the stage tree of one tab, from the seed's "progressStages"),
 * progressDetailList, saveProgressDetail, deleteProgressDetail, and getQiToken (the Qiniu upload token
 * the progress, house and works uploads use). Child codes are <tab code><row 2d><child 2d>, 1-based;
 * a child's detailCount is the number of records saved under it for that site.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProgressArea implements Area {

	/** One record of a step (the app's DecorateProgressDetailsItem). */
	static final class Detail {
		long detailId;
		String progressId;
		String code;
		long uid;
		String content = "";
		String size = "";
		String price = "";
		String comment = "";
		String phone = "";
		String address = "";
		long startTime;
		long endTime;
		long createTime;
		/** [{"image": URL, "type": n}] in the order sent. */
		final JSONArray images = new JSONArray();

		JSONObject toJson(State state) {
			User u = state.user(uid);
			JSONObject o = new JSONObject(true);
			o.put("detailId", detailId);
			o.put("uid", uid);
			o.put("nickname", u == null ? "" : u.nickname);
			o.put("avatar", u == null ? "" : u.avatar);
			o.put("userType", u == null ? 0 : u.type);
			o.put("images", images.toJSONString());
			o.put("create_time", createTime);
			o.put("startTime", startTime);
			o.put("endTime", endTime);
			o.put("size", size);
			o.put("price", price);
			o.put("comment", comment);
			o.put("content", content);
			o.put("phone", phone);
			o.put("address", address);
			return o;
		}
	}

	private State state;
	private final Map<Long, Detail> details = new LinkedHashMap<>();
	private long nextDetailId = 1;

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.method("getQiToken", this::getQiToken);
		routes.method("progressList", this::progressList);
		routes.method("updateProgress", this::updateProgress);
		routes.method("progressCodeList", this::progressCodeList);
		routes.method("progressDetailList", this::progressDetailList);
		routes.method("saveProgressDetail", this::saveProgressDetail);
		routes.method("deleteProgressDetail", this::deleteProgressDetail);
	}

	/** An upload token for the bucket, valid for an hour (the app refreshes it after 40 minutes). */
	private JSONObject getQiToken(Request req) {
		JSONObject o = Reply.ok("成功");
		o.put("token", QiniuUpload.makeToken(3600));
		return o;
	}

	/** uid → the user's own site, then the sites whose owners granted the user (powerProgress) with the grant time. */
	private JSONObject progressList(Request req) {
		long uid = req.longParam("uid", 0);
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		JSONArray list = new JSONArray();
		for (Progress p : state.progresses.values()) {
			if (p.owerUid == uid) {
				list.add(p.toJson(state, 0));
			}
		}
		for (Progress p : state.progresses.values()) {
			long granted = p.owerUid == uid ? 0 : state.grantTime("progress", p.owerUid, uid);
			if (granted > 0) {
				list.add(p.toJson(state, granted));
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** progressId and the file part image[0] → the site's new cover photo. */
	private JSONObject updateProgress(Request req) {
		Progress p = state.progresses.get(State.nz(req.param("progressId")).trim());
		if (p == null) {
			return Reply.fail("工地不存在");
		}
		Request.Upload image = req.files().get("image[0]");
		if (image == null || image.data.length == 0) {
			return Reply.fail("请选择图片");
		}
		p.image = state.storeFile("progress/" + p.progressId + "/" + State.randomText(16) + ".jpg",
				image.contentType, image.data);
		JSONObject o = Reply.ok("修改成功");
		o.put("image", p.image);
		return o;
	}

	/** progressId, code (1-5) → the tab's rows in template order, each child with its record count. */
	private JSONObject progressCodeList(Request req) {
		Progress p = state.progresses.get(State.nz(req.param("progressId")).trim());
		JSONArray rows = stages().getJSONArray(State.nz(req.param("code")).trim());
		if (p == null || rows == null) {
			return Reply.fail(p == null ? "工地不存在" : "没有这个阶段");
		}
		String code = req.param("code").trim();
		JSONArray dataList = new JSONArray();
		for (int r = 0; r < rows.size(); r++) {
			JSONArray row = rows.getJSONArray(r);
			JSONArray children = new JSONArray();
			for (int c = 1; c < row.size(); c++) {
				String childCode = childCode(code, r + 1, c);
				JSONObject child = new JSONObject(true);
				child.put("ftitle", row.getString(c));
				child.put("code", childCode);
				child.put("detailCount", count(p.progressId, childCode));
				children.add(child);
			}
			JSONObject o = new JSONObject(true);
			o.put("ftitle", row.getString(0));
			o.put("code", code + String.format("%02d", r + 1));
			o.put("child", children.toJSONString());
			o.put("detailCount", 0);
			dataList.add(o);
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", dataList);
		return o;
	}

	/** progressId, code (a child code) → its records, newest first. */
	private JSONObject progressDetailList(Request req) {
		String progressId = State.nz(req.param("progressId")).trim();
		String code = State.nz(req.param("code")).trim();
		if (!state.progresses.containsKey(progressId)) {
			return Reply.fail("工地不存在");
		}
		List<Detail> found = new ArrayList<>();
		for (Detail d : details.values()) {
			if (d.progressId.equals(progressId) && d.code.equals(code)) {
				found.add(0, d);
			}
		}
		JSONArray list = new JSONArray();
		for (Detail d : found) {
			list.add(d.toJson(state));
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/**
	 * uid, progressId, code, content, images[i] (uploaded keys or URLs) with imgType[i], and the
	 * screens' extras (price, size, phone, address, comment, startTime, endTime) → the new record.
	 */
	private JSONObject saveProgressDetail(Request req) {
		long uid = req.longParam("uid", 0);
		Progress p = state.progresses.get(State.nz(req.param("progressId")).trim());
		String code = State.nz(req.param("code")).trim();
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		if (p == null) {
			return Reply.fail("工地不存在");
		}
		if (!isChildCode(code)) {
			return Reply.fail("没有这个阶段");
		}
		Detail d = new Detail();
		for (int i = 0; req.has("images[" + i + "]"); i++) {
			String key = req.param("images[" + i + "]").trim();
			if (!key.startsWith("http") && state.file(key) == null) {
				return Reply.fail("图片未上传: " + key);
			}
			JSONObject image = new JSONObject(true);
			image.put("image", State.fileUrl(key));
			image.put("type", req.intParam("imgType[" + i + "]", 0));
			d.images.add(image);
		}
		d.detailId = nextDetailId++;
		d.progressId = p.progressId;
		d.code = code;
		d.uid = uid;
		d.content = State.nz(req.param("content")).trim();
		d.size = State.nz(req.param("size")).trim();
		d.price = State.nz(req.param("price")).trim();
		d.comment = State.nz(req.param("comment")).trim();
		d.phone = State.nz(req.param("phone")).trim();
		d.address = State.nz(req.param("address")).trim();
		d.startTime = req.longParam("startTime", 0);
		d.endTime = req.longParam("endTime", 0);
		d.createTime = State.now();
		details.put(d.detailId, d);
		JSONObject o = Reply.ok("上传成功");
		o.put("detail", d.toJson(state));
		return o;
	}

	/** detailId → the record is gone. */
	private JSONObject deleteProgressDetail(Request req) {
		if (details.remove(req.longParam("detailId", 0)) == null) {
			return Reply.fail("记录不存在");
		}
		return Reply.ok("删除成功");
	}

	private JSONObject stages() {
		JSONObject stages = state.seed.getJSONObject("progressStages");
		return stages == null ? new JSONObject() : stages;
	}

	private static String childCode(String code, int row, int child) {
		return code + String.format("%02d%02d", row, child);
	}

	private boolean isChildCode(String code) {
		if (!code.matches("[0-9]{5}")) {
			return false;
		}
		JSONArray rows = stages().getJSONArray(code.substring(0, 1));
		int row = Integer.parseInt(code.substring(1, 3));
		int child = Integer.parseInt(code.substring(3));
		return rows != null && row >= 1 && row <= rows.size() && child >= 1
				&& child < rows.getJSONArray(row - 1).size();
	}

	private int count(String progressId, String code) {
		int n = 0;
		for (Detail d : details.values()) {
			if (d.progressId.equals(progressId) && d.code.equals(code)) {
				n++;
			}
		}
		return n;
	}
}
