/*
 * Stand-in for the app's backend: an account. Registered accounts log in with mobile + password (plain
 * text, as the app sends it); QQ/Sina/WeChat accounts are found by (fromType, openid). Every account owns
 * one House and one site progress, made with it.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

public final class User {

	public long uid;
	/** Login name; the mobile number for registered accounts, "" for platform accounts. */
	public String username = "";
	public String mobile = "";
	public String pwd;
	public String nickname = "";
	/** Absolute http:// URL or "". */
	public String avatar = "";
	/** 1 male, 2 other, 0 not given. */
	public int gender;
	/** Identity, see AppUser.getStringFromType2 (0 装友, 1 设计师, ...). */
	public int type;
	public String signNote = "";
	public String appArea = "";
	/** Platform login: "qq", "sina" or "weixin", and the platform's id. */
	public String fromType;
	public String openid;
	/** Session token of the last login (the coupon pages take it as t=...). */
	public String token = "";
	/** RongIM token of the last login. */
	public String rongToken = "";
	/** Last reported position ("" until LocationService reports one). */
	public String latitude = "";
	public String longitude = "";
	public long createTime;

	/**
	 * The account as its owner gets it at login and after an edit: everything UserManager.saveUser keeps,
	 * including the session and RongIM tokens and the house fields.
	 */
	public JSONObject toSelfJson(State state) {
		JSONObject o = toPublicJson(state);
		House house = state.houseOf(uid);
		o.put("mobile", mobile);
		o.put("token", token);
		o.put("rongToken", rongToken);
		o.put("houseId", house == null ? 0 : house.id);
		o.put("hasEdit", house != null && house.edited ? 1 : 0);
		o.put("isdecorate", house != null && house.edited ? 1 : 0);
		o.put("houseCount", state.housesVisibleTo(uid).size());
		return o;
	}

	/** The profile anyone may read (getUserInfo): no password, tokens or mobile. */
	public JSONObject toPublicJson(State state) {
		JSONObject o = new JSONObject(true);
		o.put("uid", uid);
		o.put("username", username);
		o.put("nickname", nickname);
		o.put("avatar", avatar);
		o.put("gender", gender);
		o.put("type", type);
		o.put("signNote", signNote);
		o.put("appArea", appArea);
		return o;
	}
}
