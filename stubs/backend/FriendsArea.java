/*
 * Stand-in for the app's backend: contacts and friends (getFriends, getFriendInfo, findUserList,
 * getRecommend, addFriend, acceptFriend, deleteFriend, getRegister, invite), the access grants
 * (powerHouse, powerProgress: toggles kept in State.grants) and follows (fans: a toggle kept in
 * State.follows). Friendships live in State.friendships, where the chat area can read them too.
 * A friend request stays here until it is accepted; getRecommend's applyList is the only way it
 * reaches its target (no RongCloud push here).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FriendsArea implements Area {

	/** A friend request from → to, pending until accepted. */
	private static final class Apply {
		final long from;
		final long to;
		boolean accepted;

		Apply(long from, long to) {
			this.from = from;
			this.to = to;
		}
	}

	private static final int RECOMMEND_MAX = 20;

	private State state;
	/** "from:to" → the request. */
	private final Map<String, Apply> applies = new LinkedHashMap<>();

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.method("getFriends", this::getFriends);
		routes.method("getFriendInfo", this::getFriendInfo);
		routes.method("findUserList", this::findUserList);
		routes.method("getRecommend", this::getRecommend);
		routes.method("addFriend", this::addFriend);
		routes.method("acceptFriend", this::acceptFriend);
		routes.method("deleteFriend", this::deleteFriend);
		routes.method("getRegister", this::getRegister);
		routes.method("invite", this::invite);
		routes.method("powerHouse", req -> toggleGrant(req, "house"));
		routes.method("powerProgress", req -> toggleGrant(req, "progress"));
		routes.method("fans", this::fans);
	}

	/** uid → dataList: the friends, nickname as the shown name. */
	private JSONObject getFriends(Request req) {
		User me = state.user(req.longParam("uid", 0));
		if (me == null) {
			return Reply.fail("用户不存在");
		}
		JSONArray list = new JSONArray();
		for (User f : state.friendsOf(me.uid)) {
			list.add(entry(me, f));
		}
		JSONObject o = Reply.ok("获取成功");
		o.put("dataList", list);
		return o;
	}

	/** uid, friendId → user: friendId's profile with what binds uid to them. */
	private JSONObject getFriendInfo(Request req) {
		long me = req.longParam("uid", 0);
		User f = state.user(req.longParam("friendId", 0));
		if (f == null) {
			return Reply.fail("用户不存在");
		}
		JSONObject u = f.toPublicJson(state);
		u.put("isFriend", state.areFriends(me, f.uid) ? 1 : 0);
		u.put("isHousePowered", state.grantTime("house", me, f.uid) > 0 ? 1 : 0);
		u.put("isProgressPowered", state.grantTime("progress", me, f.uid) > 0 ? 1 : 0);
		u.put("isFans", state.follows(me, f.uid) ? 1 : 0);
		u.put("isQuiet", state.isQuiet(me, f.uid));
		u.put("isTop", 0);
		JSONObject o = Reply.ok("获取成功");
		o.put("user", u);
		return o;
	}

	/** uid, keyWord → dataList: other users whose nickname or mobile holds the word. */
	private JSONObject findUserList(Request req) {
		User me = state.user(req.longParam("uid", 0));
		String word = State.nz(req.param("keyWord")).trim();
		if (me == null || word.isEmpty()) {
			return Reply.fail("请输入关键字");
		}
		JSONArray list = new JSONArray();
		for (User u : state.users.values()) {
			if (u.uid != me.uid && (u.nickname.contains(word) || u.mobile.equals(word))) {
				list.add(entry(me, u));
			}
		}
		JSONObject o = Reply.ok("搜索成功");
		o.put("dataList", list);
		return o;
	}

	/**
	 * uid → dataList: people to add (friends of friends first, then the newest accounts; no friends,
	 * no one already asked); applyList: who asked uid (state 0 pending, 1 accepted), newest first.
	 */
	private JSONObject getRecommend(Request req) {
		User me = state.user(req.longParam("uid", 0));
		if (me == null) {
			return Reply.fail("用户不存在");
		}
		Set<User> picked = new LinkedHashSet<>();
		for (User f : state.friendsOf(me.uid)) {
			for (User ff : state.friendsOf(f.uid)) {
				if (recommendable(me, ff)) {
					picked.add(ff);
				}
			}
		}
		List<User> all = new ArrayList<>(state.users.values());
		for (int i = all.size() - 1; i >= 0 && picked.size() < RECOMMEND_MAX; i--) {
			if (recommendable(me, all.get(i))) {
				picked.add(all.get(i));
			}
		}
		JSONArray dataList = new JSONArray();
		for (User u : picked) {
			dataList.add(entry(me, u));
		}
		List<Apply> mine = new ArrayList<>();
		for (Apply a : applies.values()) {
			if (a.to == me.uid && state.user(a.from) != null) {
				mine.add(0, a);
			}
		}
		JSONArray applyList = new JSONArray();
		for (Apply a : mine) {
			JSONObject o = state.user(a.from).toPublicJson(state);
			o.put("username", o.getString("nickname"));
			o.put("state", a.accepted ? 1 : 0);
			applyList.add(o);
		}
		JSONObject o = Reply.ok("获取成功");
		o.put("dataList", dataList);
		o.put("applyList", applyList);
		return o;
	}

	private boolean recommendable(User me, User u) {
		return u.uid != me.uid && u.type != 900 && u.type != 901 && !state.areFriends(me.uid, u.uid)
				&& !applies.containsKey(me.uid + ":" + u.uid) && !applies.containsKey(u.uid + ":" + me.uid);
	}

	/** uid asks friendId to be friends; friendId gets the request as a RongCloud system message. */
	private JSONObject addFriend(Request req) {
		User me = state.user(req.longParam("uid", 0));
		User f = state.user(req.longParam("friendId", 0));
		if (me == null || f == null || me.uid == f.uid) {
			return Reply.fail("用户不存在");
		}
		if (state.areFriends(me.uid, f.uid)) {
			return Reply.fail("你们已经是好友了");
		}
		applies.put(me.uid + ":" + f.uid, new Apply(me.uid, f.uid));
		JSONObject request = new JSONObject(true);   // the app's ChatSystemMessage
		request.put("msgType", "addFriend");
		request.put("nickname", me.nickname);
		request.put("avatar", me.avatar);
		request.put("userType", me.type);
		RongCloud.publishSystemMessage(me.uid, f.uid, "添加好友", request.toJSONString());
		return Reply.ok("好友申请已发送");
	}

	/** uid accepts friendId's request: both are friends from now on. */
	private JSONObject acceptFriend(Request req) {
		long me = req.longParam("uid", 0);
		long from = req.longParam("friendId", 0);
		Apply a = applies.get(from + ":" + me);
		if (a == null) {
			return Reply.fail("没有该好友申请");
		}
		a.accepted = true;
		state.friendships.add(Math.min(me, from) + ":" + Math.max(me, from));
		return Reply.ok("已添加为好友");
	}

	/** Ends the friendship both ways, with the grants between the two and their requests. */
	private JSONObject deleteFriend(Request req) {
		long me = req.longParam("uid", 0);
		long f = req.longParam("friendId", 0);
		if (!state.friendships.remove(Math.min(me, f) + ":" + Math.max(me, f))) {
			return Reply.fail("对方不是您的好友");
		}
		for (String kind : new String[] { "house", "progress" }) {
			state.grants.remove(kind + ":" + me + ":" + f);
			state.grants.remove(kind + ":" + f + ":" + me);
		}
		applies.remove(me + ":" + f);
		applies.remove(f + ":" + me);
		return Reply.ok("删除成功");
	}

	/** uid, mobiles (csv) → dataList: one entry per number, uid 0 and state 2 when not registered. */
	private JSONObject getRegister(Request req) {
		User me = state.user(req.longParam("uid", 0));
		if (me == null) {
			return Reply.fail("用户不存在");
		}
		JSONArray list = new JSONArray();
		Set<String> seen = new LinkedHashSet<>();
		for (String m : State.nz(req.param("mobiles")).split(",")) {
			String mobile = m.trim();
			if (mobile.isEmpty() || !seen.add(mobile)) {
				continue;
			}
			User u = state.userByMobile(mobile);
			JSONObject o;
			if (u == null) {
				o = new JSONObject(true);
				o.put("uid", 0);
				o.put("nickname", "");
				o.put("avatar", "");
				o.put("state", 2);
			} else {
				o = entry(me, u);
			}
			o.put("mobile", mobile);
			list.add(o);
		}
		JSONObject o = Reply.ok("获取成功");
		o.put("dataList", list);
		return o;
	}

	/** uid invites mobile; no SMS can be sent here, so it is logged as a gateway would. */
	private JSONObject invite(Request req) {
		User me = state.user(req.longParam("uid", 0));
		String mobile = State.nz(req.param("mobile")).trim();
		if (me == null || mobile.isEmpty()) {
			return Reply.fail("邀请失败");
		}
		System.out.println("[backend] invite SMS to " + mobile + " from " + me.nickname);
		return Reply.ok("邀请已发送");
	}

	/** uid grants targetUid access of kind, or takes it back when granted (only between friends). */
	private JSONObject toggleGrant(Request req, String kind) {
		long me = req.longParam("uid", 0);
		long target = req.longParam("targetUid", 0);
		if (!state.areFriends(me, target)) {
			return Reply.fail("对方不是您的好友");
		}
		String key = kind + ":" + me + ":" + target;
		if (state.grants.remove(key) != null) {
			return Reply.ok("取消授权成功");
		}
		state.grants.put(key, State.now());
		return Reply.ok("授权成功");
	}

	/** fansUid follows uid, or stops following. */
	private JSONObject fans(Request req) {
		long me = req.longParam("fansUid", 0);
		User u = state.user(req.longParam("uid", 0));
		if (state.user(me) == null || u == null || u.uid == me) {
			return Reply.fail("用户不存在");
		}
		String key = me + ":" + u.uid;
		if (state.follows.remove(key)) {
			return Reply.ok("已取消关注");
		}
		state.follows.add(key);
		return Reply.ok("关注成功");
	}

	/** u as a contact row for me: state 1 friend, 0 not yet; applyFriend when me has asked u. */
	private JSONObject entry(User me, User u) {
		JSONObject o = u.toPublicJson(state);
		o.put("username", u.nickname);
		boolean friend = state.areFriends(me.uid, u.uid);
		o.put("state", friend ? 1 : 0);
		Apply a = applies.get(me.uid + ":" + u.uid);
		o.put("applyFriend", !friend && a != null && !a.accepted);
		return o;
	}
}
