/*
 * Computes the SHA-1 digest of the app's first signing certificate and formats it as
 * colon-separated uppercase hex.
 */
package cn.solrafen.application.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 应用签名证书的 SHA1 指纹 (高德key绑定所用)
 */
public class SHA1Util {

	/**
	 * 形如 "AB:CD:..." 的大写十六进制; 取不到签名时返回 null
	 */
	public static String getSHA1(Context context) {
		try {
			// Without GET_SIGNATURES the signatures field is not filled.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] digest = md.digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				if (i > 0) {
					sb.append(':');
				}
				// Masking with 0xFF turns the signed byte into 0..255; byte -1 gives "FF", and
				// byte 10 gives "A", which is padded to "0A".
				String hex = Integer.toHexString(0xFF & digest[i]).toUpperCase();
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception, so the caller gets null just as when there is no
		// signature.
		return null;
	}
}
