/*
 * Edits a house profile: an address picked from province, city and district wheels, text fields
 * for estate name, layout, area and budget, three label grids (people count and style pick one,
 * sub style picks many) and up to four plan images. Images sit in two lists: netImagePaths holds
 * remote addresses from a passed-in House, and paths holds local files added by the camera or by
 * picker events; the plan grid shows remote, then local, then an add tile. Submitting validates
 * the fields, uploads any local files through UploadManager and, once all uploads report back,
 * posts the form with the remote addresses and the uploaded keys. A successful reply is broadcast
 * on EventBus, marked in preferences, and the screen closes. bodymethod relies on the label lists
 * loaded in initView and on the views injected in setShowContentView.
 */
package cn.solrafen.application.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;
import cn.solrafen.application.activity.photo.utils.Bimp;
import cn.solrafen.application.base.BaseLocationSelectActivity;
import cn.solrafen.application.domain.House;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.HouseInfoManager;
import cn.solrafen.application.manager.QiniuManager;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.service.QiniuTokenService;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Fields used here but not declared here, such as mContext, mSetting, typefaceManager,
 * imageLoader, TAG, thisActivity and the province, city, district and zip code data, come from the
 * superclass chain.
 */
public class HouseInfoNewActivity extends BaseLocationSelectActivity
{
	// ---------------UI----------------
	@ViewInject(R.id.txt_ahin_editLocation)
	private TextView txtAddress;
	@ViewInject(R.id.edit_ahin_houseName)
	private EditText editHouseName;
	@ViewInject(R.id.edit_ahin_huxing)
	private EditText editHuxing;
	@ViewInject(R.id.edit_ahin_area)
	private EditText editArea;
	@ViewInject(R.id.edit_ahin_money)
	private EditText editMoney;
	@ViewInject(R.id.gv_ahin_peopleSelect)
	private GridView gridViewPeopleSelect;
	@ViewInject(R.id.gv_ahin_style)
	private GridView gridViewStyle;
	@ViewInject(R.id.gv_ahin_stylefu)
	private GridView gridViewStylefu;
	@ViewInject(R.id.gv_ahin_plan)
	private GridView gridViewPlan;
	@ViewInject(R.id.txt_ahin_planDes)
	private TextView txtPlanDes;

	// ---------------field------------------
	private String intentHouseID;
	// lable
	private List<KeyAndValue> peopleList;
	/**
	 * Selection state lives in each entry's isSelect flag; the grids draw it, and submitHouseInfo
	 * sends the position of the selected entry, the same number fillUI parses back into a flag.
	 */
	private List<KeyAndValue> styleList;
	// 风格
	private List<KeyAndValue> stylefuList;
	/**
	 * Each adapter holds the very list the click handlers change, so flipping isSelect and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	private MyGridViewAdapter peopleAdapter;
	private MyGridViewAdapter styleAdapter;
	private MyGridViewAdapter stylefuAdapter;
	private MyPlanAdapter planAdapter;
	// 图片最大可选上传数量
	private int maxPicNumber = 4;
	// add photo
	/** 拍照 */
	private static final int TAKE_PICTURE = 0;
	/** 本地选取 */
	private List<String> paths = new ArrayList<String>();
	/**
	 * Decoded local images keyed by file path, filled in MyPlanAdapter.loading so a path already
	 * decoded is not decoded again.
	 */
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Keys of the local images whose upload succeeded, appended from the upload callbacks, so
	 * their order follows completion rather than selection.
	 */
	private List<String> qiniuPaths = new ArrayList<String>();
	/**
	 * Remote image addresses taken from the incoming House; they fill the first grid positions and
	 * are sent back unchanged.
	 */
	private List<String> netImagePaths = new ArrayList<String>();// NetAlbum
	/**
	 * Target file of the latest camera request; kept in the instance state because the activity
	 * can be recreated while the camera app is in front.
	 */
	private String cameraFilePath = "";// 相机拍照保存路径
	private LocationPopupWindow locationPopupWindow;

	@Override
	protected void setShowContentView(Bundle save)
	{
		setContentView(R.layout.ac_house_info_new);
		ViewUtils.inject(this);
	}

