/*
 * Stand-in for the app's backend, Qiniu part: the upload hosts that qiniu-android-sdk 7.0.9 posts to
 * (upload.qiniu.com, up.qiniu.com and the zone-1 pair upload-z1.qiniu.com, up-z1.qiniu.com), so that
 * QiniuManager's, HouseInfoNewActivity's and WorksManagerIssuedActivity's uploads land in this backend's
 * file store and are served back at http://cdn.example/<key>.
 * - Form upload (files up to 512 KB): multipart POST "/" with fields token, key, file (and an optional
 *   crc32 that must match the file).
 * - Resumable upload (bigger files): POST /mkblk/<blockSize> with the first chunk, /bput/<ctx>/<offset>
 *   with the next ones, then /mkfile/<fsize>[/key/<urlsafe-b64 key>]... with the blocks' contexts as the
 *   body; the token comes in "Authorization: UpToken <token>".
 * Answers are Qiniu's: status 200 with {"hash":..,"key":..} (mkblk/bput: {"ctx":..,"crc32":..,...}),
 * errors as {"error":".."}; every answer carries an X-Reqid header, which this SDK version requires
 * before it takes a 200 as success.
 * Upload tokens are "<accessKey>:<urlsafe-b64 HMAC-SHA1 of the policy>:<urlsafe-b64 policy JSON>" with a
 * scope ("bucket" or "bucket:key") and a deadline in Unix seconds, signed with a secret made at start
 * (no real keys): makeToken issues them, and an upload is refused unless its token checks out.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class QiniuUpload implements Area {

	/** The upload hosts of qiniu-android-sdk 7.0.9 (Zone.zone0 and Zone.zone1, main and backup). */
	public static final String[] HOSTS = {"upload.qiniu.com", "up.qiniu.com", "upload-z1.qiniu.com", "up-z1.qiniu.com"};
	/** The bucket the app's uploads go to; its files are served by State.FILE_HOST. */
	public static final String BUCKET = "fczapp";
	/** Placeholder access key (this is not Qiniu). */
	static final String ACCESS_KEY = "backend-access-key";
	private static final int BLOCK_SIZE = 4 * 1024 * 1024;
	private static final byte[] SECRET = new byte[32];

	static {
		new SecureRandom().nextBytes(SECRET);
	}

	private State state;
	/** Blocks of resumable uploads in progress, by context. */
	private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();

	@Override
	public void register(Routes routes, State state) {
		this.state = state;
		routes.path(HOSTS, "POST", "/", this::upload);
	}

	/** An upload token for the bucket, valid for the given seconds. */
	public static String makeToken(long validSeconds) {
		JSONObject policy = new JSONObject(true);
		policy.put("scope", BUCKET);
		policy.put("deadline", State.now() + validSeconds);
		String encoded = b64(JSON.toJSONString(policy).getBytes(StandardCharsets.UTF_8));
		return ACCESS_KEY + ":" + b64(sign(encoded)) + ":" + encoded;
	}

	private Reply upload(Request req, String path) throws Exception {
		if (path.equals("/") || path.isEmpty()) {
			return formUpload(req);
		}
		String token = req.header("Authorization");
		if (token == null || !token.startsWith("UpToken ")) {
			return error(401, "bad token");
		}
		String scope = checkToken(token.substring("UpToken ".length()).trim());
		if (scope == null) {
			return error(401, "bad token");
		}
		String[] parts = path.substring(1).split("/");
		if (parts[0].equals("mkblk") && parts.length >= 2) {
			long size = Long.parseLong(parts[1]);
			if (size <= 0 || size > BLOCK_SIZE || req.body.length > size) {
				return error(400, "invalid block size");
			}
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			block.write(req.body);
			String ctx = State.randomText(40);
			blocks.put(ctx, block);
			return chunkReply(req, ctx, block.size());
		}
		if (parts[0].equals("bput") && parts.length >= 3) {
			ByteArrayOutputStream block = blocks.get(parts[1]);
			if (block == null) {
				return error(701, "invalid context");
			}
			if (Long.parseLong(parts[2]) != block.size()) {
				return error(701, "invalid offset");
			}
			block.write(req.body);
			return chunkReply(req, parts[1], block.size());
		}
		if (parts[0].equals("mkfile") && parts.length >= 2) {
			long fsize = Long.parseLong(parts[1]);
			String key = null;
			for (int i = 2; i + 1 < parts.length; i += 2) {
				if (parts[i].equals("key")) {
					key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
				}
			}
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			String ctxs = new String(req.body, StandardCharsets.UTF_8).trim();
			for (String ctx : ctxs.isEmpty() ? new String[0] : ctxs.split(",")) {
				ByteArrayOutputStream block = blocks.get(ctx.trim());
				if (block == null) {
					return error(701, "invalid context");
				}
				block.writeTo(file);
			}
			if (file.size() != fsize) {
				return error(400, "file size does not match its blocks");
			}
			for (String ctx : ctxs.split(",")) {
				blocks.remove(ctx.trim());
			}
			return store(scope, key, null, file.toByteArray());
		}
		return error(404, "no such upload path");
	}

	private Reply formUpload(Request req) throws Exception {
		String scope = checkToken(req.param("token"));
		if (scope == null) {
			return error(401, "bad token");
		}
		Request.Upload file = req.files().get("file");
		if (file == null) {
			return error(400, "file is empty");
		}
		String crc = req.param("crc32");
		if (!State.blank(crc) && Long.parseLong(crc.trim()) != crc32(file.data)) {
			return error(406, "crc32 not match");
		}
		return store(scope, req.param("key"), file.contentType, file.data);
	}

	private Reply store(String scope, String key, String contentType, byte[] data) throws Exception {
		String hash = etag(data);
		String k = key == null ? hash : key;
		int colon = scope.indexOf(':');
		if (colon >= 0 && !scope.substring(colon + 1).equals(k)) {
			return error(403, "key doesn't match with scope");
		}
		state.storeFile(k, contentType, data);
		JSONObject o = new JSONObject(true);
		o.put("hash", hash);
		o.put("key", k);
		return withReqId(Reply.json(200, o));
	}

	private Reply chunkReply(Request req, String ctx, int offset) throws Exception {
		JSONObject o = new JSONObject(true);
		o.put("ctx", ctx);
		o.put("checksum", etag(req.body));
		o.put("crc32", crc32(req.body));
		o.put("offset", offset);
		o.put("host", "http://" + (req.host.isEmpty() ? HOSTS[0] : req.host));
		o.put("expired_at", State.now() + 7 * 24 * 3600);
		return withReqId(Reply.json(200, o));
	}

	/** The token's scope when its signature and deadline check out, else null. */
	static String checkToken(String token) {
		if (State.blank(token)) {
			return null;
		}
		String[] parts = token.trim().split(":");
		if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(b64(sign(parts[2])))) {
			return null;
		}
		JSONObject policy;
		try {
			policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			return null;
		}
		String scope = policy.getString("scope");
		if (State.blank(scope) || policy.getLongValue("deadline") < State.now()) {
			return null;
		}
		return scope;
	}

	private static byte[] sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String b64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/** Qiniu's content hash: SHA-1 of the data (of the 4 MB blocks' SHA-1s when bigger), prefixed. */
	private static String etag(byte[] data) throws GeneralSecurityException {
		if (data.length <= BLOCK_SIZE) {
			return prefixed((byte) 0x16, MessageDigest.getInstance("SHA-1").digest(data));
		}
		MessageDigest all = MessageDigest.getInstance("SHA-1");
		for (int off = 0; off < data.length; off += BLOCK_SIZE) {
			MessageDigest one = MessageDigest.getInstance("SHA-1");
			one.update(data, off, Math.min(BLOCK_SIZE, data.length - off));
			all.update(one.digest());
		}
		return prefixed((byte) 0x96, all.digest());
	}

	private static String prefixed(byte prefix, byte[] sha1) {
		byte[] out = new byte[sha1.length + 1];
		out[0] = prefix;
		System.arraycopy(sha1, 0, out, 1, sha1.length);
		return b64(out);
	}

	private static Reply error(int status, String message) {
		JSONObject o = new JSONObject(true);
		o.put("error", message);
		return withReqId(Reply.json(status, o));
	}

	private static Reply withReqId(Reply r) {
		return r.header("X-Reqid", State.randomText(16)).header("X-Log", "backend");
	}
}
