/*
 * Collects a text note, a set of local images and a start and end date, uploads the images through
 * QiniuManager, and then posts the returned remote paths with the note and dates to the server.
 * Images arrive either from the camera (photo, then onActivityResult) or through the
 * imageSelectComplete event, and each one gets a matching thumbnail in linearPicContainer. The
 * paths list and the thumbnails are added to and removed from together. The upload button
 * validates the input before uploading, and on success it calls submitNewProgressDetail. A code-1
 * reply is broadcast on EventBus and finishes the screen.
 */
package cn.solrafen.application.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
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
import cn.solrafen.application.utils.CommDateUtils;
import cn.solrafen.application.utils.DatePickerDialogUtil;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class AddNewDecorateProgressFActivity extends BaseAddNewDecorateProgress {

    private static final String TAG                 = "AddNewDecorateProgressFActivity";
    /**
     * Request code passed with the camera intent and matched again in onActivityResult.
     */
    private static final int    TAKE_PICTURE        = 0x000000;

    @ViewInject(R.id.edit_aandp_content)
    private EditText            editContent;

    @ViewInject(R.id.txt_aandp_addImgDes)
    private TextView            txtAddImgDes;

    @ViewInject(R.id.ll_aandp_picContainer)
    private LinearLayout        linearPicContainer;

    @ViewInject(R.id.txt_aandp_startTime)
    private TextView            txtStartTime;
    /**
     * A startYear of zero means no start date has been picked yet, and the upload check relies on
     * that. initView only sets the label text, so these fields stay zero until the picker is
     * opened. The month is stored 1-based.
     */
    private int startYear, startMonth, startDay;

    @ViewInject(R.id.txt_aandp_endTime)
    private TextView            txtEndTime;
    /**
     * Same rules as the start fields: endYear zero means unpicked, and the month is 1-based.
     */
    private int endYear, endMonth, endDay;

    private PhotoPopupWindows   popupWindows;

    /**
     * Local file paths in the order their thumbnails appear. This list is what gets uploaded, and
     * its size drives the upload check and the description visibility.
     */
    private List<String>        paths               = new ArrayList<String>();
    private Map<String, Bitmap> bitmaps             = new HashMap<String, Bitmap>();

    /**
     * Thumbnail width and height in pixels, set once in initView before any thumbnail is built.
     */
    private int imageViewSize;
    /**
     * Supplies the code sent with the request and posted on success, so it must be present before
     * an upload completes.
     */
    private DecorateProgressDetail intentDpd;

    @ViewInject(R.id.txt_asu_leftFragment)
    private TextView             txtLeftFragment;
    @ViewInject(R.id.txt_asu_rightFragment)
    private TextView             txtRightFragment;
    /**
     * Selects what the add-image click opens: 1 opens the camera, any other value opens album().
     * The two fragment tabs switch it.
     */
    private int uploadMode = 1;

    /**
     * Target file for the current camera shot, kept across instance state so onActivityResult can
     * find it.
     */
    private String cameraFilePath = "";
    
    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_add_new_decorate_progress_f);
        // Injection needs the inflated layout, so it must follow setContentView.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("String_title");
        String picDes = intent.getStringExtra("String_picDes");

        txtAddImgDes.setText(picDes);

        findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);
        ((TextView) findViewById(R.id.txt_head_right)).setText("上传");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = editContent.getText().toString().trim();

                // Checks run in order and show only the first failing message. Any image passes
                // the first two checks even if the note is empty, but both dates must have been
                // picked.
                if (TextUtils.isEmpty(content) && paths.size() == 0) {
                    ToastUtil.showShort(mContext, "说点什么，或者上传个图片吧");
                } else if (paths.size() == 0) {
                    ToastUtil.showShort(mContext, "请上传图片");
                } else if (startYear == 0) {
                    ToastUtil.showShort(mContext, "请选择保单开始时间");
                } else if (endYear == 0) {
                    ToastUtil.showShort(mContext, "请选择保单结束时间");
                } else {
                    // 上传图片
                	
                	List<String> typeList = new ArrayList<String>();
                	// One type entry per path, so the type list is exactly as long as the path
                	// list handed to the uploader.
                	for (int i = 0; i < paths.size(); i++) {
                		typeList.add("50");
					}
                    QiniuManager.getInstance().startSubmit(appContext, paths, typeList,
                            new QiniuManager.OnUpdateQiniuSuccessListener() {

                                @Override
                                public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType) {
                                    // Receives the remote paths and their types, index-aligned,
                                    // which submitNewProgressDetail relies on.
                                    submitNewProgressDetail(qiniuPaths, qiniuPathsType);
                                }

                            }, getSupportFragmentManager());
                }
            }
        });
    }

    @Override
    protected void initView() {

        // Must run before any thumbnail is created, because createImageView reads imageViewSize.
        initImageViewSize();

        // 初始化开始，结束时间
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Calendar months are 0-based, so 1 is added for display. Only the labels are set here;
        // the date fields stay zero.
        txtStartTime.setText(String.format("%d年%d月%d日", year, month + 1, day));
        txtEndTime.setText(String.format("%d年%d月%d日", year, month + 1, day));
    }

    @Override
    protected void bodymethod() {
        // Read here and used later by submitNewProgressDetail, both for the request and the
        // success event.
        intentDpd = (DecorateProgressDetail) getIntent().getSerializableExtra("DecorateProgressDetail");
        
        typefaceManager.setTextViewTypeface(editContent);
        typefaceManager.setTextViewTypeface(txtAddImgDes);
        typefaceManager.setTextViewTypeface(txtStartTime);
        typefaceManager.setTextViewTypeface(txtEndTime);
    }

    @OnClick(R.id.txt_asu_leftFragment)
	public void leftFragmentClick(View v) {
		// The guard makes repeated taps on the active tab do nothing. Otherwise it swaps the tab
		// backgrounds and colours and sets camera mode.
		if (uploadMode != 1) {
			uploadMode = 1;
			
			txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_select);
			txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);
			txtLeftFragment.setTextColor(getResources().getColor(R.color.app_green));
			txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
		}
		
	}
	
	@OnClick(R.id.txt_asu_rightFragment)
	public void rightFragmentClick(View v) {
		if (uploadMode != 2) {
			uploadMode = 2;
			
			txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
			txtRightFragment.setBackgroundResource(R.drawable.store_title_right_select);
			txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
			txtRightFragment.setTextColor(getResources().getColor(R.color.app_green));
		}
		
	}
	
	/**
	 * Mode 1 opens the camera; every other value opens the in-app folder picker.
	 */
	private void entryModePage() {
		if (uploadMode == 1) {
			photo();
		} else {
			album();
		}
	}


	/********************** 日期时间操作事件 **************************/

    @OnClick(R.id.txt_aandp_startTime)
    public void startTimeClick(View v) {
        // Current time in the GMT+8 zone seeds both the dialog and the default start date.
        Time time = new Time("GMT+8");
        time.setToNow(); // 取得系统时间

        Log.e(TAG, "time.year >> " + time.year);
        Log.e(TAG, "time.month >> " + time.month);
        Log.e(TAG, "time.monthDay >> " + time.monthDay);

        DatePickerDialogUtil.showYearMonthDatePickerDialog(mContext, new DatePickerDialogUtil.IDataPickerDialogCallBack() {

            @Override
            public void onDialogDismiss(DialogInterface dialog, int which) {
                Log.v(TAG, "which >>> " + which);

                // Shows whatever the fields hold at dismissal. That is today's date unless
                // onDataChange stored a different one.
                txtStartTime.setText(String.format("%d年%d月%d日", startYear, startMonth, startDay));
            }

            @Override
            public void onDataChange(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Log.v(TAG, "year >>> " + year + " , monthOfYear >>> " + monthOfYear + " , dayOfMonth >>> " + dayOfMonth);
                startYear = year;
                // DatePicker months are 0-based, so 1 is added to match the stored 1-based
                // convention.
                startMonth = monthOfYear + 1;
                startDay = dayOfMonth;
            }
        }, time.year, time.month, time.monthDay);

        // Runs right after the dialog is shown, so today's date (month shifted to 1-based) becomes
        // the start date unless the user changes it. This also makes startYear non-zero for the
        // upload check.
        startYear = time.year;
        startMonth = time.month + 1;
        startDay = time.monthDay;
    }
    
    @OnClick(R.id.txt_aandp_endTime)
    public void endTimeClick(View v) {
    	Time time = new Time("GMT+8");
    	time.setToNow(); // 取得系统时间
    	
    	DatePickerDialogUtil.showYearMonthDatePickerDialog(mContext, new DatePickerDialogUtil.IDataPickerDialogCallBack() {
    		
    		@Override
    		public void onDialogDismiss(DialogInterface dialog, int which) {
    			Log.v(TAG, "which >>> " + which);
    			
    			txtEndTime.setText(String.format("%d年%d月%d日", endYear, endMonth, endDay));
    		}
    		
    		@Override
    		public void onDataChange(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    			Log.v(TAG, "year >>> " + year + " , monthOfYear >>> " + monthOfYear + " , dayOfMonth >>> " + dayOfMonth);
    			endYear = year;
    			endMonth = monthOfYear + 1;
    			endDay = dayOfMonth;
    		}
    	}, time.year, time.month, time.monthDay);
    	
    	// Defaults the end date to today so that closing the picker unchanged still counts as a
    	// choice.
    	endYear = time.year;
    	endMonth = time.month + 1;
    	endDay = time.monthDay;
    }

    /********************** 提交装修进度日志 **************************/

    /**
     * @see 提交装修日志
     */
    protected void submitNewProgressDetail(final List<String> qiniuPaths, List<String> qiniuPathsType) {
        String content = editContent.getText().toString().trim();

        Map<String, String> requestMap = new HashMap<String, String>();

        int size = qiniuPaths.size();
        for (int i = 0; i < size; i++) {
            // Uses indexed form keys. With two images the request holds images[0], images[1],
            // imgType[0], imgType[1] and describe[0], describe[1], each description a single
            // space. qiniuPathsType must be at least as long as qiniuPaths.
            requestMap.put("images["+i+"]", qiniuPaths.get(i));
            requestMap.put("imgType["+i+"]", qiniuPathsType.get(i));
            requestMap.put("describe["+i+"]", " ");
        }

        requestMap.put("uid", "" + UserManager.getUserID(mSetting));
        requestMap.put("content", content);
        // getCache4Key must return non-null here, otherwise toString throws before any request is
        // sent.
        requestMap.put("progressId", MyApp.getInstance().getCache4Key("progressID").toString());
        requestMap.put("code", intentDpd.getCode());
        try {
			// Month and day are not zero-padded. For example, month 3 and day 5 produce a "-3-5"
			// tail, which is then parsed against the pattern yyyy-MM-dd.
			long startTimeStamp = CommDateUtils.getShortTimeStamp(String.format("%d-%d-%d", startYear, startMonth, startDay), "yyyy-MM-dd");
			long endTimeStamp = CommDateUtils.getShortTimeStamp(String.format("%d-%d-%d", endYear, endMonth, endDay), "yyyy-MM-dd");
			requestMap.put("startTime", "" + startTimeStamp);
			requestMap.put("endTime", "" + endTimeStamp);
		} catch (ParseException e) {
			// If either date fails to parse, neither startTime nor endTime is added to the
			// request.
			e.printStackTrace();
		}

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=saveProgressDetail", requestMap, new INetMethod.ICallback() {

            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "json >>> " + jsonStr);
                // Only codes 1 and 0 are acted on. Any other code just falls through to closing
                // the progress dialog.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                case 1:
                    // The detail field is optional. Without it, only the onSubmitSuccess event
                    // below is posted.
                    String detail = getJson4Key(jsonStr, "detail");
                    if (!TextUtils.isEmpty(detail)) {
                        DecorateProgressDetailsItem item = JSON.parseObject(detail, DecorateProgressDetailsItem.class);

                        if (item != null) {
                            
                            String images = item.getImages();
                            // The item's images field is itself a JSON array string, so it is
                            // parsed into KeyAndValue objects and stored on the item before
                            // posting.
                            List<KeyAndValue> parseArray = JSON.parseArray(images, KeyAndValue.class);
                            item.setImagesList(parseArray);
                            EventBus.getDefault().post(item, "onSubmitProgressSuccessList");
                        } else {
                            Log.e(TAG, "解析返回的数据 null == item");
                        }
                    }
                    // 通知上传成功，附带当前进度的 code
                    EventBus.getDefault().post(intentDpd.getCode(), "onSubmitSuccess");
                    ToastUtil.showShort(mContext, "上传成功");
                    finish();
                    break;

                case 0:
                    Log.e(TAG, "服务器返回失败！！！");
                    // On a failure reply, QiniuTokenService is started and the screen stays open.
                    startService(new Intent(mContext, QiniuTokenService.class));
                    break;
                }
                // Runs for every return code, so the dialog closes whether or not the submission
                // succeeded.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // Closes the dialog before showing the error toast, mirroring the success path.
                CustomDialog.closeProgressDialog();
                ToastUtil.showShort(mContext, "上传失败，请稍后重试");
            }
        });
    }

    /****************** 拍照，相册 ************************/
    @OnClick(R.id.txt_aandp_addImg)
    public void addPicClick(View v) {
    	// Goes straight to the camera or the album according to uploadMode, without the chooser
    	// popup.
    	entryModePage();
    }

    private void showPopup() {
        // The chooser popup is built once and reused on later calls. Each button dismisses it
        // after starting its action.
        if (null == popupWindows) {
            popupWindows = new PhotoPopupWindows(thisActivity, mContext);
            popupWindows.init(new String[] { "拍照", "从相册选取" },
                    new int[] { R.color.app_txt_blue_dark, R.color.app_txt_blue_dark },
                    new android.view.View.OnClickListener[] { new View.OnClickListener() {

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
                    } });
        }
        popupWindows.show(findViewById(R.id.img_head_back));
    }

    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        // Paths arrive joined by semicolons. String.split drops trailing empty entries, so a
        // trailing ";" adds no blank path.
        String[] imageArr = images.split(";");
        Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);

        int len = imageArr.length;
        for (int i = 0; i < len; i++) {

            // Entries that isExist matches against paths are skipped, so they get neither a second
            // path entry nor a second thumbnail.
            if (isExist(paths, imageArr[i])) {
                continue;
            }
            paths.add(imageArr[i]);

            ImageView imageView = createImageView();
            imageView.setTag(R.id.tag_first, imageArr[i]);
            imageLoader.displayImage("file://" + imageArr[i], imageView);
            // Inserting at childCount - 1 places each thumbnail before the container's last child,
            // which therefore stays at the end.
            linearPicContainer.addView(imageView, linearPicContainer.getChildCount() - 1);
        }
        changeImgAddDes();
    }

    @Subscriber(tag = "imageDeleteComplete")
    private void imageDeleteComplete(int index) {
        Log.v(TAG, "删除图片.....");
        // Looks up the path by position, then removes its thumbnail and path together.
        removeLinearContainerPic4Uri(paths.get(index));
    }

    private void changeImgAddDes() {
        // The hint text is hidden while at least one image is held and shown again when the list
        // empties.
        if (paths.size() > 0) {
            txtAddImgDes.setVisibility(View.GONE);
        } else {
            txtAddImgDes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @see 拍照
     */
    private void photo() {
		// mkdir creates only the final directory level under external storage.
		String folderPath = Environment.getExternalStorageDirectory() + "/myimage/";
		File folderPathFile = new File(folderPath);
		if (!folderPathFile.exists()) {
			folderPathFile.mkdir();
		}
		// 创建一个Intent对象
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定图片输出地址
		File file = new File(folderPathFile, String.valueOf(System.currentTimeMillis()) + ".jpg");
		
		// The path is saved before launching the camera, because the result intent is not read and
		// this field is the only record of the file.
		cameraFilePath = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		
		// The capture app writes the full image to this file URI.
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		this.startActivityForResult(openCameraIntent, TAKE_PICTURE);
		
    }

    /** 
     * @see  从相册中选择
     */
    private void album() {
        Intent intent = new Intent(mContext, ImageFolderActivity.class);
        // Passes a cap of 999 and the current selection as one semicolon-joined string; the string
        // is omitted when nothing is selected yet.
        intent.putExtra("int_max_number", 999);
        if (paths.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            int len = paths.size();
            for (int i = 0; i < len; i++) {
                buffer.append(paths.get(i)).append(";");
            }
            intent.putExtra("paths_string", buffer.toString());
        }
        startActivity(intent);

    }

     @Override
     protected void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // Keeps the pending camera path if the activity is recreated while the camera app is in
         // front.
         outState.putString("cameraFilePath", cameraFilePath);
     }

     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
         // Falls back to the current field value when the bundle has no saved path.
         cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         switch (requestCode) {
         case TAKE_PICTURE:
             Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
             // A photo is appended only while fewer than 99 images are held and the capture
             // returned RESULT_OK. Otherwise the shot is ignored.
             if (paths.size() < 99) {
                 if (resultCode == RESULT_OK) {
             	    Log.e(TAG, "拍照后，进入if");
                     paths.add(cameraFilePath);
                     ImageView imageView = createImageView();
                     imageView.setTag(R.id.tag_first, cameraFilePath);
                     imageLoader.displayImage("file://" + cameraFilePath, imageView);
                     linearPicContainer.addView(imageView, linearPicContainer.getChildCount() - 1);
                 }
             }
             break;
         }
         // Runs for every request code, refreshing the hint visibility after any result.
         changeImgAddDes();
     }

    /***************** LinearLayout 创建加载图片 **************************/

    private void initImageViewSize() {
        // 60 dp converted to pixels for the square thumbnail size.
        int sizePx = ADKDisplayUtil.dip2px(this, 60);

        imageViewSize = sizePx;
        Log.e(TAG, " imageViewSize >>> " + imageViewSize);
    }

    private ImageView createImageView() {
        ImageView imageView = new ImageView(mContext);
        imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);
        // Margins are raw pixels, while the size above comes from a dp conversion.
        params.setMargins(6, 0, 6, 0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Tapping a thumbnail opens a one-button confirm popup. Its path tag identifies both the
        // view and the list entry to remove.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the local path set when the thumbnail was created.
                String uri = (String) v.getTag(R.id.tag_first);
                showDeletePopup(uri);
            }

            private void showDeletePopup(final String uri) {
                final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
                popupWindows.init(
                        new String[] { "确定删除" },
                        new int[] { R.color.app_txt_blue_dark },
                        new android.view.View.OnClickListener[] { new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                removeLinearContainerPic4Uri(uri);

                                popupWindows.dismiss();
                            }

                        } });

                popupWindows.show(findViewById(R.id.img_head_back));
            }
        });

        return imageView;
    }

    /**
     * @see 移除 linearContainer 中 ImageView，
     */
    private void removeLinearContainerPic4Uri(String uri) {
        // Scans every child without stopping early, so if several children carry the same path,
        // the last one is removed.
        int index = -1;
        int childCount = linearPicContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageView imageView = (ImageView) linearPicContainer.getChildAt(i);
            String imguri = (String) imageView.getTag(R.id.tag_first);
            // uri is the receiver of equals, so children with no tag simply fail to match.
            if (uri.equals(imguri)) {
                index = i;
            }
        }
        // The path is removed only when a matching thumbnail was found, which keeps paths and
        // thumbnails in step.
        if (index != -1) {
            linearPicContainer.removeViewAt(index);
            removePathUri4Uri(paths, uri);
        }
        // Refreshes the hint even when nothing was removed.
        changeImgAddDes();
    }

    /**
     * @see 删除 后台用于上传的 图片集合编辑
     */
    private void removePathUri4Uri(List<String> list, String uri) {
        int index = -1;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String item = list.get(i);
            if (item.equals(uri)) {
                index = i;
                // Stops at the first equal entry, so only one copy of a duplicated path is
                // removed.
                break;
            }
        }
        if (index != -1) {
            list.remove(index);
        }
    }

}
