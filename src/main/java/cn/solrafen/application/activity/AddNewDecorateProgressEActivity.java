/*
 * Collects photos and three text fields for one decoration progress entry, uploads the photos
 * through QiniuManager, and then posts the form to the server. Photos come from the camera or from
 * ImageFolderActivity, chosen by the two toggle tabs. The list paths and the thumbnails in
 * linearPicContainer are kept in step: every add or delete touches both, and changeImgAddDes then
 * hides or shows the hint text. On a success reply the activity posts the returned detail and the
 * progress code on EventBus, then finishes.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseAddNewDecorateProgress;
import cn.solrafen.application.domain.DecorateProgressDetail;
import cn.solrafen.application.domain.DecorateProgressDetailsItem;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.QiniuManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.service.QiniuTokenService;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class AddNewDecorateProgressEActivity extends BaseAddNewDecorateProgress{
	
	private static final String TAG = "AddNewDecorateProgressAActivity";
	
	/**
	 * Local file paths of the chosen photos, in the order they were added. Entries are distinct
	 * when they come from the picker because of the isExist check, and this list is what gets
	 * uploaded.
	 */
	private List<String> paths = new ArrayList<String>();
	
	@ViewInject(R.id.txt_aandp_addImgDes) 
	private TextView txtAddImgDes;
	
	private DecorateProgressDetail intentDpd;
	@ViewInject(R.id.edit_aandp_content)
	private EditText editContent;
	@ViewInject(R.id.edit_aandp_price)
	private EditText editPrice;
	@ViewInject(R.id.edit_aandp_comment)
	private EditText editComment;
	
	@ViewInject(R.id.ll_aandp_picContainer)
	private LinearLayout linearPicContainer;
	
	/**
	 * Map of bitmaps by key.
	 */
	private Map<String, Bitmap> bitmaps = new HashMap<>();
	
	private PhotoPopupWindows popupWindows;

	@ViewInject(R.id.txt_asu_leftFragment)
	private TextView txtLeftFragment;
	@ViewInject(R.id.txt_asu_rightFragment)
	private TextView txtRightFragment;
	/**
	 * Request code for the camera intent, matched in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0x00;
	
	
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_add_new_decorate_progress_e);
		ViewUtils.inject(this);
	}
	
	@Override
	protected void initHeadView() {
		
		
		Intent intent = getIntent();
		intent.getStringExtra("String_title");
		String picDes = intent.getStringExtra("String_picDes");
		String content = intent.getStringExtra("String_content");
		
		// String_picDes and String_content are read from the launching intent and fill the hint
		// and description texts.
		txtAddImgDes.setText(String.format("添加%s处照片，\n具体参考帮助", picDes));
		editContent.setHint(String.format("%s说明  例:木工%s一个吊柜", content, content));
		// Drops the last character of content for the price hint, so content "ABC" gives
		// "新AB费用(元)". Content must therefore be non-null and at least one character long.
		editPrice.setHint(String.format("新%s费用(元)", content.substring(0, content.length() - 1)));
		
		findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);
		TextView txtRight = (TextView) findViewById(R.id.txt_head_right);
		txtRight.setText("上传");
		findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String content = editContent.getText().toString().trim();
				String price = editPrice.getText().toString().trim();
				String comment = editComment.getText().toString().trim();
				
				// The checks run in order, so only the first missing item is reported. Comment is
				// never required, and an entirely empty form gets its own message.
				if(TextUtils.isEmpty(content) && paths.size() == 0 && TextUtils.isEmpty(price) && TextUtils.isEmpty(comment)) {
					ToastUtil.showShort(mContext, "说点什么，或者上传个图片吧");
				}else if(paths.size() == 0) {
					ToastUtil.showShort(mContext, "请上传图片");
				}else if(TextUtils.isEmpty(content)) {
					ToastUtil.showShort(mContext, "请填写备注");
				}else if(TextUtils.isEmpty(price)) {
					ToastUtil.showShort(mContext, "请填写价格");
				}else {
					
					// Each photo is tagged with type "50"; startSubmit receives the same number of
					// types as paths.
					List<String> typeList = new ArrayList<>();
					for (int i = 0; i < paths.size(); i++) {
						typeList.add("50");
					}
					
					QiniuManager.getInstance().startSubmit(appContext, paths, typeList, new QiniuManager.OnUpdateQiniuSuccessListener() {
						
						@Override
						public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType) {
							
							// Runs only after startSubmit reports success, and it hands back the
							// stored paths with their types.
							submitNewProgressDetail(qiniuPaths, qiniuPathsType); 
						}
					}, getSupportFragmentManager());
				}
				
			}
		});
	}
	
	@Override
	protected void initView() {
		
		initImageViewSize();
		
		// typefaceManager comes from the base class, and these calls give the three inputs and the
		// hint a shared typeface.
		typefaceManager.setTextViewTypeface(editComment);
		typefaceManager.setTextViewTypeface(editContent);
		typefaceManager.setTextViewTypeface(editPrice);
		typefaceManager.setTextViewTypeface(txtAddImgDes);
		
	}
	
	@Override
	protected void bodymethod() {
		// The DecorateProgressDetail extra supplies the code sent with the request and posted on
		// success, so it must be present.
		intentDpd = (DecorateProgressDetail) getIntent().getSerializableExtra("DecorateProgressDetail");
	}
	
	
	/**
	 * 1 means the camera and 2 means the album. Each tab handler restyles both tabs only when the
	 * mode actually changes.
	 */
	private int uploadMode = 1;
	@OnClick(R.id.txt_asu_leftFragment)
	public void leftFragmentClick(View v) {
		if(uploadMode != 1){
			uploadMode = 1;
			
			txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_select);
			txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);
			
			txtLeftFragment.setTextColor(getResources().getColor(R.color.app_green));
			txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}
	@OnClick(R.id.txt_asu_rightFragment)
	public void rightFragmentClick(View v) {
		if(uploadMode != 2){
			uploadMode = 2;
			
			txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
			txtRightFragment.setBackgroundResource(R.drawable.store_title_right_select);
			
			txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
			txtRightFragment.setTextColor(getResources().getColor(R.color.app_green));
		}
	}
	private void entryModePage() {
		// Any value other than 1 opens the album.
		if(uploadMode == 1) {
			photo();
		}else {
			album();
		}
	}

	
	/**
	 * 提交已上传到七牛的图片路径及进度说明
	 */
	protected void submitNewProgressDetail(List<String> qiniuPaths, List<String> qiniuPathsType) {  
		
		String content = editContent.getText().toString().trim();
		String price = editPrice.getText().toString().trim();
		String comment = editComment.getText().toString().trim();
		
		// Builds indexed form keys. Two uploads give images[0], images[1], imgType[0], imgType[1],
		// and describe[0], describe[1], with each describe set to a single space. qiniuPathsType
		// must be at least as long as qiniuPaths.
		Map<String, String> requestMap = new HashMap<>();
		int size = qiniuPaths.size();
		for (int i = 0; i < size; i++) {
			requestMap.put("images["+i+"]", qiniuPaths.get(i)); 
			requestMap.put("imgType["+i+"]", qiniuPathsType.get(i)); 
			requestMap.put("describe["+i+"]", " "); 
		}
		requestMap.put("uid", UserManager.getUserID(mSetting) + "");
		// progressID must already be cached in MyApp, because toString is called on the value
		// directly.
		requestMap.put("progressId", MyApp.getInstance().getCache4Key("progressID").toString());
		requestMap.put("code", intentDpd.getCode());
		// Concatenating with an empty string sends the trimmed text as it is.
		requestMap.put("content", ""+content);
		requestMap.put("price", ""+price);
		requestMap.put("comment", ""+comment);
		NetworkEngine t = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		t.getData4VolleyPost("http://appserver.example/?method=saveProgressDetail", requestMap, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String json) {
				Log.e(TAG, "json >>> " + json);
				// getReturnCode comes from the base class. Code 0 restarts QiniuTokenService, code
				// 1 handles success, and any other code does nothing beyond closing the dialog
				// below.
				switch (getReturnCode(json)) {
				case 0:
					Log.e(TAG, "服务器返回失败！！！");
					//提交失败，刷新七牛Token
					startService(new Intent(mContext, QiniuTokenService.class)); 
					break;
				case 1:
					
					// The detail object's images field holds a JSON array, which is parsed into
					// KeyAndValue entries before the item is posted under
					// onSubmitProgressSuccessList.
					String detail = getJson4Key(json, "detail");
					if(!TextUtils.isEmpty(detail)) {
						DecorateProgressDetailsItem item = JSON.parseObject(detail, DecorateProgressDetailsItem.class);
						if(item != null) {
							String images = item.getImages();
							List<KeyAndValue> parseArray = JSON.parseArray(images, KeyAndValue.class);
							item.setImagesList(parseArray);
							EventBus.getDefault().post(item, "onSubmitProgressSuccessList");
						}else {
							Log.e(TAG, "解析返回的数据 null == item");
						}
					}
					
					
					//提交成功，请知会主页，刷新数据
					EventBus.getDefault().post(intentDpd.getCode(), "onSubmitSuccess");
					ToastUtil.showShort(mContext, "上传成功");
					finish();
					break;
				default:
					break;
				}
				// The progress dialog is closed for every return code, including after finish has
				// been called.
				CustomDialog.closeProgressDialog();
			}
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
				ToastUtil.showShort(mContext, "上传失败，请稍后重试");
			}
		});
		

	}
	
	
	
	
	@OnClick(R.id.img_pic)
	public void addPicClick(View v) {
		
		// The image button goes straight to the mode picked by the tabs and does not use the
		// popup.
		entryModePage();
	}
	
	
	private void showPopup() {
		// The popup is built once and reused on later calls.
		if(popupWindows == null) {
			popupWindows = new PhotoPopupWindows(thisActivity, mContext);
			popupWindows.init(new String[]{"拍照", "从相册选取"}, 
					   new int[]{R.color.app_txt_blue_dark, R.color.app_txt_blue_dark}, 
					   new View.OnClickListener[]{new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						photo();
						popupWindows.dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						album();
						popupWindows.dismiss();
					}
				}});
		}
		popupWindows.show(findViewById(R.id.img_head_back));
	}
	
	/**
	 * The camera writes to this path, but the result intent does not carry it, so it is remembered
	 * here until onActivityResult.
	 */
	private String cameraFilePath = "";
	@Subscriber(tag="imageSelectComplete")
	private void imageSelectComplete(String images){
		
		// Entries are separated by ";", and Java's split drops trailing empty pieces, so
		// "a.jpg;b.jpg;" yields two entries.
		String[] imageArr = images.split(";");
		Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length );
		
		int len = imageArr.length;
		for (int i = 0; i < len; i++) {
			// Paths already in the list are skipped, so reselecting a photo does not duplicate its
			// thumbnail.
			if(!isExist(paths, imageArr[i])) {
				paths.add(imageArr[i]);
				ImageView imageView = createImageView();
				imageView.setTag(R.id.tag_first, imageArr[i]);
				imageLoader.displayImage("file://"+imageArr[i], imageView);
				// Inserting at childCount - 1 places each thumbnail before the container's last
				// child.
				linearPicContainer.addView(imageView, linearPicContainer.getChildCount() - 1);
			}
		}
		
		changeImgAddDes();
	}
	@Subscriber(tag="imageDeleteComplete")
	private void imageDeleteComplete(int index){
		Log.v(TAG, "删除图片.....");
		// Removes by position in paths and leaves the thumbnails untouched.
		paths.remove(index);
	}
	
	//根据是否有照片，切换文字说明的显示
	private void changeImgAddDes() {
		if(paths.size() > 0) {
			txtAddImgDes.setVisibility(View.GONE);
		}else {
			txtAddImgDes.setVisibility(View.VISIBLE);
		}
	}
	
	//拍照
	private void photo() {
		// Creates the myimage folder under external storage if needed. The file is named by the
		// current time in milliseconds, for example 1700000000000.jpg.
		String path = Environment.getExternalStorageDirectory() + "/myimage/";
		File folderPath = new File(path);
		if (!folderPath.exists()) {//如果不存在
			folderPath.mkdir();
		}
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(folderPath, String.valueOf(System.currentTimeMillis()) + ".jpg");
		cameraFilePath = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}
	
	//相册
	private void album() {
		Intent intent = new Intent(mContext, ImageFolderActivity.class);
		// Sends the current selection as one string with a trailing separator, so [a, b] becomes
		// "a;b;".
		intent.putExtra("int_max_number", 999);
		if(paths.size() > 0) {
			StringBuffer sbf = new StringBuffer();
			int len = paths.size();
			for (int i = 0; i < len; i++) {
				sbf.append(paths.get(i)).append(";");
			}
			intent.putExtra("paths_string", sbf.toString());
		}
		startActivity(intent);
	}
	
	
	//**** 得到返回数据 ***
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera path across activity recreation while the camera app is in
		// front.
		outState.putString("cameraFilePath", cameraFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to the current value when the key is absent.
		cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:
			Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
			// A photo is added only when the camera returned RESULT_OK and fewer than 99 photos
			// are held. A cancelled capture adds nothing.
			if (paths.size() < 99 && resultCode == RESULT_OK) {
				Log.e(TAG, "拍照后，进入if");
				paths.add(cameraFilePath);
				
				ImageView imageView = createImageView();
				imageView.setTag(R.id.tag_first, cameraFilePath);
				imageLoader.displayImage("file://"+cameraFilePath, imageView);
				linearPicContainer.addView(imageView, linearPicContainer.getChildCount() - 1);
				
			}
			break;
		default:
			break;
		}
		
		// Runs for every request code, so the hint always reflects paths.
		changeImgAddDes();
	}
	
	
	//*** 创建照片控件 ***
	
	private int imageViewSize;
	private void initImageViewSize() {
		// Converts 60 dp to pixels once; createImageView uses the result for both width and
		// height.
		imageViewSize = ADKDisplayUtil.dip2px(this, 60);
		Log.e(TAG, " imageViewSize >>> " + imageViewSize);
	}
	
	@SuppressWarnings("deprecation")
	private ImageView createImageView() {
		ImageView imageView = new ImageView(mContext);
		imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);
		// Margins here are raw pixels, not dp.
		params.setMargins(6, 0, 6, 0);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Each thumbnail's click reads the path stored in its tag and opens a fresh one-item
		// confirm popup, which deletes that path's thumbnail and list entry.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//删除图片
				final String  uri = (String) v.getTag(R.id.tag_first);
				showDeletePopup(uri);
			}
			private void showDeletePopup(final String uri) {
				final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
				popupWindows.init(new String[]{"确定删除"}, 
						   new int[]{R.color.app_txt_blue_dark}, 
						   new View.OnClickListener[]{new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							removeLinearContainerPic4Uri(uri);
							
							popupWindows.dismiss();
						}
					}});
				popupWindows.show(findViewById(R.id.img_head_back));
			}
		});
		return imageView;
	}
	
	//删除选中的照片
	private void removeLinearContainerPic4Uri(String uri) {
		int uriIndex = -1;
		
		int childCount = linearPicContainer.getChildCount();
		// Casts every child to ImageView, so the container must hold only ImageViews. A child
		// without a tag never matches, and if paths repeat, the last match wins.
		for (int i = 0; i < childCount; i++) {
			ImageView imageview = (ImageView) linearPicContainer.getChildAt(i);
			String imguri = (String) imageview.getTag(R.id.tag_first);
			if(uri.equals(imguri)) {
				uriIndex = i;
			}
		}
		// When no thumbnail matches, paths is left unchanged.
		if(uriIndex != -1) {
			linearPicContainer.removeViewAt(uriIndex);
			removePathUri4Uri(paths, uri);
		}
		
		changeImgAddDes();
	}
	//删除path中对应的图片地址
	private void removePathUri4Uri(List<String> paths, String uri) {
		int size = paths.size();
		int removeIndex = -1;
		// Removes only the first equal entry, which is enough because paths holds no duplicates
		// from the picker.
		for (int i = 0; i < size; i++) {
			String path = paths.get(i);
			if(path.equals(uri)) {
				removeIndex = i;
				break;
			}
		}
		if(removeIndex != -1) {
			paths.remove(removeIndex);
		}
	}
}
