/*
 * Stand-in for the app's backend: the account and app endpoints (login, otherLogin, sendCheckNum, regist,
 * sendForgetCheckNum, forgetPwd, getUserInfo with its password-change form, updateUserInfo, getApp) and the
 * test login (POST https://api.app.example/login).
 * Passwords travel and are kept as plain text, as the app sends them. SMS codes are random 6 digits per
 * phone; no SMS can be sent here, so each one is logged on stdout the way an SMS gateway logs what it
 * sends, and Backend.lastCheckNum(phone) gives it to tests.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class AccountArea implements Area {

	private State state;

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.method("login", this::login);
		routes.method("otherLogin", this::otherLogin);
		routes.method("sendCheckNum", this::sendCheckNum);
		routes.method("regist", this::regist);
		routes.method("sendForgetCheckNum", this::sendForgetCheckNum);
		routes.method("forgetPwd", this::forgetPwd);
		routes.method("getUserInfo", this::getUserInfo);
		routes.method("updateUserInfo", this::updateUserInfo);
		routes.method("getApp", this::getApp);
		routes.path(new String[] { "api.app.example" }, "POST", "/login", (req, rest) -> testLogin(req));
	}

	/** username (the mobile) + pwd → the full user with fresh session and RongIM tokens. */
	private JSONObject login(Request req) {
		String username = req.param("username");
		String pwd = req.param("pwd");
		if (State.blank(username) || State.blank(pwd)) {
			return Reply.fail("请输入账号和密码");
		}
		User u = state.userByMobile(username);
		if (u == null || u.pwd == null || !u.pwd.equals(pwd)) {
			return Reply.fail("账号或密码错误");
		}
		state.issueLoginTokens(u);
		JSONObject o = Reply.ok("登录成功");
		o.put("user", u.toSelfJson(state));
		return o;
	}

	/** mobile + password → a fresh RongIM token in envelope B, under data.rong_cloud (code 200). */
	private Reply testLogin(Request req) {
		User u = state.userByMobile(State.nz(req.param("mobile")).trim());
		if (u == null || u.pwd == null || !u.pwd.equals(req.param("password"))) {
			return Reply.error(200, 1, "账号或密码错误");
		}
		state.issueLoginTokens(u);
		JSONObject rongCloud = new JSONObject(true);
		rongCloud.put("code", 200);
		rongCloud.put("token", u.rongToken);
		JSONObject data = new JSONObject(true);
		data.put("rong_cloud", rongCloud);
		return Reply.data(data);
	}

	/** QQ/Sina/WeChat login: finds or makes the account of (fromType, openid). */
	private JSONObject otherLogin(Request req) {
		String openid = req.param("openid");
		String fromType = req.param("fromType");
		if (State.blank(openid) || State.blank(fromType)) {
			return Reply.fail("第三方登录信息不完整");
		}
		User u = state.userByPlatform(fromType, openid);
		if (u == null) {
			u = state.createUser(null, null, req.param("nickname"));
			u.fromType = fromType;
			u.openid = openid;
			u.avatar = State.fileUrl(req.param("avatar"));
			u.gender = req.intParam("gender", 0);
		}
		state.issueLoginTokens(u);
		JSONObject o = Reply.ok("登录成功");
		o.put("user", u.toSelfJson(state));
		return o;
	}

	/** A registration code for a phone not yet registered. */
	private JSONObject sendCheckNum(Request req) {
		String phone = State.nz(req.param("username")).trim();
		if (phone.isEmpty()) {
			return Reply.fail("请输入手机号");
		}
		if (state.userByMobile(phone) != null) {
			return Reply.fail("该手机号已注册");
		}
		sendSms(phone, state.issueCheckNum(State.SMS_REGIST, phone), "注册");
		return Reply.ok("验证码已发送");
	}

	/** username (phone), pwd, checkNum, nickname → a new account with its House and site progress. */
	private JSONObject regist(Request req) {
		String phone = State.nz(req.param("username")).trim();
		String pwd = req.param("pwd");
		if (phone.isEmpty() || State.blank(pwd)) {
			return Reply.fail("手机号和密码不能为空");
		}
		if (state.userByMobile(phone) != null) {
			return Reply.fail("该手机号已注册");
		}
		if (!state.takeCheckNum(State.SMS_REGIST, phone, req.param("checkNum"))) {
			return Reply.fail("验证码无效");
		}
		state.createUser(phone, pwd, req.param("nickname"));
		return Reply.ok("注册成功");
	}

	/** A password-reset code for a registered phone. */
	private JSONObject sendForgetCheckNum(Request req) {
		String phone = State.nz(req.param("username")).trim();
		if (phone.isEmpty()) {
			return Reply.fail("请输入手机号");
		}
		if (state.userByMobile(phone) == null) {
			return Reply.fail("该手机号未注册");
		}
		sendSms(phone, state.issueCheckNum(State.SMS_FORGET, phone), "找回密码");
		return Reply.ok("验证码已发送");
	}

	/** username, pwd (the new one), checkNum → the password is replaced. */
	private JSONObject forgetPwd(Request req) {
		String phone = State.nz(req.param("username")).trim();
		String pwd = req.param("pwd");
		User u = state.userByMobile(phone);
		if (u == null) {
			return Reply.fail("该手机号未注册");
		}
		if (State.blank(pwd)) {
			return Reply.fail("新密码不能为空");
		}
		if (!state.takeCheckNum(State.SMS_FORGET, phone, req.param("checkNum"))) {
			return Reply.fail("验证码无效");
		}
		u.pwd = pwd;
		return Reply.ok("修改成功");
	}

	/**
	 * uid → that user's profile ("user":[] when there is none, which the app reads as a deleted user), with its
	 * RongIM token (the app saves it as the account's own). With oldPwd/newPwd it is the app's password change:
	 * oldPwd must match, then newPwd is set.
	 */
	private JSONObject getUserInfo(Request req) {
		User u = state.user(req.longParam("uid", 0));
		if (req.has("oldPwd") || req.has("newPwd")) {
			if (u == null) {
				return Reply.fail("用户不存在");
			}
			if (u.pwd == null || !u.pwd.equals(req.param("oldPwd"))) {
				return Reply.fail("原密码错误");
			}
			String newPwd = req.param("newPwd");
			if (State.blank(newPwd)) {
				return Reply.fail("新密码不能为空");
			}
			u.pwd = newPwd;
			return Reply.ok("修改成功");
		}
		JSONObject o = Reply.ok("成功");
		o.put("user", u == null ? new JSONArray() : u.toPublicJson(state));
		if (u != null) {
			o.getJSONObject("user").put("rongToken", u.rongToken);
		}
		return o;
	}

	/**
	 * uid plus any of nickname, appArea, gender, signNote, type, latitude/longitude, and an avatar[0]
	 * file part. Fields not sent stay as they are. Answers the whole user.
	 */
	private JSONObject updateUserInfo(Request req) {
		User u = state.user(req.longParam("uid", 0));
		if (u == null) {
			return Reply.fail("用户不存在");
		}
		if (req.has("nickname")) {
			if (State.blank(req.param("nickname"))) {
				return Reply.fail("昵称不能为空");
			}
			u.nickname = req.param("nickname").trim();
		}
		if (req.has("appArea")) {
			u.appArea = req.param("appArea").trim();
		}
		if (req.has("gender")) {
			u.gender = req.intParam("gender", u.gender);
		}
		if (req.has("signNote")) {
			u.signNote = req.param("signNote").trim();
		}
		if (req.has("type")) {
			u.type = req.intParam("type", u.type);
		}
		if (req.has("latitude") && req.has("longitude")) {
			u.latitude = req.param("latitude").trim();
			u.longitude = req.param("longitude").trim();
		}
		Request.Upload avatar = req.files().get("avatar[0]");
		if (avatar == null) {
			avatar = req.files().get("avatar");
		}
		if (avatar != null && avatar.data.length > 0) {
			String key = "avatar/" + u.uid + "/" + State.randomText(16) + extension(avatar.filename);
			u.avatar = state.storeFile(key, avatar.contentType, avatar.data);
		}
		JSONObject o = Reply.ok("修改成功");
		o.put("user", u.toSelfJson(state));
		return o;
	}

	/** type (2 = Android) → the newest version of that type in the seed. */
	private JSONObject getApp(Request req) {
		String type = State.nz(req.param("type", "2")).trim();
		JSONArray versions = state.seed.getJSONArray("versions");
		JSONObject newest = null;
		if (versions != null) {
			for (int i = 0; i < versions.size(); i++) {
				JSONObject v = versions.getJSONObject(i);
				if (!type.equals(v.getString("type"))) {
					continue;
				}
				if (newest == null || v.getIntValue("num") > newest.getIntValue("num")) {
					newest = v;
				}
			}
		}
		if (newest == null) {
			return Reply.fail("没有该类型的版本信息");
		}
		JSONObject version = new JSONObject(true);
		version.put("num", String.valueOf(newest.getIntValue("num")));
		version.put("name", State.nz(newest.getString("name")));
		version.put("comment", State.nz(newest.getString("comment")));
		version.put("appurl", State.nz(newest.getString("appurl")));
		JSONObject o = Reply.ok("成功");
		o.put("version", version);
		return o;
	}

	private static void sendSms(String phone, String code, String purpose) {
		System.out.println("[backend SMS] to " + phone + ": 您的" + purpose + "验证码是 " + code);
		System.out.flush();
	}

	private static String extension(String filename) {
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			if (dot >= 0 && dot > filename.lastIndexOf('/') && filename.length() - dot <= 6) {
				return filename.substring(dot);
			}
		}
		return ".jpg";
	}
}
