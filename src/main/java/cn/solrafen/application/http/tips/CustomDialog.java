/*
 * Keeps one spinner ProgressDialog in a static field that every caller shares. The one-argument
 * show creates and shows it only when none exists. The tips overload reuses any existing dialog
 * and replaces its message. closeProgressDialog dismisses the dialog and clears the field, so the
 * next show builds a new one.
 */
package cn.solrafen.application.http.tips;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class CustomDialog {

	private static final String TAG = "CustomDialog";
	public static ProgressDialog waitDialog;

	public static void showProgressDialog(Context mContext) {
		// If a dialog is already up, this call changes nothing, not even its message.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(mContext);
			waitDialog.setMessage("正在加载中");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.show();
		}
	}

	public static void showProgressDialog(Context mContext, String tips) {
		if (waitDialog == null) {

			Log.e(TAG, "showProgressDialog时，waitDialog为null");

			waitDialog = new ProgressDialog(mContext);
		} else {
			Log.e(TAG, "showProgressDialog时，waitDialog不为null");
		}
		waitDialog.setMessage(tips);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.show();
	}

	public static void closeProgressDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
			System.gc();

			Log.e(TAG, "closeProgressDialog时，waitDialog重置为null");

		}
	}

}
