/*
 * Static helpers around the Android system: hiding or toggling the soft keyboard, reading the
 * app's own version code and name, measuring how much of a window the keyboard covers, and playing
 * the default notification sound with optional vibration. Screen metrics and dp conversion are
 * passed straight through to ADKDisplayUtil. The two version getters share one package lookup that
 * yields null on failure, and each turns that null into 0 or an empty string.
 */
package cn.solrafen.application.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * 系统相关工具: 软键盘、版本信息、提示音
 */
public class ADKSystemUtils {

	/**
	 * 隐藏当前焦点所在的软键盘
	 */
	public static void hideKeyboard(Activity activity) {
		// Without a focused view there is no token to hide against, so the decor view's window
		// token is used instead.
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * 强制弹出软键盘
	 */
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the keyboard: if it is hidden it is shown with SHOW_FORCED, and the second flag
		// governs hiding when it is already up.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * 当前应用的 versionCode, 取不到时为0
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 当前应用的 versionName, 取不到时为""
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * Looks up this app's own package with no extra flags; a NameNotFoundException is printed and
	 * becomes null, which both version getters check.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 根布局被软键盘遮住的高度: 整个窗口高度减去可见区域的底部. 键盘弹出时该值变大.
	 */
	public static int getKeyboardHeight(RelativeLayout rootView) {
		Rect rect = new Rect();
		rootView.getWindowVisibleDisplayFrame(rect);
		// For example, a root view 1920 px tall with a visible frame ending at 1200 gives 720;
		// when the visible frame reaches the bottom, the result is 0.
		return rootView.getRootView().getHeight() - rect.bottom;
	}

	public static DisplayMetrics getScreenSize(Activity activity) {
		return ADKDisplayUtil.getDisplayMetrics(activity);
	}

	public static int dip2px(Context context, float dpValue) {
		return ADKDisplayUtil.dip2px(context, dpValue);
	}

	/**
	 * 播放系统默认通知提示音; vibrate 为 true 时同时振动
	 */
	public static void playSound4Notification(Context context, boolean vibrate) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// getRingtone can return null, in which case the sound is skipped but vibration still
		// runs.
		if (ringtone != null) {
			ringtone.play();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// Vibrates for 300 milliseconds.
				vibrator.vibrate(300);
			}
		}
	}
}
