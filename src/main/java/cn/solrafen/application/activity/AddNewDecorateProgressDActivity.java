/*
 * Lets the user write text and attach photos for one construction-progress stage, uploads the
 * photos through QiniuManager, then posts the progress detail to the server. Two tabs set
 * uploadMode, which decides whether the add button opens the camera or the ImageFolderActivity
 * picker. Chosen images arrive through onActivityResult or the "imageSelectComplete" event, and
 * each one adds a path to paths and a thumbnail to linearPicContainer. Tapping a thumbnail offers
 * deletion, which removes the view and the path together. The header upload button hands paths to
 * QiniuManager, whose success callback passes the returned paths and types to
 * submitNewProgressDetail.
 */
package cn.solrafen.application.activity;

import android.app.Activity;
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

/**
 * 上传施工进展的界面
 *
 */
public class AddNewDecorateProgressDActivity extends BaseAddNewDecorateProgress {
    private static final String TAG = "AddNewDecorateProgressAActivity";
    @ViewInject(R.id.edit_aandp_content) /* 输入框 */
    private EditText editContent;
	@ViewInject(R.id.ll_aandp_picContainer)
	private LinearLayout linearPicContainer;
	@ViewInject(R.id.txt_aandp_addImgDes)
	private TextView txtAddImgDes;
	/**图片上传界面单个图片需要显示的大小*/
    private int imageViewSize; 
	/**照相使用的属性*/
	private static final int TAKE_PICTURE = 0x000000;

	/**
	 * Local file paths of attached images, appended in the same order their thumbnails are
	 * inserted; this list is what gets uploaded.
	 */
	private List<String> paths = new ArrayList<String>();
	private Map<String , Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private PhotoPopupWindows popupWindows;
	/**添加图片的方式：拍照（1） 或 相册（2）。 默认为拍照（1） */
    private int uploadMode = 1; 

	/**拍照后，用于保存照片路径*/
	private String cameraFilePath = "";
    /**传入的施工进展阶段*/
    private DecorateProgressDetail intentDpd;

