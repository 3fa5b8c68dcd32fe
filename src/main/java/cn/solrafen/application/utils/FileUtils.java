/*
 * A lazily created singleton that returns the public DCIM/Camera directory path, creating the
 * directory when it is absent.
 */
package cn.solrafen.application.utils;

import android.os.Environment;

import java.io.File;

/**
 * 文件目录工具 (单例)
 */
public class FileUtils {

	private static FileUtils inst;

	private FileUtils() {
	}

	/**
	 * synchronized keeps two threads from each creating an instance.
	 */
	public static synchronized FileUtils getInst() {
		if (inst == null) {
			inst = new FileUtils();
		}
		return inst;
	}

	/**
	 * 系统相册目录 (DCIM/Camera), 不存在时创建
	 */
	public String getSystemPhotoPath() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