	/**
	 * Wires the header; the right-hand text acts as the submit button and starts validation in
	 * checkInput.
	 */
	@Override
	protected void initHeadView()
	{
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("我的户型资料");
		((TextView) findViewById(R.id.txt_head_right)).setText("提交");
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_middle));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_right));
		// 提交
		findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				checkInput();
			}
		});
		// 过来的id
		Intent intent = HouseInfoNewActivity.this.getIntent();
		// The id extra is optional; without it intentHouseID stays null.
		if (intent.hasExtra("String_id"))
		{
			intentHouseID = intent.getStringExtra("String_id");
		}
	}

	/**
	 * Loads the three label lists that bodymethod wraps in adapters and starts QiniuTokenService
	 * before any upload can happen; submitPics2Qiniu later reads its token through SpManager.
	 */
	@Override
	protected void initView()
	{
		// 得到lable
		peopleList = HouseInfoManager.getPeopleList();
		styleList = HouseInfoManager.getStyleList();
		stylefuList = HouseInfoManager.getStylefuList();
		initTAG("HouseInfoNewActivity");
		// 启动service:获取七牛token
		startService(new Intent(mContext, QiniuTokenService.class));
		typefaceManager.setTextViewTypeface(editHouseName);
		typefaceManager.setTextViewTypeface(editHuxing);
		typefaceManager.setTextViewTypeface(editArea);
		typefaceManager.setTextViewTypeface(editMoney);
		typefaceManager.setTextViewTypeface(txtPlanDes);
		typefaceManager.setTextViewTypeface(txtAddress);
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phib00));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phib01));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phib02));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phib03));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phib04));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phib05));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_g01));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_g02));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_g03));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_g04));
	}

	/**
	 * 数据、事件
	 */
	@Override
	protected void bodymethod()
	{
		// 初始化适配器
		peopleAdapter = new MyGridViewAdapter(peopleList);
		// Adapters are built here rather than in initView because they need the label lists that
		// initView loads.
		gridViewPeopleSelect.setAdapter(peopleAdapter);
		styleAdapter = new MyGridViewAdapter(styleList);
		gridViewStyle.setAdapter(styleAdapter);
		stylefuAdapter = new MyGridViewAdapter(stylefuList);
		gridViewStylefu.setAdapter(stylefuAdapter);
		planAdapter = new MyPlanAdapter();
		gridViewPlan.setAdapter(planAdapter);
		// 过来的数据
		Intent intent = getIntent();
		// Prefilling has to come after planAdapter exists, because fillUI calls
		// notifyDataSetChanged on it.
		if (intent.hasExtra("House"))
		{
			House house = (House) intent.getSerializableExtra("House");
			fillUI(house);
		}
		// ********************************************************************************************************
		// 添加事件
		// ********************************************************************************************************
		// 选用户人数 & 选装修风格
		gridViewPeopleSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Single choice: every flag is cleared and then the tapped one is set, so exactly
				// one entry is selected after any tap.
				int size = peopleList.size();
				for (int i = 0; i < size; i++)
				{
					peopleList.get(i).isSelect = false;
				}
				peopleList.get(position).isSelect = true;
				peopleAdapter.notifyDataSetChanged();
			}
		});
		gridViewStyle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int size = styleList.size();
				for (int i = 0; i < size; i++)
				{
					styleList.get(i).isSelect = false;
				}
				styleList.get(position).isSelect = true;
				styleAdapter.notifyDataSetChanged();
			}
		});
		// 多选风格
		gridViewStylefu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Multiple choice: a tap flips only the tapped entry, leaving the others as they
				// are.
				boolean isSelect = stylefuList.get(position).isSelect;
				stylefuList.get(position).isSelect = !isSelect;
				stylefuAdapter.notifyDataSetChanged();
			}
		});
		// 添加事件
		gridViewPlan.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// The long press offers a one-item dialog whose only action deletes the image
				// under the pressed tile.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setItems(new String[] { "删除" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{

						Log.e(TAG, "长按 which = " + position);
						// 删除图片
						if (position < netImagePaths.size())
						{
							// Positions map to remote images first, then to local paths shifted by
							// netImagePaths.size(); with 2 remote and 1 local, position 2 removes
							// paths[0]. A long press on the add tile matches neither branch and
							// removes nothing.
							netImagePaths.remove(position);
						} else if (position < netImagePaths.size() + paths.size())
						{
							paths.remove(position - netImagePaths.size());
						}
						dialog.dismiss();
						// The grid count and the hint text both depend on the list sizes, so both
						// are refreshed after a removal.
						planAdapter.notifyDataSetChanged();
						// 提示框是否要显示
						showPlanDes();
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
				return true;
			}
		});
		// 添加事件
		gridViewPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// The add tile sits right after the last image. When four images fill the grid,
				// getCount returns 4, no position equals the total, and every tap opens the
				// preview instead.
				if (arg2 == ((paths.size() + netImagePaths.size())))// 添加图标的位置
				{
					// 选取 照相 or 从相册 快捷方式
					final PhotoPopupWindows popupWindows = new PhotoPopupWindows(HouseInfoNewActivity.this, mContext);
					// The popup offers the camera or the folder picker; each action dismisses the
					// popup after starting its work.
					String[] showTexts = { "拍照", "从相册选取" };
					int[] color = { R.color.app_txt_blue_dark, R.color.app_txt_blue_dark };
					View.OnClickListener[] listeners = new View.OnClickListener[] { new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							photo();
							popupWindows.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(mContext, ImageFolderActivity.class);
							// Remaining free slots, passed to the picker as int_max_number; with 1
							// remote and 2 local images this is 4 - 1 - 2 = 1.
							int maxSelect = maxPicNumber - netImagePaths.size() - paths.size();
							intent.putExtra("int_max_number", maxSelect);
							// 合成数据，传递过去
							if (paths.size() > 0)
							{
								// Local paths already chosen are sent joined with ';', the same
								// separator imageSelectComplete splits on when the picker reports
								// back.
								StringBuffer buffer = new StringBuffer();
								int len = paths.size();
								for (int i = 0; i < len; i++)
								{
									buffer.append(paths.get(i)).append(";");
								}
								intent.putExtra("paths_string", buffer.toString());
							}
							startActivity(intent);
							popupWindows.dismiss();
						}
					}, };
					popupWindows.init(showTexts, color, listeners);
					popupWindows.show(findViewById(R.id.img_head_back));
				} else
				{
					// 预览
					Intent intent = new Intent(mContext, ViewPagerGalleryActivity.class);
					// 合成数据，传递过去
					StringBuffer buffer = new StringBuffer();
					if (netImagePaths.size() > 0)
					{
						int len = netImagePaths.size();
						for (int i = 0; i < len; i++)
						{
							buffer.append(netImagePaths.get(i)).append(",");
						}
					}
					if (paths.size() > 0)
					{
						int len = paths.size();
						for (int i = 0; i < len; i++)
						{
							// 补上file://
							buffer.append("file://" + paths.get(i)).append(",");
						}
					}
					intent.putExtra("String_images", buffer.toString());
					Log.v(TAG, "传过去的图片String >> " + buffer.toString());
					intent.putExtra("int_index", arg2);
					startActivity(intent);
				}
				// 隐藏键盘
				ADKSystemUtils.hideKeyboard(HouseInfoNewActivity.this);
			}
		});
	}

	/**
	 * Copies a House into the form. members and style hold list positions and styleSmall holds
	 * comma-separated positions; "0,3" selects stylefuList entries 0 and 3. A value that is not a
	 * number, or is out of range, throws here.
	 */
	private void fillUI(House house)
	{
		txtAddress.setText(house.getArea());
		editArea.setText("" + house.getSquare());
		editHouseName.setText(house.getUnit());
		editHuxing.setText(house.getType());
		editMoney.setText("" + house.getBudget());
		// 人数Label
		if (!TextUtils.isEmpty(house.getMembers()))
		{
			int parseInt = Integer.parseInt(house.getMembers());
			peopleList.get(parseInt).isSelect = true;
		}
		// 单选风格
		if (!TextUtils.isEmpty(house.getStyle()))
		{
			int parseInt = Integer.parseInt(house.getStyle());
			styleList.get(parseInt).isSelect = true;
		}
		String[] split;
		// 多选风格
		String styleSmall = "";
		if (!TextUtils.isEmpty(house.getStyleSmall()))
		{
			styleSmall = house.getStyleSmall();
			if (styleSmall.contains(","))
			{
				split = styleSmall.split(",");
			} else
			{
				split = new String[1];
				split[0] = styleSmall;
			}
			for (int i = 0; i < split.length; i++)
			{
				int parseInt = Integer.parseInt(split[i]);
				stylefuList.get(parseInt).isSelect = true;
			}
		}
		// 图片
		String imgBig = house.getImgBig();
		// Stored image addresses are split on ';' and appended as remote entries, which always
		// come before any local paths in the grid.
		if (!TextUtils.isEmpty(imgBig))
		{
			String[] imgBigArr;
			if (imgBig.contains(";"))
			{
				imgBigArr = imgBig.split(";");
			} else
			{
				imgBigArr = new String[1];
				imgBigArr[0] = imgBig;
			}
			for (int i = 0; i < imgBigArr.length; i++)
			{
				netImagePaths.add(imgBigArr[i]);
			}
		}
		// The grid and the hint are refreshed once, after all remote images have been added.
		planAdapter.notifyDataSetChanged();
		showPlanDes();
	}

	/**
	 * 是否需要显示“提示图片长按可删除” --- > 由paths和netImagePaths的数量决定显示与否
	 */
	private void showPlanDes()
	{
		// The hint mentions tap-to-preview and long-press-to-delete only when at least one image
		// is present; with none it just states the limit.
		if (paths.size() > 0 || netImagePaths.size() > 0)
		{
			txtPlanDes.setText("最多可上传4张图片，轻击可预览，长按可删除");
		}
		if (paths.size() == 0 && netImagePaths.size() == 0)
		{
			txtPlanDes.setText("最多可上传4张图片");
		}
	}

	/**
	 * 提交
	 * 
	 */
	private void checkInput()
	{
		// Fields are checked in screen order and the first empty one stops submission with a
		// toast; the label grids and images are optional. Only local paths need uploading, so with
		// none the form is posted at once.
		String address = txtAddress.getText().toString().trim();
		if (TextUtils.isEmpty(address))
		{
			ToastUtil.showShort(mContext, "请选择省市区");
			return;
		}
		String area = editArea.getText().toString().trim();
		if (TextUtils.isEmpty(area))
		{
			ToastUtil.showShort(mContext, "请填写面积");
			return;
		}
		String houseName = editHouseName.getText().toString().trim();
		if (TextUtils.isEmpty(houseName))
		{
			ToastUtil.showShort(mContext, "请填写小区名称");
			return;
		}
		String huxing = editHuxing.getText().toString().trim();
		if (TextUtils.isEmpty(huxing))
		{
			ToastUtil.showShort(mContext, "请填写户型结构");
			return;
		}
		String money = editMoney.getText().toString().trim();
		if (TextUtils.isEmpty(money))
		{
			ToastUtil.showShort(mContext, "请填写装修预算");
			return;
		}
		if (paths.size() > 0)
		{
			submitPics2Qiniu(paths);
		} else
		{
			submitHouseInfo();// 没有图片
		}
	}

	/**
	 * 提交房屋信息
	 * 
	 */
	private void submitHouseInfo()
	{
		// Builds the form map. images holds the remote addresses followed by the uploaded keys,
		// comma-joined: remote [a, b] and keys [k] give "a,b,k". When both lists are empty, no
		// images key is sent at all.
		CustomDialog.showProgressDialog(mContext, "正在提交房屋资料");
		Map<String, String> params = new HashMap<String, String>();
		// images 可能由网络图片和本地图片构成
		String netImages = null;
		String qiniuImages = null;
		if (netImagePaths.size() > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (String path : netImagePaths)
			{
				sb.append(path).append(",");
			}
			String images = sb.toString().trim();
			// The list is non-empty here, so the buffer ends with a comma, and this cut removes
			// it.
			netImages = images.substring(0, images.length() - 1);
		}
		if (qiniuPaths.size() > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (String path : qiniuPaths)
			{
				sb.append(path).append(",");
			}
			String images = sb.toString().trim();
			qiniuImages = images.substring(0, images.length() - 1);
		}
		// 网络地址和七牛字符串都有
		if (netImages != null && qiniuImages != null)
		{
			params.put("images", netImages + "," + qiniuImages);
		}
		// 只有网络地址或者只有七牛地址或者都没有
		else
		{
			if (netImages == null && qiniuImages != null)
			{
				params.put("images", qiniuImages);
			} else if (netImages != null && qiniuImages == null)
			{
				params.put("images", netImages);
			}
		}
		// The house id comes from the stored user record, not from the intent extras.
		params.put("houseId", UserManager.getUser(mSetting).getHouseId() + "");
		params.put("area", txtAddress.getText().toString().trim());
		params.put("unit", editHouseName.getText().toString().trim());
		params.put("square", editArea.getText().toString().trim());
		params.put("budget", editMoney.getText().toString().trim());
		params.put("type", editHuxing.getText().toString().trim());
		// Sends the position of the flagged entry; when nothing is flagged the key is left out,
		// and if several were flagged the last position would win.
		for (int i = 0; i < peopleList.size(); i++)
		{
			KeyAndValue kav = peopleList.get(i);
			if (kav.isSelect)
			{
				params.put("members", i + "");
			}
		}
		// 装修风格
		for (int i = 0; i < styleList.size(); i++)
		{
			KeyAndValue kav = styleList.get(i);
			if (kav.isSelect)
			{
				params.put("style", i + "");
			}
		}
		// Selected sub styles are joined as positions with commas; entries 1 and 4 give "1,4".
		// With none selected the key is left out.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < stylefuList.size(); i++)
		{
			KeyAndValue kav = stylefuList.get(i);
			if (kav.isSelect)
			{
				sb.append(i + ",");
			}
		}
		String stylefu = sb.toString();
		if (!TextUtils.isEmpty(sb.toString()))
		{
			stylefu = stylefu.substring(0, stylefu.length() - 1);
			params.put("styleSmall", stylefu);
		}

		// Posts the form through the Volley engine; both callbacks close the progress dialog
		// opened at the top of this method.
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=updateHouse", params, new INetMethod.ICallback() {

			@Override
			public void onSuccess(String jsonStr)
			{
				// Only return code 1 counts as success; any other code is only logged, and the
				// screen stays open.
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode)
				{
				case 1:
					List<House> parserList = parserList(jsonStr, House.class, "house");
					if (parserList != null && parserList.size() > 0)
					{
						House house = parserList.get(0);
						// 发送通知
						EventBus.getDefault().post(house, "onSubmitNewHouseInfo");
						// 设置已经编辑
						SharedPreferences.Editor edit = mSetting.edit();
						// Records in the shared settings that the profile has been edited; commit
						// writes it synchronously before finish.
						edit.putInt(UserManager.HOUSE_HAS_EDIT, 1);
						edit.commit();
					}
					ToastUtil.showShort(mContext, "提交成功");
					finish();
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}
				// Closes the progress dialog whichever return code arrived.
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onError(Exception e)
			{
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	/**
	 * Uploads each local file under folderPath + random UUID + file suffix, using one
	 * UploadManager per file. results keeps one status per file, starting at Update_loading; each
	 * callback records success or failure, and when QiniuManager.isAllUpdateOver(results) returns
	 * true it calls submitHouseInfo with the keys that succeeded. Failed files are left out of
	 * images.
	 */
	protected void submitPics2Qiniu(List<String> file)
	{
		CustomDialog.showProgressDialog(mContext, "正在提交房屋资料");
		// Cleared first so that a repeated submission does not send keys from an earlier attempt a
		// second time.
		qiniuPaths.clear();
		final int[] results = new int[file.size()];
		// 获取人物路径
		String folderPath = QiniuManager.getInstance().getCurrentFolderPath();
		for (int i = 0; i < file.size(); ++i)
		{
			// A final copy of the loop index lets each callback write to its own slot in results.
			final int index = i;
			// imgName:: = 路径 + 名字 + 后缀
			UUID uuid = UUID.randomUUID();
			String picSuffix = QiniuManager.getInstance().getPicSuffix(file.get(i));
			// The random UUID gives each upload its own name even when two files share the same
			// name.
			String serverPath = folderPath + uuid + picSuffix;
			results[index] = QiniuManager.getInstance().Update_loading;
			// 上传
			UploadManager uploadManager = new UploadManager();
			uploadManager.put(file.get(i), serverPath, SpManager.getQiniuToken(mSetting),
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response)
						{
							if (info.isOK())
							{
								results[index] = QiniuManager.getInstance().Update_Success;
								// The key reported back is the server path chosen above, and that
								// is what gets sent in images.
								qiniuPaths.add(key);
							} else
							{
								results[index] = QiniuManager.getInstance().Update_Failure;
								Log.e(TAG, "七牛上传失败 > " + info.error);
							}
							// 所有图片是否都已上传结束
							if (QiniuManager.getInstance().isAllUpdateOver(results))
							{
								// 提交数据给服务器
								submitHouseInfo();
							}
						}
					}, null);
		}
	}

	/**
	 * Builds a new address picker on every tap, so the wheels always start from the first
	 * province.
	 */
	@OnClick(2131624628)
	public void editLocationClick(View v)
	{
		locationPopupWindow = new LocationPopupWindow();
		locationPopupWindow.init();
		locationPopupWindow.show(findViewById(R.id.txt_head_right));
	}

	/**
	 * Feeds the plan grid: remote images, then local files, then an add tile while there is room.
	 */
	private class MyPlanAdapter extends BaseAdapter
	{
		private int imageViewSize;

		public MyPlanAdapter()
		{
			initImageViewSize();
		}

		// 最多显示maxPicNumber张图片，未满时多出一个添加图标
		@Override
		public int getCount()
		{
			// The count stops at maxPicNumber: 1 remote and 2 local images give 4 tiles (3 images
			// plus the add tile), while 4 images give 4 tiles and no add tile.
			return (netImagePaths.size() + paths.size() < maxPicNumber) ? netImagePaths.size()
					+ paths.size() + 1
					: maxPicNumber;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;
			// Recycled views are reused as they are; size, scale type and tag are set only when a
			// view is first created.
			if (convertView == null)
			{
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(imageViewSize, imageViewSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag("" + position);
			} else
			{
				imageView = (ImageView) convertView;
			}
			// 加载图片
			Log.e(TAG, "getView() ...  position : " + position);
			if (position < netImagePaths.size())
			{
				imageLoader.displayImage(netImagePaths.get(position), imageView);
			} else if (position < netImagePaths.size() + paths.size())
			{
				imageLoader.displayImage("file://" + paths.get(position - netImagePaths.size()),
						imageView);
			} else
			{
				imageLoader.displayImage("drawable://2130837737", imageView);
			}
			return imageView;
		}

		/**
		 * Decodes a bitmap only for local paths not yet cached, keyed by path. A path that fails
		 * to decode is skipped, and the finally block then refreshes the grid and hint.
		 */
		public void loading()
		{
			try
			{
				int len = paths.size();
				for (int i = 0; i < len; i++)
				{
					String filePath = paths.get(i);
					if (!bitmaps.containsKey(filePath))
					{
						try
						{
							Bitmap bm = Bimp.revitionImageSize(filePath);
							bitmaps.put(filePath, bm);
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			} finally
			{
				// Because this sits in finally, the grid and the hint are refreshed even if
				// decoding throws an unchecked exception; each change to paths ends with this
				// call.
				planAdapter.notifyDataSetChanged();
				// 是否需要显示提示"最多可上传4张图片，轻击可预览，长按可删除"
				showPlanDes();
			}
		}

		/**
		 * 初始化控件宽高
		 */
		private void initImageViewSize()
		{
			// Four tiles per row: the screen width minus 45dp of total spacing, divided by 4. On a
			// 1080px screen where dip2px gives 135, each tile is (1080 - 135) / 4 = 236px.
			DisplayMetrics metrics = ADKDisplayUtil.getDisplayMetrics(mContext);
			// 控件的水平间隔总和
			int horizontalSpacingCount = ADKDisplayUtil.dip2px(mContext, 45);
			Log.e(TAG, " horizontalSpacingCount >>> " + horizontalSpacingCount);
			imageViewSize = (metrics.widthPixels - horizontalSpacingCount) / 4;
		}
	}

	/**
	 * Draws the label pills for whichever KeyAndValue list it is given; the look comes only from
	 * each entry's isSelect flag.
	 */
	private class MyGridViewAdapter extends BaseAdapter
	{
		// 3个排队小Layout，人数、装修风格、装修风格分
		private List<KeyAndValue> list;

		public MyGridViewAdapter(List<KeyAndValue> list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				// The holder is created and injected once per inflated view and then found again
				// through the view tag.
				convertView = View.inflate(mContext, R.layout.item_house_info_gv_select, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				typefaceManager.setTextViewTypeface(holder.txtContent);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			KeyAndValue knv = list.get(position);
			// 显示图标
			if (knv.isSelect)
			{
				// Both branches set the text colour and the background, so a recycled view never
				// keeps the look of the entry it showed before.
				holder.txtContent.setTextColor(Color.WHITE);
				holder.txtContent.setBackgroundColor(getResources().getColor(R.color.app_green));
			} else
			{
				holder.txtContent.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
				holder.txtContent.setBackgroundResource(R.drawable.corners_white_gray);
			}
			holder.txtContent.setText(knv.name);
			return convertView;
		}

		class ViewHolder
		{
			@ViewInject(R.id.txt_isg_content)
			TextView txtContent;
		}
	}

	/**
	 * 地址选择器
	 * 
	 */
	private class LocationPopupWindow extends PopupWindow implements OnWheelChangedListener
	{
		/**
		 * Inflated once in the constructor; init and the update methods look up the wheels and
		 * buttons inside it.
		 */
		private View root;
		// 省市区控件
		private WheelView mViewProvince;
		private WheelView mViewCity;
		private WheelView mViewDistrict;

		/**
		 * Full-screen and focusable; tapping the dimmed area (the root view) dismisses it, and
		 * every dismiss restores the window alpha.
		 */
		public LocationPopupWindow()
		{
			super();
			root = View.inflate(HouseInfoNewActivity.this.mContext, R.layout.location_popupwindow, null);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// PopupWindow only reacts to outside touches and the back key when it has a
			// background, hence the empty drawable.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setAnimationStyle(R.style.anim_popup_dir);
			setContentView(root);
			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if (isShowing())
					{
						dismiss();
					}
				}
			});
			setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss()
				{
					// 回复透明
					backgroundAlpha(1f);
				}
			});
		}

		/**
		 * The wheels must be found before listeners and data are attached, which is why
		 * setUpViews, setUpListener and setUpData run in that order.
		 */
		public void init()
		{
			setUpViews();
			setUpListener();
			setUpData();
			Button btnConfirm = (Button) root.findViewById(R.id.btn_lp_confirm);
			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					Log.v(TAG, "当前选中:" + mCurrentProviceName + "," + mCurrentCityName + "," + mCurrentDistrictName + ","
							+ mCurrentZipCode);
					// Province, city and district names are joined with no separator, and that
					// text is what gets sent as the area field.
					txtAddress.setText(mCurrentProviceName + mCurrentCityName + mCurrentDistrictName);
					dismiss();
				}
			});
			Button btnCancel = (Button) root.findViewById(R.id.btn_lp_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
			typefaceManager.setTextViewTypeface(btnConfirm);
			typefaceManager.setTextViewTypeface(btnCancel);
		}

		private void setUpViews()
		{
			mViewProvince = (WheelView) root.findViewById(R.id.id_province);
			mViewCity = (WheelView) root.findViewById(R.id.id_city);
			mViewDistrict = (WheelView) root.findViewById(R.id.id_district);
		}

		private void setUpListener()
		{
			mViewProvince.addChangingListener(this);
			mViewCity.addChangingListener(this);
			mViewDistrict.addChangingListener(this);

		}

		/**
		 * Fills the province wheel, then cascades: updateCities resets the city wheel, and the
		 * areas and zip code follow from it.
		 */
		private void setUpData()
		{
			initProvinceDatas();
			mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(HouseInfoNewActivity.this.mContext, mProvinceDatas));
			// 设置可见条目数量
			mViewProvince.setVisibleItems(7);
			mViewCity.setVisibleItems(7);
			mViewDistrict.setVisibleItems(7);
			updateCities();
			updateAreas();
		}

		private void updateCities()
		{
			// Reads the current province, resets the city wheel to its first entry and cascades to
			// the districts.
			int pCurrent = mViewProvince.getCurrentItem();
			mCurrentProviceName = mProvinceDatas[pCurrent];
			String[] cities = mCitisDatasMap.get(mCurrentProviceName);
			// A province with no city list gets a single empty entry, so the wheel still has one
			// item to show.
			if (cities == null)
			{
				cities = new String[] { "" };
			}
			mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(HouseInfoNewActivity.this.mContext, cities));
			mViewCity.setCurrentItem(0);
			updateAreas();
		}

		private void updateAreas()
		{
			int pCurrent = mViewCity.getCurrentItem();
			mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
			String[] areas = mDistrictDatasMap.get(mCurrentCityName);

			if (areas == null)
			{
				areas = new String[] { "" };
			}
			// The district wheel is reset to its first entry, and that entry becomes the current
			// district.
			mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(HouseInfoNewActivity.this.mContext, areas));
			mViewDistrict.setCurrentItem(0);
			mCurrentDistrictName = areas[0];
			updateZipCode(0);
		}

		private void updateZipCode(int newValue)
		{
			// Looks up the district by its wheel position and then the zip code by district name.
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
		}

		/**
		 * One listener serves all three wheels; a change refreshes only the wheels below the one
		 * that moved.
		 */
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue)
		{
			if (wheel == mViewProvince)
			{
				updateCities();
			} else if (wheel == mViewCity)
			{
				updateAreas();
			} else if (wheel == mViewDistrict)
			{
				updateZipCode(newValue);
			}
		}

		public void show(View parent)
		{
			// 隐藏键盘
			ADKSystemUtils.hideKeyboard(thisActivity);
			// 背景变暗
			backgroundAlpha(0.7f);
			// Shown at the bottom of the window of the given anchor view, after the keyboard is
			// hidden and the window dimmed to 0.7.
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}

		/**
		 * 设置添加屏幕的背景透明度
		 */
		public void backgroundAlpha(float bgAlpha)
		{
			// Dims the whole activity window behind the popup: 0.7 on show and 1 on dismiss.
			Window window = thisActivity.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = bgAlpha; // 0.0-1.0
			window.setAttributes(lp);
		}
	}

	// --------------ImageFile--------------------------------------------------------------------------
	/**
	 * 路径是否已在本地图片列表中
	 */
	private boolean isExist(String path)
	{
		// Linear search with exact string equality, used to skip paths that were already chosen.
		boolean flag = false;
		int len = paths.size();
		for (int i = 0; i < len; i++)
		{
			String p = paths.get(i);
			if (p.equals(path))
			{
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 图片删除【照片预览页面】
	 */
	@Subscriber(tag = "imageDeleteComplete")
	private void imageDeleteComplete(int index)
	{
		Log.v(TAG, "删除图片.....");
		// Removes the local path at the index sent with the event, then refreshes through loading.
		paths.remove(index);
		planAdapter.loading();
	}

	/**
	 * 图片选择完成【通知添加图片】
	 * 
	 */
	@Subscriber(tag = "imageSelectComplete")
	private void imageSelectComplete(String images)
	{
		// The picker sends paths joined with ';'; paths already in the list are skipped, so
		// selecting the same photo twice adds it once.
		String[] imageArr = images.split(";");
		Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);
		int len = imageArr.length;
		for (int i = 0; i < len; i++)
		{
			// 添加图片
			if (!isExist(imageArr[i]))
			{
				paths.add(imageArr[i]);
			}
		}
		planAdapter.loading();
	}

	/**
	 * 调用系统相机拍照
	 */
	public void photo()
	{
		// Photos go to a myimage folder on external storage, named by the current time in
		// milliseconds.
		String folderPath = Environment.getExternalStorageDirectory() + "/myimage/";
		File folderPathFile = new File(folderPath);
		// 文件夹不存在创建
		if (!folderPathFile.exists())
		{
			folderPathFile.mkdir();
		}
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(folderPathFile, String.valueOf(System.currentTimeMillis()) + ".jpg");
		// The path is stored before the camera starts, because the result intent does not carry it
		// back when EXTRA_OUTPUT is set.
		cameraFilePath = file.getPath();
		// 把文件地址转换成Uri格式
		Uri imageUri = Uri.fromFile(file);
		// 设置系统相机拍摄照片完成后图片文件的存放地址
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	// --------------ImageFile--------------------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the pending camera path across recreation so onActivityResult can still add the
		// photo.
		outState.putString("cameraFilePath", cameraFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to the current value when the saved state has no entry for the key.
		cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case TAKE_PICTURE:// 拍照
			Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
			// Adds the captured file only on RESULT_OK and only while the number of local paths is
			// below maxPicNumber.
			if (paths.size() < maxPicNumber && resultCode == RESULT_OK)
			{
				Log.e(TAG, "拍照后，进入if");
				paths.add(cameraFilePath);
				planAdapter.loading();
			}
			break;
		default:
			break;
		}
	}

}
