/*
 * A dialog fragment, built in code, that shows an upload's tip text, a horizontal progress bar and
 * percent and count labels. setProgressTips may be called from any thread: it posts to the main
 * thread, stores the strings in fields and redraws if the views exist. onCreateView draws the
 * stored values, so updates made before the view exists are not lost. When the count shows done
 * reaching total, the dialog closes itself; if it is not resumed yet, it marks itself finished and
 * closes in onStart.
 */
package cn.solrafen.application.utils.tips;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 上传进度提示框: 参数 "tips" 为提示文字; setProgressTips("45%", "3/5") 更新进度,
 * 完成数等于总数时自行关闭
 */
public class UploadTipsDialogFragment extends DialogFragment {

	/**
	 * Bound to the main looper so that updates posted from worker threads touch the views on the
	 * UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private TextView txtTips;
	private TextView txtPercent;
	private TextView txtCount;
	private ProgressBar progressBar;

	/**
	 * The last reported values; they outlive the views, which are redrawn from them.
	 */
	private String percent = "0%";
	private String count = "";
	/**
	 * Set once every file is done; onStart reads it to close a dialog whose completion arrived
	 * while it was not resumed.
	 */
	private boolean finished;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is null when the fragment is not shown as a dialog, and the window settings
		// are skipped then.
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(false);
		}
		// 20 dp converted to pixels, for example 60 px at density 3; half of it is used as the
		// bar's top margin.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics());

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(padding, padding, padding, padding);
		root.setBackgroundColor(Color.WHITE);

		txtTips = new TextView(getActivity());
		txtTips.setTextColor(Color.DKGRAY);
		txtTips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		Bundle args = getArguments();
		txtTips.setText(args == null ? "" : args.getString("tips", ""));
		root.addView(txtTips);

		progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barParams.topMargin = padding / 2;
		root.addView(progressBar, barParams);

		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		txtPercent = new TextView(getActivity());
		txtCount = new TextView(getActivity());
		txtCount.setGravity(Gravity.END);
		// Zero width with weight 1 on each label gives the percent and count labels equal halves
		// of the row.
		row.addView(txtPercent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(txtCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Draws values that were set before this view existed.
		showProgress();
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (finished) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the views makes showProgress skip redraws until the view is created again.
		txtTips = null;
		txtPercent = null;
		txtCount = null;
		progressBar = null;
	}

	/**
	 * 更新进度
	 *
	 * @param percent    当前文件进度, 如 "45%"
	 * @param doneOfTotal 已完成数/总数, 如 "3/5"
	 */
	public void setProgressTips(final String percent, final String doneOfTotal) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				UploadTipsDialogFragment.this.percent = percent;
				UploadTipsDialogFragment.this.count = doneOfTotal;
				showProgress();
				if (isAllDone(doneOfTotal)) {
					finished = true;
					// Dismissing while not resumed is deferred; the finished flag lets onStart
					// close it later.
					if (isAdded() && isResumed()) {
						dismissAllowingStateLoss();
					}
				}
			}
		});
	}

	private void showProgress() {
		if (txtPercent == null) {
			return;
		}
		txtPercent.setText(percent);
		txtCount.setText(count);
		try {
			// Strips the percent sign, so "45%" gives 45; text that is not a number sets the bar
			// to 0.
			progressBar.setProgress(Integer.parseInt(percent.replace("%", "").trim()));
		} catch (NumberFormatException e) {
			progressBar.setProgress(0);
		}
	}

	private static boolean isAllDone(String doneOfTotal) {
		// "3/5" is not done, while "5/5" and "6/5" are; a total of 0, a null value or any other
		// shape never counts as done.
		String[] parts = doneOfTotal == null ? new String[0] : doneOfTotal.split("/");
		if (parts.length != 2) {
			return false;
		}
		try {
			int done = Integer.parseInt(parts[0].trim());
			int total = Integer.parseInt(parts[1].trim());
			return total > 0 && done >= total;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
