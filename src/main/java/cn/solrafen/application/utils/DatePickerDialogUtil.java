/*
 * Shows a DatePickerDialog and reports to a single callback. It reports each date change from the
 * picker's listener and from the dialog's set button, plus the dismissal with the last button
 * clicked.
 */
package cn.solrafen.application.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * 日期选择对话框
 */
public class DatePickerDialogUtil {

	public interface IDataPickerDialogCallBack {
		/** 对话框关闭; which 为最后点击的按钮 (DialogInterface.BUTTON_*), 未点按钮关闭时为0 */
		void onDialogDismiss(DialogInterface dialog, int which);

		/** 日期改变 (monthOfYear 从0开始) */
		void onDataChange(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * 显示日期选择对话框后立即返回; 每次选择改变都回调 onDataChange, 关闭时回调 onDialogDismiss
	 *
	 * @param month 从0开始的月份
	 */
	public static void showYearMonthDatePickerDialog(Context context, final IDataPickerDialogCallBack callBack,
			int year, int month, int day) {
		// A one-element array so the anonymous classes can write to it; it stays 0 if the dialog
		// closes without a button press, such as through the back key.
		final int[] lastWhich = new int[] { 0 };
		final DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
				callBack.onDataChange(view, y, monthOfYear, dayOfMonth);
			}
		}, year, month, day) {
			// Records the button before normal handling, which may close the dialog, so the
			// dismiss listener already sees the value.
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				lastWhich[0] = which;
				super.onClick(dialogInterface, which);
			}
		};
		// Re-initialising with the same date installs a change listener, so onDataChange fires on
		// every scroll; confirming then reports the final date once more through onDateSet.
		dialog.getDatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
				callBack.onDataChange(view, y, monthOfYear, dayOfMonth);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				callBack.onDialogDismiss(d, lastWhich[0]);
			}
		});
		dialog.show();
	}
}
