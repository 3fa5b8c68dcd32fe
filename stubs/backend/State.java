/*
 * Stand-in for the app's backend: everything it knows, in memory. What the app only reads (the app
 * version, and later articles, galleries, accounts to follow, companies, nearby services) comes from a
 * plain seed file, read from the file system: system property backend.seed, default
 * stubs/backend/seed.json relative to the working directory. Everything else (accounts, their houses and
 * site progresses, SMS codes, uploaded files) is made by the app's own calls. Handlers run one at a time
 * under this object's lock (Backend takes it), so nothing here locks by itself.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class State {

	/** Host whose URLs serve stored files (the app's only image host, cdn.example). */
	public static final String FILE_HOST = "cdn.example";
	/** SMS code purposes. */
	public static final String SMS_REGIST = "regist";
	public static final String SMS_FORGET = "forget";
	/** System property prefix under which issued SMS codes are also kept, readable from any class loader. */
	static final String CHECK_NUM_PROPERTY = "backend.checkNum.";

	/** A stored upload, served back by GET http://cdn.example/<key>. */
	public static final class StoredFile {
		public final String contentType;
		public final byte[] data;

		StoredFile(String contentType, byte[] data) {
			this.contentType = contentType;
			this.data = data;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	final JSONObject seed;
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Integer, House> houses = new LinkedHashMap<>();
	final Map<String, Progress> progresses = new LinkedHashMap<>();
	/** Access grants (powerHouse "house", powerProgress "progress"): kind:grantor:grantee → grant time (s). */
	final Map<String, Long> grants = new LinkedHashMap<>();
	/** Friend-circle posts by id, and favourites of them (FriendCircleArea). */
	final Map<Long, Dynamic> dynamics = new LinkedHashMap<>();
	final List<Dynamic.Collect> collects = new ArrayList<>();
	/** Chat groups by id, and the private chats muted by userMessageSet as "uid:friendId" (ChatArea). */
	final Map<Long, Group> groups = new LinkedHashMap<>();
	final java.util.Set<String> quietChats = new java.util.HashSet<>();
	/** Friendships, each pair once as "smallerUid:largerUid", and follows "fansUid:uid" (FriendsArea). */
	final java.util.Set<String> friendships = new java.util.LinkedHashSet<>();
	final java.util.Set<String> follows = new java.util.LinkedHashSet<>();
	/** purpose + ":" + phone → the pending code. */
	private final Map<String, String> checkNums = new LinkedHashMap<>();
	private final Map<String, StoredFile> files = new LinkedHashMap<>();
	private long nextUid = 10000001L;
	private int nextHouseId = 1;
	private long nextProgressId = 1;

	State(JSONObject seed) {
		this.seed = seed;
		JSONArray seededUsers = seed.getJSONArray("users");
		if (seededUsers != null) {
			for (int i = 0; i < seededUsers.size(); i++) {
				JSONObject s = seededUsers.getJSONObject(i);
				User u = createUser(s.getString("mobile"), s.getString("pwd"), s.getString("nickname"));
				u.type = s.getIntValue("type");
				u.gender = s.getIntValue("gender");
				u.avatar = fileUrl(s.getString("avatar"));
				u.signNote = nz(s.getString("signNote"));
				u.appArea = nz(s.getString("appArea"));
			}
		}
	}

	/** Reads the seed file named by backend.seed (default stubs/backend/seed.json). */
	static State fromSeedFile() {
		Path path = Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"));
		try {
			String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			return new State(JSON.parseObject(text));
		} catch (IOException e) {
			throw new IllegalStateException("backend seed file not readable: " + path.toAbsolutePath()
					+ " (set -Dbackend.seed=...)", e);
		}
	}

	/** Now in Unix seconds (the app multiplies by 1000). */
	public static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	public static String nz(String s) {
		return s == null ? "" : s;
	}

	public static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** count random letters and digits. */
	public static String randomText(int count) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			b.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ accounts

	public User user(long uid) {
		return users.get(uid);
	}

	public User userByMobile(String mobile) {
		if (blank(mobile)) {
			return null;
		}
		for (User u : users.values()) {
			if (mobile.trim().equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	public User userByPlatform(String fromType, String openid) {
		for (User u : users.values()) {
			if (fromType.equals(u.fromType) && openid.equals(u.openid)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * A new account with its one House and one site progress. mobile is also the login name (null for
	 * platform accounts).
	 */
	public User createUser(String mobile, String pwd, String nickname) {
		User u = new User();
		u.uid = nextUid++;
		u.mobile = nz(mobile).trim();
		u.username = u.mobile;
		u.pwd = pwd;
		u.nickname = blank(nickname) ? (u.mobile.isEmpty() ? "用户" + u.uid : u.mobile) : nickname.trim();
		u.createTime = now();
		users.put(u.uid, u);

		House h = new House();
		h.id = nextHouseId++;
		h.uid = u.uid;
		h.createTime = u.createTime;
		houses.put(h.id, h);

		Progress p = new Progress();
		p.progressId = String.valueOf(nextProgressId++);
		p.owerUid = u.uid;
		p.createTime = u.createTime;
		progresses.put(p.progressId, p);
		return u;
	}

	/** New session and RongIM tokens, as a login hands out. */
	public void issueLoginTokens(User u) {
		u.token = randomText(32);
		u.rongToken = u.uid + ":" + randomText(24);
	}

	public House houseOf(long uid) {
		for (House h : houses.values()) {
			if (h.uid == uid) {
				return h;
			}
		}
		return null;
	}

	/** Houses the user sees: their own, then those whose owners granted them ("house" grants). */
	public List<House> housesVisibleTo(long uid) {
		List<House> list = new ArrayList<>();
		for (House h : houses.values()) {
			if (h.uid == uid) {
				list.add(h);
			}
		}
		for (House h : houses.values()) {
			if (h.uid != uid && grantTime("house", h.uid, uid) > 0) {
				list.add(h);
			}
		}
		return list;
	}

	/** When grantor granted grantee access of this kind ("house", "progress"), 0 if not granted. */
	public long grantTime(String kind, long grantor, long grantee) {
		Long t = grants.get(kind + ":" + grantor + ":" + grantee);
		return t == null ? 0 : t;
	}

	public boolean areFriends(long a, long b) {
		return friendships.contains(Math.min(a, b) + ":" + Math.max(a, b));
	}

	/** uid's friends, in the order the friendships were made. */
	public List<User> friendsOf(long uid) {
		List<User> list = new ArrayList<>();
		for (String pair : friendships) {
			String[] ids = pair.split(":");
			long a = Long.parseLong(ids[0]), b = Long.parseLong(ids[1]);
			User other = a == uid ? user(b) : b == uid ? user(a) : null;
			if (other != null) {
				list.add(other);
			}
		}
		return list;
	}

	/** Whether fansUid follows uid (fans). */
	public boolean follows(long fansUid, long uid) {
		return follows.contains(fansUid + ":" + uid);
	}

	/** 1 when uid muted his private chat with friendId (userMessageSet), else 0: getFriendInfo's isQuiet. */
	public int isQuiet(long uid, long friendId) {
		return quietChats.contains(uid + ":" + friendId) ? 1 : 0;
	}

	public Progress progressOf(long uid) {
		for (Progress p : progresses.values()) {
			if (p.owerUid == uid) {
				return p;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ SMS codes

	/** A new random 6-digit code for the phone, replacing any pending one of the same purpose. */
	public String issueCheckNum(String purpose, String phone) {
		String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
		checkNums.put(purpose + ":" + phone, code);
		System.setProperty(CHECK_NUM_PROPERTY + phone, code);
		return code;
	}

	/** Whether code is the pending one; a right code is used up. */
	public boolean takeCheckNum(String purpose, String phone, String code) {
		String key = purpose + ":" + nz(phone).trim();
		String pending = checkNums.get(key);
		if (pending == null || code == null || !pending.equals(code.trim())) {
			return false;
		}
		checkNums.remove(key);
		return true;
	}

	// ------------------------------------------------------------------ files

	/** Stores an upload under key (no leading "/") and gives its URL. */
	public String storeFile(String key, String contentType, byte[] data) {
		String k = key.startsWith("/") ? key.substring(1) : key;
		String type = contentType;
		if (type == null || type.isEmpty() || type.startsWith("application/octet-stream")) {
			type = guessType(k);
		}
		files.put(k, new StoredFile(type, data));
		return fileUrl(k);
	}

	public StoredFile file(String key) {
		return files.get(key.startsWith("/") ? key.substring(1) : key);
	}

	/** A key as an absolute http:// URL; values already starting with http stay as they are. */
	public static String fileUrl(String keyOrUrl) {
		if (blank(keyOrUrl)) {
			return "";
		}
		String s = keyOrUrl.trim();
		if (s.startsWith("http")) {
			return s;
		}
		return "http://" + FILE_HOST + "/" + (s.startsWith("/") ? s.substring(1) : s);
	}

	private static String guessType(String key) {
		String k = key.toLowerCase(Locale.ROOT);
		if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (k.endsWith(".png")) {
			return "image/png";
		}
		if (k.endsWith(".gif")) {
			return "image/gif";
		}
		if (k.endsWith(".webp")) {
			return "image/webp";
		}
		return "application/octet-stream";
	}
}
