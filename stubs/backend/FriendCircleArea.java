/*
 * Stand-in for the app's backend: the friend circle (装修圈) endpoints. saveDynamic (text and/or file
 * parts file[0..n], stored and served at http://cdn.example/<key>, with a thumbnail each), getDynamicList
 * (everyone's posts, newest first), getUserDynamicList (one user's), praise/cancelPraise, comment,
 * deleteComment (the sender's own only), collectDynamic and getCollectDynamicList (favourites, newest
 * first), and the page a shared post links to. Lists are paged by Page (0-based) and PageNum (default
 * 10); without Page everything is sent. The seed's "dynamics" are posts of seed users.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public final class FriendCircleArea implements Area {

	private static final int PAGE_SIZE = 10;
	private static final int THUMB_SIZE = 240;

	private State state;
	private long nextDynamicId = 1;
	private long nextCommentId = 1;
	private long nextCollectId = 1;

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		JSONArray seeded = state.seed.getJSONArray("dynamics");
		for (int i = 0; seeded != null && i < seeded.size(); i++) {
			User u = state.userByMobile(seeded.getJSONObject(i).getString("mobile"));
			if (u != null) {
				Dynamic d = new Dynamic();
				d.id = nextDynamicId++;
				d.uid = u.uid;
				d.content = State.nz(seeded.getJSONObject(i).getString("content"));
				d.effectTime = State.now() - (seeded.size() - i) * 3600L;
				state.dynamics.put(d.id, d);
			}
		}
		routes.method("saveDynamic", this::saveDynamic);
		routes.method("getDynamicList", this::getDynamicList);
		routes.method("getUserDynamicList", this::getUserDynamicList);
		routes.method("praise", this::praise);
		routes.method("cancelPraise", this::cancelPraise);
		routes.method("comment", this::comment);
		routes.method("deleteComment", this::deleteComment);
		routes.method("collectDynamic", this::collectDynamic);
		routes.method("getCollectDynamicList", this::getCollectDynamicList);
		routes.path("GET", "/dynamic/share", this::sharePage);
	}

	/** uid, content (may be missing), local, files file[i] → the new post as "dynamic":[post]. */
	private JSONObject saveDynamic(Request req) throws Exception {
		User u = state.user(req.longParam("uid", 0));
		if (u == null) {
			return Reply.fail("用户不存在");
		}
		Map<Integer, Request.Upload> files = new TreeMap<>();
		for (Map.Entry<String, Request.Upload> e : req.files().entrySet()) {
			String field = e.getKey();
			if (field.startsWith("file") && e.getValue().data.length > 0) {
				String index = field.replaceAll("[^0-9]", "");
				files.put(index.isEmpty() ? files.size() : Integer.parseInt(index), e.getValue());
			}
		}
		String content = State.nz(req.param("content")).trim();
		if (content.isEmpty() && files.isEmpty()) {
			return Reply.fail("发布内容不能为空");
		}
		Dynamic d = new Dynamic();
		d.id = nextDynamicId++;
		d.uid = u.uid;
		d.content = content;
		d.effectTime = State.now();
		for (Request.Upload f : files.values()) {
			String key = "dynamic/" + u.uid + "/" + State.randomText(16);
			d.imgBig.add(state.storeFile(key + ".jpg", f.contentType, f.data));
			byte[] thumb = thumbnail(f.data);
			d.imgSmall.add(thumb == null ? d.imgBig.get(d.imgBig.size() - 1)
					: state.storeFile(key + "_small.jpg", "image/jpeg", thumb));
		}
		state.dynamics.put(d.id, d);
		JSONObject o = Reply.ok("发布成功");
		JSONArray list = new JSONArray();
		list.add(d.toJson(state));
		o.put("dynamic", list);
		return o;
	}

	/** uid (me), Page → everyone's posts, newest first. */
	private JSONObject getDynamicList(Request req) {
		return page(req, newestFirst(0));
	}

	/** uid (the viewed user), Page → that user's posts, newest first. */
	private JSONObject getUserDynamicList(Request req) {
		long uid = req.longParam("uid", 0);
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		return page(req, newestFirst(uid));
	}

	private JSONObject praise(Request req) {
		User u = state.user(req.longParam("uid", 0));
		Dynamic d = state.dynamics.get(req.longParam("dynamicId", 0));
		if (u == null || d == null) {
			return Reply.fail("动态不存在");
		}
		if (d.praises.contains(u.uid)) {
			return Reply.fail("已经赞过了");
		}
		d.praises.add(u.uid);
		return Reply.ok("点赞成功");
	}

	private JSONObject cancelPraise(Request req) {
		Dynamic d = state.dynamics.get(req.longParam("dynamicId", 0));
		if (d == null || !d.praises.remove(Long.valueOf(req.longParam("uid", 0)))) {
			return Reply.fail("还没有赞过");
		}
		return Reply.ok("取消成功");
	}

	/** uid, dynamicId, targetId (0 = the post, else the uid answered), content → commentId. */
	private JSONObject comment(Request req) {
		User u = state.user(req.longParam("uid", 0));
		Dynamic d = state.dynamics.get(req.longParam("dynamicId", 0));
		String content = State.nz(req.param("content")).trim();
		long target = req.longParam("targetId", 0);
		if (u == null || d == null) {
			return Reply.fail("动态不存在");
		}
		if (content.isEmpty()) {
			return Reply.fail("评论内容不能为空");
		}
		if (target != 0 && state.user(target) == null) {
			return Reply.fail("回复的用户不存在");
		}
		Dynamic.Comment c = new Dynamic.Comment();
		c.commentId = nextCommentId++;
		c.createTime = State.now();
		c.uidSend = u.uid;
		c.uidTarget = target;
		c.content = content;
		d.comments.add(c);
		JSONObject o = Reply.ok("评论成功");
		o.put("commentId", c.commentId);
		return o;
	}

	/** uid, commentId → removed when uid sent it. */
	private JSONObject deleteComment(Request req) {
		long uid = req.longParam("uid", 0);
		long commentId = req.longParam("commentId", 0);
		for (Dynamic d : state.dynamics.values()) {
			for (Dynamic.Comment c : d.comments) {
				if (c.commentId == commentId) {
					if (c.uidSend != uid) {
						return Reply.fail("只能删除自己的评论");
					}
					d.comments.remove(c);
					return Reply.ok("删除成功");
				}
			}
		}
		return Reply.fail("评论不存在");
	}

	/** uid, dynamicId → collectId. */
	private JSONObject collectDynamic(Request req) {
		User u = state.user(req.longParam("uid", 0));
		Dynamic d = state.dynamics.get(req.longParam("dynamicId", 0));
		if (u == null || d == null) {
			return Reply.fail("动态不存在");
		}
		for (Dynamic.Collect c : state.collects) {
			if (c.uid == u.uid && c.dynamicId == d.id) {
				return Reply.fail("已经收藏过了");
			}
		}
		Dynamic.Collect c = new Dynamic.Collect();
		c.collectId = nextCollectId++;
		c.uid = u.uid;
		c.dynamicId = d.id;
		c.createTime = State.now();
		state.collects.add(c);
		JSONObject o = Reply.ok("收藏成功");
		o.put("collectId", c.collectId);
		return o;
	}

	/** uid, Page, PageNum → the posts uid collected, last collected first. */
	private JSONObject getCollectDynamicList(Request req) {
		long uid = req.longParam("uid", 0);
		List<Dynamic> list = new ArrayList<>();
		for (int i = state.collects.size() - 1; i >= 0; i--) {
			Dynamic.Collect c = state.collects.get(i);
			Dynamic d = state.dynamics.get(c.dynamicId);
			if (c.uid == uid && d != null) {
				list.add(d);
			}
		}
		return page(req, list);
	}

	/** The page behind a post's shareUrl: who posted, the text and the photos. */
	private Reply sharePage(Request req, String rest) {
		Dynamic d = state.dynamics.get(req.longParam("id", 0));
		if (d == null) {
			return Reply.html(404, "<html><body>动态不存在</body></html>");
		}
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>好装修</title></head><body>");
		b.append("<h3>").append(escape(Dynamic.nickname(state, d.uid))).append("</h3><p>")
				.append(escape(d.content)).append("</p>");
		for (String img : d.imgBig) {
			b.append("<img src=\"").append(escape(img)).append("\"/>");
		}
		return Reply.html(200, b.append("</body></html>").toString());
	}

	private List<Dynamic> newestFirst(long uid) {
		List<Dynamic> list = new ArrayList<>();
		for (Dynamic d : state.dynamics.values()) {
			if (uid == 0 || d.uid == uid) {
				list.add(0, d);
			}
		}
		return list;
	}

	private JSONObject page(Request req, List<Dynamic> all) {
		int from = 0;
		int to = all.size();
		if (req.has("Page")) {
			int size = Math.max(1, req.intParam("PageNum", PAGE_SIZE));
			from = Math.min(all.size(), Math.max(0, req.intParam("Page", 0)) * size);
			to = Math.min(all.size(), from + size);
		}
		JSONArray list = new JSONArray();
		for (Dynamic d : all.subList(from, to)) {
			list.add(d.toJson(state));
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** A JPEG at most THUMB_SIZE wide and high, or null when the upload is no readable image. */
	private static byte[] thumbnail(byte[] data) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null) {
				return null;
			}
			double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(img.getWidth(), img.getHeight()));
			int w = Math.max(1, (int) (img.getWidth() * scale));
			int h = Math.max(1, (int) (img.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			return ImageIO.write(small, "jpg", out) ? out.toByteArray() : null;
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
