/*
 * Shows a loading tip as a view added straight to the WindowManager, through a lazily created
 * singleton. Both create methods build a view, store it in contentView and hand it to showTips. A
 * non-null contentView is the one marker that a tip is up. It blocks further creates, lets
 * changeTips update the text and tells removeTips what to take off the window manager saved by the
 * last showTips.
 */
package cn.solrafen.application.http.tips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;

public class WMHttpTipsImpl {

	private Context context;
	private View contentView;
	private WindowManager windowManager;
	private static WMHttpTipsImpl instance;

	private WMHttpTipsImpl() {
	}

	public static WMHttpTipsImpl getInstance() {
		if (instance == null) {
			instance = new WMHttpTipsImpl();
		}
		return instance;
	}

	/**
	 * 显示默认布局的提示
	 */
	public synchronized void createTips(Context context) {
		// Only one tip exists at a time. A call made while one is shown is ignored.
		if (contentView != null) {
			return;
		}
		RelativeLayout parentRL = new RelativeLayout(context);
		parentRL.setBackgroundColor(Color.parseColor("#ee000000"));

		ProgressBar progressBar = new ProgressBar(context);
		ViewGroup.LayoutParams pbLayoutParams = new ViewGroup.LayoutParams(50,
				50);
		progressBar.setLayoutParams(pbLayoutParams);
		// addView below applies these 300x300 centred parameters, which replace the 50x50 ones set
		// on the bar just above.
		RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
				300, 300);
		rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		parentRL.addView(progressBar, rlLayoutParams);

		contentView = parentRL;
		showTips(context, parentRL);
	}

	/**
	 * 显示语音布局的提示
	 */
	public synchronized void createTips2(Context context, String tips) {
		// Only one tip exists at a time, whichever method made it. A call made while one is
		// shown is ignored, including its text.
		if (contentView == null) {
			contentView = View.inflate(context, R.layout.loading_dialog, null);
			// A null or empty tips keeps whatever text the layout itself defines.
			if (tips != null && !tips.equals("")) {
				TextView txtHint = (TextView) contentView
						.findViewById(R.id.recording_hint);
				txtHint.setText(tips);
			}

			showTips(context, contentView);
		}
	}

	/**
	 * Does not record showView, so a view passed here directly is not tracked by contentView and
	 * removeTips will not remove it.
	 */
	public void showTips(Context context, View showView) {
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.CENTER;
		// Both sides use the screen width, giving a square a third of it wide, for example 360x360
		// pixels on a 1080-pixel-wide screen.
		params.width = outMetrics.widthPixels / 3;
		params.height = outMetrics.widthPixels / 3;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSPARENT;
		params.x = 0;
		params.y = 0;
		windowManager.addView(showView, params);
	}

	public void changeTips(String tips) {
		if (contentView != null) {
			// The default layout from createTips has no such view, so findViewById gives null and
			// the text change is skipped.
			TextView txtHint = (TextView) contentView
					.findViewById(R.id.recording_hint);
			if (txtHint != null) {
				txtHint.setText(tips);
			}
		}
	}

	public synchronized void removeTips() {
		if (contentView != null) {
			// Uses the window manager saved by the most recent showTips call.
			windowManager.removeView(contentView);
			contentView = null;
		}
	}

	public boolean isShow() {
		boolean flag = false;
		if (contentView != null) {
			flag = true;
		}
		return flag;
	}
}
