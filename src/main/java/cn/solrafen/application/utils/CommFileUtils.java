/*
 * Derives a local file name from an image URL and ensures it has an extension.
 */
package cn.solrafen.application.utils;

/**
 * 文件名工具
 */
public class CommFileUtils {

	/**
	 * 取网络图片地址最后一段作为文件名 (去掉 ? 和 # 之后的部分); 没有后缀时补上 ".jpg"
	 */
	public static String getFileNameCloudSuffix(String url) {
		String name = url;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		// A dot at index 0 also counts as no extension, so "a/pic?x=1" gives "pic.jpg" and an
		// empty segment gets the current millis.
		if (name.lastIndexOf('.') <= 0) {
			name = (name.length() == 0 ? String.valueOf(System.currentTimeMillis()) : name) + ".jpg";
		}
		return name;
	}
}
