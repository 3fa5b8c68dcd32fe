/*
 * Lets the user pick one of nine fixed identities and submit the choice to the server. initView
 * builds the option list, and fillUI inflates one row per option, tagging each row with its list
 * index. Tapping a row selects that option and clears all the others. The header submit button
 * checks that some option is selected and shows a confirmation popup, whose continue button calls
 * updateUserInfo. On return code 1, the parsed user is posted over EventBus, the chosen type is
 * written to preferences, and the screen closes after a short delay.
 */
package cn.solrafen.application.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class IdentitySelectActivity extends BaseActivity {

	@ViewInject(R.id.linear_ais_container)
	private LinearLayout linearContainer;

	/**
	 * Option list shared by the row click handlers, the submit check and updateUserInfo. At most
	 * one entry has isSelect true, because a row click clears every other entry.
	 */
	List<KeyAndValue> data = new ArrayList<KeyAndValue>();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private int selectIndex = 0;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_identity_select);
		// Injection runs after setContentView so that the annotated container exists in the
		// inflated layout when it is looked up.
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("用户身份");
		((TextView) findViewById(R.id.txt_head_right)).setText("提交");
		findViewById(R.id.txt_head_right).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stops at the first selected entry and asks for confirmation. Only when
						// no entry is selected does the loop finish and show the prompt toast.
						for (int i = 0; i < data.size(); i++) {
							KeyAndValue keyAndValue = data.get(i);
							if (keyAndValue.isSelect) {
								showComfrimPopup("身份一旦选择将不能更改，您所有拥有的功能权限也随之更改。是否继续选择");
								return;
							}
						}
						ToastUtil.showShort(mContext, "请选择身份");
					}
				});
	}

	/**
	 * 弹出确认框
	 * 
	 * @param title
	 */
	private void showComfrimPopup(String title) {
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(
				thisActivity, mContext);
		popupWindows.setTitle(title);
		String[] strArr = new String[] { "继续" };
		int[] strIds = new int[] { R.color.app_decorate_red };
		View.OnClickListener[] listeners = new View.OnClickListener[] { new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindows.dismiss();
				// 提交服务器
				updateUserInfo();
			}
		}
		};
		// The three arrays are parallel, giving one label, colour and listener per popup button;
		// here there is a single continue button.
		popupWindows.init(strArr, strIds, listeners);
		// The popup is anchored to the same header view that triggered it.
		popupWindows.show(findViewById(R.id.txt_head_right));
	}

	@Override
	protected void initView() {
		// 获取TypefaceManager的实例类
		TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);

		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ais_txt0));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ais_txt1));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ais_txt2));

		// Ids 1 to 9 are what updateUserInfo sends as the type parameter. fillUI adds rows in this
		// list order, which the row tags depend on.
		data.add(new KeyAndValue(1, "设计师", false));
		data.add(new KeyAndValue(2, "效果图", false));
		data.add(new KeyAndValue(3, "施工图", false));
		data.add(new KeyAndValue(4, "工长", false));
		data.add(new KeyAndValue(5, "监理", false));
		data.add(new KeyAndValue(6, "建材商", false));
		data.add(new KeyAndValue(7, "装饰公司", false));
		data.add(new KeyAndValue(8, "设计工作室", false));
		data.add(new KeyAndValue(9, "专业施工", false));
		fillUI();
	}

	@Override
	protected void bodymethod() {

	}

	// ------- 自定义方法------
	private void fillUI() {
		for (int i = 0; i < data.size(); i++) {
			KeyAndValue keyAndValue = data.get(i);
			View view = View.inflate(mContext, R.layout.item_identity_select,
					null);
			// The tag holds the list index so a click can map its row back to data. This relies on
			// the container holding only these rows, added in list order.
			view.setTag(i);// 设置tag标识
			TextView txtName = (TextView) view.findViewById(R.id.txt_iis_txt);
			txtName.setText(keyAndValue.name);
			typefaceManager.setTextViewTypeface(txtName);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer index = (Integer) v.getTag();
					int childCount = linearContainer.getChildCount();
					for (int j = 0; j < childCount; j++) {
						View childView = linearContainer.getChildAt(j);
						ImageView imgPic = (ImageView) childView
								.findViewById(R.id.img_iis_pic);
						// Example: tapping the third row gives index 2, so child 2 gets the
						// selected icon and data.get(2) becomes selected, while every other child
						// and entry is cleared.
						if (index == j) {
							imgPic.setImageResource(R.drawable.ic_select);
							data.get(j).isSelect = true;
						} else {
							imgPic.setImageResource(R.drawable.ic_unselect);
							data.get(j).isSelect = false;
						}
					}

				}
			});
			linearContainer.addView(view);
		}
	}

	/**
	 * 上传用户信息到服务器
	 */
	protected void updateUserInfo() {
		CustomDialog.showProgressDialog(mContext);
		Map<String, String> params = new HashMap<String, String>();
		// Concatenating with an empty string turns the numeric user id into the String the
		// parameter map needs.
		params.put("uid", UserManager.getUserID(mSetting) + "");
		// Since at most one entry is selected, type is put at most once. The submit button only
		// reaches this method after finding a selection.
		for (int i = 0; i < data.size(); i++) {
			KeyAndValue keyAndValue = data.get(i);
			if (keyAndValue.isSelect) {
				params.put("type", keyAndValue.id + "");
			}
		}

		NetworkEngine networkEngine = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Volley);
		networkEngine.getData4VolleyPost("http://appserver.example/?method=updateUserInfo", params,
				new INetMethod.ICallback() {
					@Override
					public void onSuccess(String jsonStr) {
						// Only return code 1 is handled as success. Any other code is just logged,
						// and the dialog is closed below.
						int returnCode = getReturnCode(jsonStr);
						switch (returnCode) {
						case 1:
							try {
								// This local JSONObject named data shadows the option list field,
								// so the loop below reaches the list through
								// IdentitySelectActivity.this.
								JSONObject data = new JSONObject(jsonStr);
								String userStr = data.getString("user");
								AppUser appUser = JSON.parseObject(userStr,
										AppUser.class);
								// 通知更新界面...
								EventBus.getDefault().post(appUser,
										"ChangeUserInfoSuccess");
								// Recomputes the chosen id for storage; it stays 0 if no entry is
								// selected.
								int type = 0;
								for (int i = 0; i < IdentitySelectActivity.this.data.size(); i++) {
									KeyAndValue keyAndValue = IdentitySelectActivity.this.data
											.get(i);
									if (keyAndValue.isSelect) {
										type = keyAndValue.id;
									}
								}
								SharedPreferences.Editor edit = mSetting.edit();
								edit.putInt(UserManager.TYPE, type);
								edit.commit();
								ToastUtil.showShort(mContext, "修改成功");
								// Finishing 500 ms later leaves the success toast showing briefly
								// before the screen closes.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										finish();
									}
								}, 500);

							} catch (JSONException e) {
								e.printStackTrace();
								// A parse failure still reaches the dialog close below, because
								// the catch does not return.
								ToastUtil.showShort(mContext, "提交失败，请重试");
							}
							break;

						default:
							Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
							break;
						}

						CustomDialog.closeProgressDialog();
					}

					@Override
					public void onError(Exception ex) {
						ex.printStackTrace();
						// A network failure closes the dialog and shows a toast; the selection is
						// kept, so the user can submit again.
						CustomDialog.closeProgressDialog();
						ToastUtil.showShort(mContext, "提交失败，请检查网络");
					}
				});
	}
}
