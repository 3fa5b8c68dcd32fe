/*
 * Stand-in for the app's backend: chat groups and the chat-related endpoints (groupCreate, groupSync,
 * getGroupList, getGroup, getGroupUserList, updateGroup for the name or the avatar, userGroupSet and
 * userMessageSet for muting, getMessageList for "@我"). The chat messages themselves go through the
 * RongCloud stand-in in the app, not through here; groupCreate and groupSync tell it each group's members.
 * "@我" messages are the comments on a user's friend-circle posts and the replies to him, made by others
 * (FriendCircleArea keeps them).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ChatArea implements Area {

	private State state;
	private long nextGroupId = 1;

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.method("groupCreate", this::groupCreate);
		routes.method("groupSync", this::groupSync);
		routes.method("getGroupList", this::getGroupList);
		routes.method("getGroup", this::getGroup);
		routes.method("getGroupUserList", this::getGroupUserList);
		routes.method("updateGroup", this::updateGroup);
		routes.method("userGroupSet", this::userGroupSet);
		routes.method("userMessageSet", this::userMessageSet);
		routes.method("getMessageList", this::getMessageList);
	}

	/** creator, userIds (comma-joined), groupName → a group of the creator and those users. */
	private JSONObject groupCreate(Request req) {
		User creator = state.user(req.longParam("creator", 0));
		if (creator == null) {
			return Reply.fail("用户不存在");
		}
		List<User> picked = new ArrayList<>();
		for (String s : State.nz(req.param("userIds")).split(",")) {
			if (s.trim().isEmpty()) {
				continue;
			}
			User u;
			try {
				u = state.user(Long.parseLong(s.trim()));
			} catch (NumberFormatException e) {
				u = null;
			}
			if (u == null) {
				return Reply.fail("群成员不存在: " + s.trim());
			}
			picked.add(u);
		}
		if (picked.isEmpty()) {
			return Reply.fail("请选择群组人员");
		}
		Group g = new Group();
		g.id = nextGroupId++;
		g.creator = creator.uid;
		g.createTime = State.now();
		g.members.put(creator.uid, 0);
		StringBuilder names = new StringBuilder(creator.nickname);
		for (User u : picked) {
			if (!g.members.containsKey(u.uid)) {
				g.members.put(u.uid, 0);
				names.append(",").append(u.nickname);
			}
		}
		String name = State.nz(req.param("groupName")).trim();
		g.name = name.isEmpty() ? names.toString() : name;
		state.groups.put(g.id, g);
		RongCloud.syncGroup(g);
		JSONObject o = Reply.ok("群组创建成功");
		o.put("group", g.toJson());
		return o;
	}

	/** uid → the members of each of his groups are synced to RongCloud. */
	private JSONObject groupSync(Request req) {
		long uid = req.longParam("uid", 0);
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		for (Group g : state.groups.values()) {
			if (g.members.containsKey(uid)) {
				RongCloud.syncGroup(g);
			}
		}
		return Reply.ok("同步成功");
	}

	/** uid → the groups he is a member of, oldest first. */
	private JSONObject getGroupList(Request req) {
		long uid = req.longParam("uid", 0);
		JSONArray list = new JSONArray();
		for (Group g : state.groups.values()) {
			if (g.members.containsKey(uid)) {
				list.add(g.toJson());
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		return o;
	}

	/** groupId → the group ("group":[] when there is none). */
	private JSONObject getGroup(Request req) {
		Group g = state.groups.get(req.longParam("groupId", 0));
		JSONObject o = Reply.ok("成功");
		o.put("group", g == null ? new JSONArray() : g.toJson());
		return o;
	}

	/** groupId, uid (a member) → its members and the group. */
	private JSONObject getGroupUserList(Request req) {
		Group g = state.groups.get(req.longParam("groupId", 0));
		if (g == null) {
			return Reply.fail("群组不存在");
		}
		if (!g.members.containsKey(req.longParam("uid", 0))) {
			return Reply.fail("你不是该群成员");
		}
		JSONArray list = new JSONArray();
		for (long uid : g.members.keySet()) {
			User u = state.user(uid);
			if (u != null) {
				list.add(u.toPublicJson(state));
			}
		}
		JSONObject o = Reply.ok("成功");
		o.put("dataList", list);
		o.put("group", g.toJson());
		return o;
	}

	/** groupId with a new name, or with an avatar[0] file part (→ "avatar", its URL). */
	private JSONObject updateGroup(Request req) {
		Group g = state.groups.get(req.longParam("groupId", 0));
		if (g == null) {
			return Reply.fail("群组不存在");
		}
		Request.Upload avatar = req.files().get("avatar[0]");
		if (avatar != null && avatar.data.length > 0) {
			String key = "group/" + g.id + "/" + State.randomText(16) + ".jpg";
			g.avatar = state.storeFile(key, avatar.contentType, avatar.data);
		} else if (req.has("name")) {
			if (State.blank(req.param("name"))) {
				return Reply.fail("群名称不能为空");
			}
			g.name = req.param("name").trim();
		} else {
			return Reply.fail("没有要修改的内容");
		}
		JSONObject o = Reply.ok("修改成功");
		o.put("avatar", g.avatar);
		return o;
	}

	/** uid, groupId, isQuiet (0/1) → the member's mute flag for the group. */
	private JSONObject userGroupSet(Request req) {
		Group g = state.groups.get(req.longParam("groupId", 0));
		long uid = req.longParam("uid", 0);
		if (g == null || !g.members.containsKey(uid)) {
			return Reply.fail("你不是该群成员");
		}
		g.members.put(uid, req.intParam("isQuiet", 0) == 1 ? 1 : 0);
		return Reply.ok("设置成功");
	}

	/** uid, friendId, isQuiet (0/1) → the mute flag of uid's private chat with friendId. */
	private JSONObject userMessageSet(Request req) {
		long uid = req.longParam("uid", 0);
		long friendId = req.longParam("friendId", 0);
		if (state.user(uid) == null || state.user(friendId) == null) {
			return Reply.fail("用户不存在");
		}
		if (req.intParam("isQuiet", 0) == 1) {
			state.quietChats.add(uid + ":" + friendId);
		} else {
			state.quietChats.remove(uid + ":" + friendId);
		}
		return Reply.ok("设置成功");
	}

	/** uid → what others wrote to him: comments on his posts and replies to him, newest first. */
	private JSONObject getMessageList(Request req) {
		long uid = req.longParam("uid", 0);
		if (state.user(uid) == null) {
			return Reply.fail("用户不存在");
		}
		List<JSONObject> list = new ArrayList<>();
		for (Dynamic d : state.dynamics.values()) {
			for (Dynamic.Comment c : d.comments) {
				boolean toMe = c.uidTarget == uid || (c.uidTarget == 0 && d.uid == uid);
				if (!toMe || c.uidSend == uid) {
					continue;
				}
				User from = state.user(c.uidSend);
				JSONObject m = new JSONObject(true);
				m.put("avatar", from == null ? "" : from.avatar);
				m.put("fromUserNickname", from == null ? "" : from.nickname);
				m.put("title", c.content);
				m.put("createTime", c.createTime);
				list.add(m);
			}
		}
		list.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
		JSONObject o = Reply.ok("成功");
		o.put("dataList", new JSONArray(new ArrayList<Object>(list)));
		return o;
	}
}
