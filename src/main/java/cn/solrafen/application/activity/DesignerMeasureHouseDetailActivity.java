/*
 * Shows one measured-house record: bodymethod fetches it by the id taken from the launching
 * intent, then fills a header with the owner's details, a footer with the creation date and a list
 * of its photos sorted by type. dataList is shared by the fetch callback, the adapter, the gallery
 * click handler and the add-photos intent. When the edit-again event arrives, the subscriber
 * rebuilds the header, empties the list and fetches again. The next successful fetch then posts
 * the updated record with its first photo as the cover image.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.domain.MeasureHouse;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.ProgressManager;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class DesignerMeasureHouseDetailActivity extends	BaseActivity {
	@ViewInject(R.id.lv_measure_house_detail)
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Created once in the constructor and never reassigned; it is filled by the fetch callback and
	 * emptied only by the edit-again subscriber, so the adapter and both intents always see the
	 * same list.
	 */
	private List<KeyAndValue> dataList;
	/**
	 * Built lazily on the first successful fetch and kept for the activity's lifetime, so later
	 * fetches only change its text and never add a second footer.
	 */
	private TextView footerView;
	private String intentHouseId;
	private MeasureHouse measureHouse;
	private View headView;
	/**
	 * Set by the edit-again subscriber and not reset in this class, so once it is true every later
	 * successful fetch also posts the edit event.
	 */
	private boolean onEditAgain;

	public DesignerMeasureHouseDetailActivity() {
		dataList = new ArrayList<KeyAndValue>();
	}

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_designer_measure_house_detail);
		ViewUtils.inject(this);
		// Sent to the server as progressHouseId; if the extra is absent this stays null.
		intentHouseId = getIntent().getStringExtra("String_id");
	}

	@Override
	protected void initHeadView() {
		this.findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) this.findViewById(R.id.txt_head_middle)).setText("我的量房");
		((TextView) this.findViewById(R.id.txt_head_right)).setText("补充照片");
		this.findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AddDesignerMeasureHouseActivity.class);
				intent.putExtra("Domain_MeasureHouse", measureHouse);
				intent.putExtra("List_MeasureHouse", (Serializable)dataList);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initView() {
		headView = null;
		// Each call inflates a new header, which is why the subscriber removes the old one before
		// calling this again.
		headView = View.inflate(mContext, R.layout.part_measure_house_head, null);
		listView.addHeaderView(headView);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}

	private void getDataFromServer() {
		CustomDialog.showProgressDialog(mContext);
		Map<String, String> params = new HashMap<String, String>();
		params.put("progressHouseId", intentHouseId);
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://api.example/?method=getProgressHouse", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				// The body is parsed only when both the outer return code and the inner business
				// code equal 1; any other value just logs.
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					try {
						int code = parserJsonCode(jsonStr);
						switch (code) {
						case 1: // 服务器处理业务请求成功
							String data = getJson4Key(jsonStr, "data");
							MeasureHouse parseObject = JSON.parseObject(data, MeasureHouse.class);
							measureHouse = parseObject; //设置全局
							String images = parseObject.getImages();
							List<KeyAndValue> parserList = JSON.parseArray(images, KeyAndValue.class);
							// With a null or empty image array neither the header nor the list is
							// filled, though the progress dialog is still closed below.
							if(parserList !=null&&parserList.size()>0){
								fillHeadUiData(parseObject);
								// Orders photos by ascending type, e.g. types 3, 1, 2 become 1, 2,
								// 3; Collections.sort is stable, so photos of equal type keep
								// their server order.
								Collections.sort(parserList, new Comparator<KeyAndValue>() {
									@Override
									public int compare(KeyAndValue lhs, KeyAndValue rhs) {
										return lhs.getType()>rhs.getType()?1:(lhs.getType()==rhs.getType()?0:-1);
									}
								});
								// Appends rather than replaces, so it relies on dataList being
								// empty before the fetch, which the subscriber ensures by clearing
								// it.
								dataList.addAll(parserList);
								adapter.notifyDataSetChanged();
								if(onEditAgain){ //修改过
									// After sorting, index 0 holds a photo of the lowest type, and
									// it becomes the record's cover image in the posted event.
									measureHouse.setImage(dataList.get(0).getImage());
									EventBus.getDefault().post(measureHouse, "onEditMeasureHouseSuccess");
								}
							}
							break;

						default: // 服务器处理业务请求开小差
							Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default: // 请求接口，返回异常
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}
	
	/**
	 * Reacts to a successful re-edit by resetting the header and the list and fetching the record
	 * again.
	 */
	@Subscriber(tag = "onMeasureHouseEditAgainSuccess")
	private void onMeasureHouseEditAgainSuccess(String s) {
		onEditAgain = true;
		listView = (ListView) findViewById(R.id.lv_measure_house_detail);
		// The old header must go before initView adds a fresh one; otherwise the list would show
		// two headers.
		listView.removeHeaderView(headView);
		dataList.clear();
		initView();
		getDataFromServer();
	}
	
	@Override
	protected void bodymethod() {
		getDataFromServer();
	}
	
	private void fillHeadUiData(MeasureHouse item){
		TextView txtNickname = (TextView) headView.findViewById(R.id.txt_pmhh_username);
		TextView txtUserType = (TextView) headView.findViewById(R.id.txt_pmhh_typename);
		TextView txtRoomNumber = (TextView) headView.findViewById(R.id.txt_roomNumber);
		TextView txtCellName = (TextView) headView.findViewById(R.id.txt_cellName);
		TextView txtAddress = (TextView) headView.findViewById(R.id.txt_cellAddress);
		TextView txtContent = (TextView) headView.findViewById(R.id.txt_pmhh_content);
		typefaceManager.setTextViewTypeface(txtNickname);
		typefaceManager.setTextViewTypeface(txtUserType);
		typefaceManager.setTextViewTypeface(txtRoomNumber);
		typefaceManager.setTextViewTypeface(txtCellName);
		typefaceManager.setTextViewTypeface(txtAddress);
		typefaceManager.setTextViewTypeface(txtContent);
		typefaceManager.setTextViewTypeface((TextView)headView.findViewById(R.id.txt1));
		typefaceManager.setTextViewTypeface((TextView)headView.findViewById(R.id.txt2));
		typefaceManager.setTextViewTypeface((TextView)headView.findViewById(R.id.txt3));
		
		txtNickname.setText(item.getNickname());
		// userType arrives as a string and must hold an integer, or parseInt throws
		// NumberFormatException.
		txtUserType.setText(AppUser.getStringFromType2(Integer.parseInt(item.getUserType())));
		txtRoomNumber.setText(item.getFloor());
		txtCellName.setText(item.getUnit());
		txtAddress.setText(item.getAddress());
		txtContent.setText(item.getContent());
		ImageView imgPortrait = (ImageView) headView.findViewById(R.id.img_pmhh_portrait);
		imageLoader.displayImage(item.getAvatar(), imgPortrait, optionsPortrait);
		// The footer is created and attached only once; the date text below is refreshed on every
		// call.
		if(footerView==null){
			footerView = new TextView(mContext);
			footerView.setPadding(0, 0, 40, 0);
			footerView.setBackgroundColor(getResources().getColor(R.color.app_white));
			footerView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ADKDisplayUtil.dip2px(mContext, 35));
			footerView.setLayoutParams(params);
			typefaceManager.setTextViewTypeface(footerView);
			listView.addFooterView(footerView);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("M月dd日");
		// createTime is in seconds and is multiplied by 1000 for Date's milliseconds, e.g. 86400
		// becomes 86400000; the pattern prints the month unpadded and the day padded to two
		// digits.
		String time = sdf.format(new Date(Long.parseLong(item.getCreateTime()) * 1000));
		footerView.setText(time);
	}
	
	private class MyAdapter extends BaseAdapter {
		/**
		 * Photo width in pixels, computed once per adapter; the height is two thirds of it.
		 */
		private int picSize;
		
		public MyAdapter(){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Screen width minus 80dp, e.g. a 1080px-wide screen at density 3 gives 1080 - 240 =
			// 840.
			picSize = dm.widthPixels-(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, dm);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads items straight from dataList, so this is not consulted there.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_measure_house_detail, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				typefaceManager.setTextViewTypeface(holder.txtPicType);
				// Integer division runs before the multiply, so 840 gives 280*2 = 560, and 841
				// also gives 560.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(picSize, picSize/3*2);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin = ADKDisplayUtil.dip2px(mContext, 10);
				holder.imgPic.setLayoutParams(params);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// 复用视图时先清除旧图片
				holder.imgPic.setDrawingCacheEnabled(true);
				if (holder.imgPic.getDrawingCache() != null) {
					holder.imgPic.setImageBitmap(null);
				}
				holder.imgPic.setDrawingCacheEnabled(false);
			}
			KeyAndValue item = dataList.get(position);
			// This position excludes the list header, so it equals the photo's index in dataList;
			// the click handler reads it back as the gallery start index.
			holder.imgPic.setTag(position);
			
			imageLoader.displayImage(item.getImage(), holder.imgPic);
			holder.txtPicType.setText(ProgressManager.getProgressPicTypeString(item.getType()));
			holder.imgPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is read at click time rather than captured, so a recycled view opens
					// the photo it currently shows.
					Integer index = (Integer) v.getTag();
					StringBuffer urlBuffer = new StringBuffer();
					StringBuffer typeBuffer = new StringBuffer();
					// Joins every photo URL and its readable type name into two parallel
					// comma-separated strings, each ending with a comma, e.g. "a,b," for two
					// images.
					for (int i = 0; i < dataList.size(); i++) {
						KeyAndValue keyAndValue = dataList.get(i);
						urlBuffer.append(keyAndValue.getImage()).append(",");
						typeBuffer.append(ProgressManager.getProgressPicTypeString(keyAndValue.getType())).append(",");
					}
					Intent intent = new Intent(mContext, ViewPagerGalleryTitleTypeActivity.class);
					intent.putExtra("String_images", urlBuffer.toString());
					intent.putExtra("String_types", typeBuffer.toString());
					intent.putExtra("int_index", index);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder{
			/**
			 * Both fields are filled by ViewUtils.inject when a row is first inflated.
			 */
			@ViewInject(R.id.img_imhd_pic) ImageView imgPic;
			@ViewInject(R.id.txt_imhd_picType) TextView txtPicType;
		}
	}
	
}
