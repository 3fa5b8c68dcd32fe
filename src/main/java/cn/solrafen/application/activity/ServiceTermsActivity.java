/*
 * Builds the service-terms screen in code: initData loads a fixed table of string-resource IDs
 * into list, and bodymethod turns that table into TextViews appended in order to the injected
 * vertical container. Views go in reading order: first a centered bold heading and an
 * introduction, then for each section a bold title followed by its paragraphs. initData must run
 * before fillTerms, because fillTerms only reads what list already holds. With the current table
 * the container receives 2 + 13 titles + 39 paragraphs = 54 views.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务条款
 */
public class ServiceTermsActivity extends BaseActivity {

	/**
	 * Injected by ViewUtils.inject in setShowContentView, so it is null until that call. Every
	 * generated view is appended here.
	 */
	@ViewInject(R.id.linear_ast_container)
	private LinearLayout linearContainer;
	
	/**
	 * Holds one entry per terms section, in display order. initData fills it and fillTerms reads
	 * it; nothing clears it, so each further call to initData appends another full copy of the
	 * sections.
	 */
	private List<Terms> list = new ArrayList<ServiceTermsActivity.Terms>();

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_service_terms);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView)findViewById(R.id.txt_head_middle)).setText("服务条款");
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_head_middle));
	}

	@Override
	protected void initView() {
		initData();
	}

	/**
	 * Each Terms pairs a section-title string ID with the string IDs of its paragraphs. Nested
	 * numbering such as terms_4_4_1 goes into the same flat array, so sub-items render as ordinary
	 * paragraphs at the same indent.
	 */
	private void initData() {
		list.add(new Terms(R.string.terms_1, new int[]{R.string.terms_1_1}));
		list.add(new Terms(R.string.terms_2, new int[]{R.string.terms_2_1}));
		list.add(new Terms(R.string.terms_3, new int[]{R.string.terms_3_1,R.string.terms_3_2,R.string.terms_3_3,R.string.terms_3_4,R.string.terms_3_5,R.string.terms_3_6}));
		list.add(new Terms(R.string.terms_4, new int[]{R.string.terms_4_1,R.string.terms_4_2,R.string.terms_4_3,R.string.terms_4_4,R.string.terms_4_4_1,R.string.terms_4_4_2,R.string.terms_4_4_3,R.string.terms_4_4_4,R.string.terms_4_4_5,R.string.terms_4_4_6}));
		list.add(new Terms(R.string.terms_5, new int[]{R.string.terms_5_1,R.string.terms_5_2,R.string.terms_5_3,R.string.terms_5_4}));
		list.add(new Terms(R.string.terms_6, new int[]{R.string.terms_6_1,R.string.terms_6_1_1,R.string.terms_6_1_2,R.string.terms_6_1_3,R.string.terms_6_1_4,R.string.terms_6_1_a,R.string.terms_6_1_b}));
		list.add(new Terms(R.string.terms_7, new int[]{R.string.terms_7_1}));
		list.add(new Terms(R.string.terms_8, new int[]{R.string.terms_8_1}));
		list.add(new Terms(R.string.terms_9, new int[]{R.string.terms_9_1,R.string.terms_9_1_1,R.string.terms_9_1_2,R.string.terms_9_1_3}));
		list.add(new Terms(R.string.terms_10, new int[]{R.string.terms_10_1}));
		list.add(new Terms(R.string.terms_11, new int[]{R.string.terms_11_1}));
		list.add(new Terms(R.string.terms_12, new int[]{R.string.terms_12_1}));
		list.add(new Terms(R.string.terms_13, new int[]{R.string.terms_13_1}));
	}
	
	@Override
	protected void bodymethod() {
		fillTitleAndDes();
		fillTerms();
	}

	private void fillTitleAndDes() {
		TextView textView = new TextView(mContext);
		textView.getPaint().setFakeBoldText(true);
		// 设置布局
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, not dp. The heading gets only a 15 px top gap and spans the
		// full width, which lets CENTER gravity center its text on screen.
		params.setMargins(0, 15, 0, 0);
		textView.setLayoutParams(params);
		// 设置居中
		textView.setGravity(Gravity.CENTER);
		// 设置数据
		textView.setText(getResources().getString(R.string.terms_title));
		// 设置字体
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		//设置颜色
		textView.setTextColor(getResources().getColor(R.color.app_txt_black_dark));
		// 选择字体
		typefaceManager.setTextViewTypeface(textView);
		// 添加到容器
		linearContainer.addView(textView);
		// 介绍文字
		TextView txt = new TextView(mContext);
		// 设置布局
		LayoutParams pm = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pm.setMargins(20, 10, 20, 0);
		txt.setLayoutParams(pm);
		// 设置数据
		txt.setText(getResources().getString(R.string.terms_des));
		// 设置字体
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txt.setTextColor(getResources().getColor(R.color.app_txt_gary_dark));
		// 选择字体
		typefaceManager.setTextViewTypeface(txt);
		// 添加到容器
		linearContainer.addView(txt);
	}
	
	private void fillTerms() {
		// The outer loop emits one 16sp bold title per section, and the inner loop emits that
		// section's paragraphs in array order. For terms_6 that is 1 title plus 7 paragraphs, or 8
		// views.
		for (int i = 0; i < list.size(); i++) {
			Terms terms = list.get(i);
			// 标题
			TextView textView = new TextView(mContext);
			textView.getPaint().setFakeBoldText(true);
			// 设置布局
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Section titles get a 25 px top gap, larger than the 10 px between paragraphs, which
			// sets sections apart. The 20 px side margins match the paragraph indent.
			params.setMargins(20, 25, 20, 0);
			textView.setLayoutParams(params);
			// 设置数据
			textView.setText(getResources().getString(terms.title));
			// 设置字体
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			//设置颜色
			textView.setTextColor(getResources().getColor(R.color.app_txt_black_dark));
			// 选择字体
			typefaceManager.setTextViewTypeface(textView);
			// 添加到容器
			linearContainer.addView(textView);
			
			int[] items = terms.items;
			for (int j = 0; j < items.length; j++) {
				TextView txt = new TextView(mContext);
				// 设置布局
				LayoutParams pm = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				pm.setMargins(20, 10, 20, 0);
				txt.setLayoutParams(pm);
				// 设置数据
				txt.setText(getResources().getString(items[j]));
				// 设置字体
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setTextColor(getResources().getColor(R.color.app_txt_gary_dark));
				// 选择字体
				typefaceManager.setTextViewTypeface(txt);
				// 添加到容器
				linearContainer.addView(txt);
			}
		}
		
	}

	/**
	 * Holds resource IDs, not text; getString resolves them only when fillTerms builds the views.
	 * As a non-static inner class, each instance keeps a reference to the activity.
	 */
	class Terms{
		public int title;
		public int[] items;
		public Terms(int title, int[] items) {
			super();
			this.title = title;
			this.items = items;
		}
	}
	
}