	/**
	 * Two tabs for choosing the add mode: the left one is camera (uploadMode 1) and the right one
	 * is album (uploadMode 2).
	 */
	@ViewInject(R.id.txt_asu_leftFragment) private TextView txtLeftFragment;
	@ViewInject(R.id.txt_asu_rightFragment) private TextView txtRightFragment;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_add_new_decorate_progress_d);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		//初始化左边头部 和一些变量，尤其是获得传入的数据
		Intent intent = getIntent();
		// picDes becomes the hint text shown while no image is attached; title is read but not
		// used below.
		String title = intent.getStringExtra("String_title");
		String picDes = intent.getStringExtra("String_picDes");
        // The stage passed in; submitNewProgressDetail reads its code, so it must be present in
        // the intent before uploading.
        intentDpd = (DecorateProgressDetail) intent.getSerializableExtra("DecorateProgressDetail");
		
		txtAddImgDes.setText(picDes);

		//--- 以下代码是初始化  头部
		findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);
		((TextView)findViewById(R.id.txt_head_right)).setText("上传");
		findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			    String content = editContent.getText().toString().trim();
			    // Rejects the upload only when both the text and the image list are empty; either
			    // one alone is enough to proceed.
			    if(TextUtils.isEmpty(content)  && paths.size() == 0){
                    ToastUtil.showShort(mContext, "说点什么，或者上传个图片吧");
                }else{
					// One type entry per path keeps both lists the same length, because
					// submitNewProgressDetail indexes them in parallel by i.
					List<String> typeList = new ArrayList<>(); /* 七牛上传图片的分类，默认是50 */
					for (int i = 0; i < paths.size(); i++) { typeList.add("50"); }
					QiniuManager.getInstance().startSubmit(appContext, paths, typeList, new QiniuManager.OnUpdateQiniuSuccessListener() {
						@Override
						public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType) {
							submitNewProgressDetail(qiniuPaths, qiniuPathsType);
						}
					} , getSupportFragmentManager());
                }
			}
		});
	}
	@Override
	protected void initView() {
		// Must run before any thumbnail is created, since createImageView uses imageViewSize for
		// both width and height.
		initImageViewSize();
		typefaceManager.setTextViewTypeface(editContent);
		typefaceManager.setTextViewTypeface(txtAddImgDes);
	}

	@Override
	protected void bodymethod() {

	}

	/* ---------------------------- 页面点击事件监听器 ------------------------ */
	@OnClick(R.id.txt_asu_leftFragment) public void leftFragmentClick(View v) {
		// The guard skips restyling when the tab is already selected; otherwise the selected and
		// normal drawables and colours swap between the two tabs.
		if(uploadMode != 1){
			uploadMode = 1;
			txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_select);
			txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);
			txtLeftFragment.setTextColor(getResources().getColor(R.color.app_green));
			txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}

	@OnClick(R.id.txt_asu_rightFragment) public void rightFragmentClick(View v) {
		if(uploadMode !=2){
			uploadMode = 2;
			txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
			txtRightFragment.setBackgroundResource(R.drawable.store_title_right_select);
			txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
			txtRightFragment.setTextColor(getResources().getColor(R.color.app_green));
		}
	}
	/**拍照或者 相册*/
	private void entryModePage(){
		if (uploadMode == 1){
			photo();
		}else{
			album();
		}
	}

	/**
	 * Builds indexed form fields from the uploaded images; for two images it sends images[0],
	 * images[1], imgType[0], imgType[1], and describe[0], describe[1] set to a single space. It
	 * needs qiniuPathsType to have at least as many entries as qiniuPaths.
	 */
	protected void submitNewProgressDetail(List<String> qiniuPaths, List<String> qiniuPathsType) {
        String content = editContent.getText().toString().trim();
		final Map<String, String> requestMap = new HashMap<String, String>();
		int size = qiniuPaths.size();
		for (int i = 0; i < size; i++) {
			requestMap.put("images["+i+"]", qiniuPaths.get(i));
			requestMap.put("imgType["+i+"]", qiniuPathsType.get(i));
			requestMap.put("describe["+i+"]", " " );
		}
		requestMap.put("uid", UserManager.getUserID(mSetting)+"");
		requestMap.put("content", content);
		// Calls toString directly on the cached value, so something must already be cached under
		// "progressID" before this runs.
		requestMap.put("progressId", MyApp.getInstance().getCache4Key("progressID").toString());/*施工进展ID */
		requestMap.put("code", intentDpd.getCode()); /*阶段码（阶段表） */
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=saveProgressDetail", requestMap, new INetMethod.ICallback() {
			@Override public void onSuccess(String json) {
				Log.e(TAG, "json >>> " + json);
				// Return code 0 starts QiniuTokenService and keeps the screen open; code 1
				// publishes the result and finishes.
				switch(getReturnCode(json)){
					case 0:
						Log.e(TAG, "服务器返回失败！！！");
						startService(new Intent(mContext , QiniuTokenService.class));
						break;
					case 1:
						// The server echoes the saved item under "detail". Its images field is
						// itself a JSON array string, so it is parsed into KeyAndValue entries
						// before the item is posted on "onSubmitProgressSuccessList".
						String detail = getJson4Key(json , "detail");
                        if(!TextUtils.isEmpty(detail)){
                            DecorateProgressDetailsItem item = JSON.parseObject(detail , DecorateProgressDetailsItem.class);
                            if(item != null){
                                String images = item.getImages();
                                List<KeyAndValue> parseArray = JSON.parseArray(images, KeyAndValue.class);
                                item.setImagesList(parseArray);
                                EventBus.getDefault().post(item, "onSubmitProgressSuccessList");
                            }else{
                                Log.e(TAG, "解析返回的数据 null == item");
                            }
                        }
						// Sent on every code-1 reply, even when detail is empty, carrying the
						// stage code so listeners know which stage changed.
						EventBus.getDefault().post(intentDpd.getCode(), "onSubmitSuccess");
						ToastUtil.showShort(mContext , "上传成功");
						finish();
					default:
						break;
				}
				// Reached for every return code, so the progress dialog is closed whether the save
				// succeeded or not.
				CustomDialog.closeProgressDialog();
			}
			@Override public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
				ToastUtil.showShort(mContext, "上传失败，请稍后重试");
			}
		});
	}
	


	/* ---------------------------- 添加 和 删除 图片 ------------------------ */
	@OnClick(R.id.img_aandp_addImg1) public void addPicClick(View v) { entryModePage(); }

	/**
	 * An alternative picker that offers both camera and album in one popup, anchored to the back
	 * button. The popup is built once and reused.
	 */
	private void showPopup(){
		if(popupWindows == null){
			popupWindows = new PhotoPopupWindows(thisActivity , mContext);
			popupWindows.init( new String[]{ "拍照" ,"从相册选取"} , 
					new int[]{R.color.app_txt_blue_dark,R.color.app_txt_blue_dark},
					new View.OnClickListener[]{new View.OnClickListener() {
						@Override public void onClick(View v) {
							photo();
							popupWindows.dismiss();
						}
					} , new View.OnClickListener() {
						@Override public void onClick(View v) {
							album();
							popupWindows.dismiss();
						}
					}}
			) ;
		}
		popupWindows.show( findViewById(R.id.img_head_back) );
	}

	@Subscriber(tag="imageSelectComplete")
	private void imageSelectComplete(String images){
		// The picker sends paths joined by ';'. For example, "a.jpg;b.jpg" gives two entries, and
		// any entry isExist reports as already in paths is skipped.
		String[] imageArr = images.split(";");
		Log.e(TAG , "imageSelectComplete  imageArr.length = " + imageArr.length);
		int len = imageArr.length;
		for (int i = 0; i < len; i++) {
			if(!isExist(paths , imageArr[i])){
				paths.add(imageArr[i]);
				ImageView imageView = createImageView();
				imageView.setTag(R.id.tag_first, imageArr[i]);
				imageLoader.displayImage("file://" + imageArr[i], imageView);
				// Inserting at childCount - 1 keeps the container's last child at the end, so new
				// thumbnails line up before it.
				linearPicContainer.addView(imageView, linearPicContainer.getChildCount() - 1);
			}
		}
		changeImgAddDes();
	}

	@Subscriber(tag="imageDeleteComplete")
	private void imageDeleteComplete(int index){
		Log.v(TAG, "删除图片.....");
		// The path and its thumbnail view are removed together.
		removeLinearContainerPic4Uri(paths.get(index));
	}

	private void changeImgAddDes(){
		// The hint text is shown only while no image is attached.
		if(paths.size()>0){
			txtAddImgDes.setVisibility(View.GONE);
		}else{
			txtAddImgDes.setVisibility(View.VISIBLE);
		}
	}

	/* ---------------------------- 照相 和 添加图片 ------------------------ */
	private void photo(){// 拍照
		// The photo is written to /myimage/ on external storage, in a file named by the current
		// time in milliseconds. mkdir creates only that one directory level.
		String IMAGE_DIR = Environment.getExternalStorageDirectory() + "/myimage/";
	    File saveDir = new File(IMAGE_DIR);
	    if (!saveDir.exists()) {
	        saveDir.mkdir();
	    }
	    final String SUFFIX = ".jpg";
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(saveDir, String.valueOf(System.currentTimeMillis())
	                + SUFFIX );
		// Kept in a field because the camera returns no path; onActivityResult adds this path, and
		// onSaveInstanceState keeps it if the activity is recreated meanwhile.
		cameraFilePath = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	private void album( ){
		Intent intent = new Intent(mContext , ImageFolderActivity.class );
		// Allows up to 999 picks and passes the current paths as "a;b;" (with a trailing ';') so
		// the picker knows what is already chosen. It uses startActivity, so the selection does
		// not come back through onActivityResult.
		intent.putExtra("int_max_number", 999);
		if(paths.size()>0){
			StringBuffer buffer = new StringBuffer();
			int len = paths.size();
			for (int i = 0; i < len; i++) {
				buffer.append(paths.get(i)).append(";");
			}
			intent.putExtra("paths_string", buffer.toString());
		}
		startActivity(intent ); //传递选中的图片过去
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraFilePath", cameraFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to the current value when the bundle lacks the key.
		cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case TAKE_PICTURE: // 拍照返回
				Log.e(TAG,"onActivityResult, paths.size() = "+paths.size()+",,,, resultCode = " + resultCode);
				// A camera photo is added only on RESULT_OK and while fewer than 99 images are
				// attached; a cancelled capture leaves the list unchanged.
				if (paths.size() < 99  &&  resultCode == Activity.RESULT_OK) {
					Log.e(TAG , "拍照后，进入if");
					paths.add(cameraFilePath );
					ImageView imageView = createImageView();
					imageView.setTag(R.id.tag_first, cameraFilePath);
					imageLoader.displayImage("file://" + cameraFilePath , imageView);
					linearPicContainer.addView(imageView , linearPicContainer.getChildCount() -1);
				}
				break;
			default:
				break;
		}
		// Runs for every request code, so the hint visibility is refreshed even on cancel.
		changeImgAddDes();
	}

	/* ---------------------------- 图片布局的容器，增加和移除view ------------------------ */
	/**初始化小图的大小*/
	private void initImageViewSize(){
		// 60 dp converted to pixels; on a density-2 screen this gives 120 px per thumbnail side.
		imageViewSize = ADKDisplayUtil.dip2px(this,  60 );
		Log.e(TAG , " imageViewSize >>> " + imageViewSize);
	}
	/**创建一个展示图片的图片控件*/
	private ImageView createImageView( ){
		ImageView imageView = new ImageView(mContext);
		imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);
		// These margins are raw pixels, not dp, so spacing does not scale with screen density.
		params.setMargins(6, 0, 6, 0);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 设置图片控件的点击事件监听器
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The tag holds the image's file path; it is set when the view is created and is
				// the key used for removal.
				String uri = (String) v.getTag(R.id.tag_first);
				showDeletePopup(uri);
			}
			/**当点击时，显示删除对话框*/
			private void showDeletePopup(final String uri){
				// A fresh popup is built on each tap so that its delete action captures this
				// thumbnail's path.
				final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
				popupWindows.init(new String[]{"确定删除"},
						new int[]{R.color.app_txt_blue_dark},
						new View.OnClickListener[]{new View.OnClickListener() {
							@Override public void onClick(View v) {
								removeLinearContainerPic4Uri(uri);
								popupWindows.dismiss();
							}
						}
						}
				);
				popupWindows.show(findViewById(R.id.img_head_back));
			}
		});
		return imageView;
	}
	/**删除一个布局容器里的一张图片*/
	private void removeLinearContainerPic4Uri(String uri){
		// 先进行出来显示图片的view的删除
		int index  = -1;
		int childCount = linearPicContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Every child is cast to ImageView, so the container must hold only ImageViews. A
			// child with no tag yields null, which never equals uri.
			ImageView imageView = (ImageView) linearPicContainer.getChildAt(i);
			String imguri = (String) imageView.getTag(R.id.tag_first);
			// There is no break, so the last matching child wins.
			if (uri.equals(imguri)) { index = i;}
		}
		// The path is removed only when a matching view was found, which keeps paths and the
		// thumbnails in step.
		if (index != -1) {
			linearPicContainer.removeViewAt(index);
			removePathUri4Uri(paths, uri);
		}
		changeImgAddDes();
	}
	/**删除一个 路径list 的一个路径*/
	private void removePathUri4Uri(List<String> l , String uri){
		// 再进行list的删除
		int size = l.size();
		int removeIndex = -1;
		for (int i = 0; i < size; i++) {
			String string = l.get(i);
			// Only the first equal entry is removed; later duplicates stay in the list.
			if(string.equals(uri)){ removeIndex = i;break; }
		}
		if (removeIndex != -1) { l.remove(removeIndex); }
	}
}
