/*
 * Stand-in for the app's backend: a friend-circle post (装修动态, the app's FriendCircle) with its
 * comments and praises, and a user's favourite (收藏) of one. Nicknames and avatars are read from the
 * accounts when a post is sent, so they follow profile edits.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Dynamic {

	public static final class Comment {
		public long commentId;
		public long createTime;
		public long uidSend;
		/** 0 = a comment on the post, else the uid replied to. */
		public long uidTarget;
		public String content = "";
	}

	public static final class Collect {
		public long collectId;
		public long uid;
		public long dynamicId;
		public long createTime;
	}

	public long id;
	public long uid;
	public String content = "";
	/** Absolute image URLs, in upload order, and their thumbnails. */
	public final List<String> imgBig = new ArrayList<>();
	public final List<String> imgSmall = new ArrayList<>();
	public long effectTime;
	public final List<Comment> comments = new ArrayList<>();
	/** uids in the order they praised. */
	public final List<Long> praises = new ArrayList<>();

	/** The post as FriendCircle, commentList and praiseList as JSON text. */
	public JSONObject toJson(State state) {
		User owner = state.user(uid);
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("uid", uid);
		o.put("nickname", owner == null ? "" : owner.nickname);
		o.put("avatar", owner == null ? "" : owner.avatar);
		o.put("user_type", owner == null ? 0 : owner.type);
		o.put("content", content);
		o.put("effectTime", effectTime);
		o.put("imgSmall", String.join(";", imgSmall));
		o.put("imgBig", String.join(";", imgBig));
		o.put("shareUrl", shareUrl(id));
		JSONArray cs = new JSONArray();
		for (Comment c : comments) {
			JSONObject j = new JSONObject(true);
			j.put("commentId", c.commentId);
			j.put("createTime", c.createTime);
			j.put("uidSend", c.uidSend);
			j.put("uidTarget", c.uidTarget);
			j.put("content", c.content);
			j.put("nicknameSend", nickname(state, c.uidSend));
			j.put("nicknameTarget", c.uidTarget == 0 ? "" : nickname(state, c.uidTarget));
			cs.add(j);
		}
		o.put("commentList", JSON.toJSONString(cs));
		JSONArray ps = new JSONArray();
		for (long p : praises) {
			JSONObject j = new JSONObject(true);
			j.put("uid", p);
			j.put("nickname", nickname(state, p));
			ps.add(j);
		}
		o.put("praiseList", JSON.toJSONString(ps));
		return o;
	}

	/** The page a shared post links to (served by FriendCircleArea). */
	public static String shareUrl(long id) {
		return "http://appserver.example/dynamic/share?id=" + id;
	}

	static String nickname(State state, long uid) {
		User u = state.user(uid);
		return u == null ? "" : u.nickname;
	}
}
