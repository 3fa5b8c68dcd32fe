/*
 * Shows a full-screen popup anchored at the bottom, with a generated column of buttons plus a
 * cancel button, and dims the activity window while it is open. Call init to add the buttons
 * before calling show; setTitle is optional. show hides the keyboard, sets window alpha to 0.7 and
 * displays the popup. The dismiss listener restores alpha to 1.0, so the dimming clears however
 * the popup closes.
 */
package cn.solrafen.application.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.manager.TypefaceManager;

public class PhotoPopupWindows extends PopupWindow {

	private Context mContext;
	private Activity mActivity;
	private View root;
	Button cancelBt;
	TextView txtTitle;

	private TypefaceManager typefaceManager;

	public PhotoPopupWindows(Activity activity, Context context) {
		super();
		mContext = context;
		mActivity = activity;

		typefaceManager = TypefaceManager.getInstance(context);

		// 界面实例化
		root = android.view.View.inflate(mContext, R.layout.item_popupwindows, null);
		
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		// PopupWindow needs a non-null background drawable for outside touches and the back key to
		// dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		this.setAnimationStyle(R.style.anim_popup_dir);
		setContentView(root);

		// The root fills the screen, so a tap anywhere outside the buttons reaches this listener
		// and closes the popup.
		root.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isShowing())
					dismiss();
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0f);
			}
		});

	}

	/**
	 * 设置标题
	 * @param title
	 */
	public void setTitle(String title){
        txtTitle = (TextView) root.findViewById(R.id.txt_ip_title);
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(title);
        typefaceManager.setTextViewTypeface(txtTitle);
    }
	
	/**
	 * The arrays run in parallel. btmName's length sets the button count, and listeners needs at
	 * least that many entries. colors may be null for default colors; an entry of -1 keeps the
	 * default, and any other entry is a color resource id. The container is not cleared, so
	 * calling init again adds more buttons.
	 */
	public void init(String[] btmName, int[] colors,
			View.OnClickListener[] listeners) {

		LinearLayout btnContainer = (LinearLayout) root.findViewById(R.id.ll_ip_btnContainer);
		LinearLayout.LayoutParams lp;
		//根据个数动态生成按钮
		for (int i = 0; i < btmName.length; i++) {
			Button button = new Button(mContext);
			// Each button is 50dp tall, converted to pixels, with a 1px top margin between
			// buttons.
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ADKSystemUtils.dip2px(mContext, 50f));
			lp.topMargin = 1;
			button.setLayoutParams(lp);
			button.setText(btmName[i]);
			button.setBackgroundResource(R.drawable.bt_nobgd);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			if(colors != null){
			    if(colors[i] != -1){
	                 button.setTextColor(mContext.getResources().getColor(colors[i])); 
			    }
	        }
			typefaceManager.setTextViewTypeface(button);
			button.setOnClickListener(listeners[i]);
			btnContainer.addView(button);
		}
		cancelBt = (Button) root.findViewById(R.id.item_popupwindows_cancel);
		typefaceManager.setTextViewTypeface(cancelBt);
		cancelBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public void show(View parent) {
	    ADKSystemUtils.hideKeyboard(mActivity);
	    backgroundAlpha(0.7f);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 设置背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// The alpha applies to the whole activity window, not to the popup.
		Window window = mActivity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		window.setAttributes(lp);
	}

}
