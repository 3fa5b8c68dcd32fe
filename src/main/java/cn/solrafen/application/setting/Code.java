package cn.solrafen.application.setting;

/**
 * 各类代码
 */
public class Code {

	/**
	 * 选择头像的方式; 调用方以 ordinal() 与 int 值比较, 顺序不可改变
	 */
	public enum SelectPortraitMode {
		/** 拍照 */
		camera,
		/** 本地相册 */
		localFile
	}
}
