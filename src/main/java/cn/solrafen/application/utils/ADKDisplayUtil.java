/*
 * Static helpers for the screen's display metrics; dip2px rounds by adding 0.5 before cutting off
 * the fraction, so 3dp at density 1.5 gives 5.
 */
package cn.solrafen.application.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸相关工具
 */
public class ADKDisplayUtil {

	/**
	 * dp 转 px (四舍五入)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕的 DisplayMetrics (widthPixels/heightPixels)
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
