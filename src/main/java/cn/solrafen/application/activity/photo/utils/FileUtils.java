/*
 * Holds the path of a scratch folder on external storage and can delete that folder.
 */
package cn.solrafen.application.activity.photo.utils;

import android.os.Environment;

import java.io.File;

/**
 * 发布图片用的临时文件夹 (外部存储下的 formats/, 相册列表会把它过滤掉)
 */
public class FileUtils {

	public static final String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

	/**
	 * 删除临时文件夹及其中的文件
	 */
	public static void deleteDir() {
		File dir = new File(SDPATH);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		// Only plain files are removed, so if the folder holds a subfolder, the final dir.delete()
		// fails and the folder stays.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
