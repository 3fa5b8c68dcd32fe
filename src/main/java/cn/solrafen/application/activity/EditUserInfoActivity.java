/*
 * Lets the signed-in user edit their profile and submit it. Stored user data from UserManager
 * fills the views first. The avatar comes from the camera or gallery, is cropped, then saved under
 * the shared static Constant.portraitFileName. Gender comes from a popup, the area from a
 * three-wheel picker over region data held by the base class, and the signature from
 * EditTextActivity, returned through the event bus tag "onEditSignFinish". Submitting sends the
 * fields plus any saved avatar file. On success it broadcasts the returned user, writes it to
 * preferences and closes.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseLocationSelectActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.setting.Code;
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.CommSubmitFileUtils;
import cn.solrafen.application.utils.CommonImageUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 编辑个人信息界面
 */
public class EditUserInfoActivity extends BaseLocationSelectActivity {


    /**用户头像 **/
    @ViewInject(R.id.img_aeui_editPortrait) private ImageView imgPortrait;

    /**用户昵称 **/
    @ViewInject(R.id.edit_aeui_nickname) private EditText editNickname;

    /**性别 **/
    @ViewInject(R.id.txt_aeui_gender) private TextView txtGender;

    /**地点 **/
    @ViewInject(R.id.txt_aeui_address) private TextView txtAddress;

    /**签名 **/
    @ViewInject(R.id.txt_aeui_sign) private TextView txtSignNote;

    /**性别选择框 **/
    private PhotoPopupWindows genderPopupWindows;

    /**头像选择框 **/
    private PhotoPopupWindows portraitPopupWindows;

    // 定义地址选择器
    private LocationPopupWindow locationPopupWindow;

    /**
     * Gender code sent to the server: the popup sets 1 for 男 and 2 for 女, and fillData copies
     * whatever value is stored, which may be something else.
     */
    private int gender;

    @Override
    protected void setShowContentView(Bundle savedInstanceState){
        setContentView(R.layout.ac_edit_user_info);
        ViewUtils.inject(this);
    }

    /**
     * The right-hand header text serves as the submit button and starts uploadUserInfo; it is also
     * the anchor for the popups opened below.
     */
    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView)findViewById(R.id.txt_head_middle)).setText("个人资料");
        ((TextView)findViewById(R.id.txt_head_right)).setText("提交");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadUserInfo();
            }
        });
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_head_middle));
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_head_right));
        typefaceManager.setTextViewTypeface((EditText)findViewById(R.id.edit_aeui_nickname));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_gender));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_address));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_sign));
    }

    /**
     * Builds both option popups and the location picker once; the click handlers later only show
     * them.
     */
    @Override
    protected void initView() {
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_txt1));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_txt2));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_txt3));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_txt4));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aeui_txt5));


        //实例化性别选择框
        genderPopupWindows = new PhotoPopupWindows(thisActivity ,mContext);
        // Each listener sets the visible text and the gender code together, so the label and the
        // uploaded value stay in step, then closes the popup.
        genderPopupWindows.init(
                new String[]{"男","女"},
                new int[]{R.color.app_txt_blue_dark,R.color.app_txt_blue_dark},
                new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtGender.setText("男");
                                gender = 1;
                                genderPopupWindows.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                txtGender.setText("女");
                                gender = 2;
                                genderPopupWindows.dismiss();
                            }
                        }
                }
        );

        // The camera option and the gallery option both lead to the crop step in onActivityResult,
        // request 603.
        portraitPopupWindows = new PhotoPopupWindows(thisActivity,mContext);
        portraitPopupWindows.init(
                new String[]{"拍照","从相册选取"},
                new int[]{R.color.app_txt_blue_dark,R.color.app_txt_blue_dark},
                new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startCamera();
                                portraitPopupWindows.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startPhotoAlbum();
                                portraitPopupWindows.dismiss();
                            }
                        }
                }
        );

        //实例化地址选择框
        locationPopupWindow = new LocationPopupWindow();
        // init must follow construction: it loads the region data, fills the wheels and wires the
        // confirm and cancel buttons.
        locationPopupWindow.init();
    }

    /**
     * Reads the cached user from mSetting, not from the server, so the form shows what was last
     * saved locally.
     */
    @Override
    protected void bodymethod() {
        AppUser user = UserManager.getUser(mSetting);
        fillData(user);
    }

    /**填充数据**/
    private void fillData(AppUser user){
        imageLoader.displayImage(user.getAvatar(), imgPortrait, optionsPortrait);
        editNickname.setText(user.getNickname());
        // Puts the cursor at the end of the nickname; this reads the nickname's length, so it
        // expects a non-null nickname.
        editNickname.setSelection(user.getNickname().length());


        gender = user.getGender();
        // Any stored value other than 1, including 0, is shown as 女, but gender keeps the raw
        // value for upload.
        txtGender.setText(user.getGender() == 1 ? "男" : "女");
        txtAddress.setText(user.getAppArea());
        // An empty signature shows the placeholder 未填写, which uploadUserInfo recognises and leaves
        // out of the request.
        txtSignNote.setText(TextUtils.isEmpty( user.getSignNote() ) ? "未填写" : user.getSignNote());
    }

    /**=================== 头像上传与裁剪 ======================**/

    /**拍照获取图片**/
    private void startCamera(){
        // A new timestamp-based name replaces Constant.portraitFileName on each capture. The
        // camera writes to "camera_" plus that name in the app's external files directory, and
        // case 602 rebuilds the same path.
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Constant.portraitFileName = System.currentTimeMillis() + Constant.portraitFileFormat;
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(mContext.getExternalFilesDir(null), "/camera_" + Constant.portraitFileName)));
        startActivityForResult(intentFromCapture, 602);
    }

    /**从相册选择图片开始裁剪**/
    private void startPhotoAlbum(){
        Intent intentFromGallery = new Intent();
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, 604);
    }

    /**
     * Two independent switches. The first acts on result code 601, which carries a
     * "changePortrait" extra naming a SelectPortraitMode by ordinal and restarts capture or
     * selection. The second follows the request code through capture (602), gallery (604) and crop
     * (603).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 601:
                if(data != null){
                    int changeWhat = data.getIntExtra("changePortrait" , -1);
                    if(changeWhat == Code.SelectPortraitMode.camera.ordinal()){
                        startCamera();
                    } else if (changeWhat == Code.SelectPortraitMode.localFile.ordinal()) {
                        startPhotoAlbum();
                    }
                }
                break;
        }
        switch (requestCode) {
            case 602: // 拍照
                // 把图片传给系统裁剪程序进行裁剪
                File portraitTake = new File(mContext.getExternalFilesDir(null) + "/camera_" + Constant.portraitFileName);
                if(portraitTake.exists()){
                    // Hands the captured file to the crop screen; its bitmap comes back under
                    // request 603.
                    CommonImageUtils.startPhotoZoom(this, Uri.fromFile(portraitTake), 603);
                }
                break;
            case 603: // 处理裁剪的结果
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        // The storage choice here must match the one in uploadUserInfo: mounted
                        // storage saves to the external files directory, otherwise to the cache
                        // directory, and the upload looks in the same place.
                        boolean bool = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
                        if (bool) {
                            //在存储卡上面
                            String savePath = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + Constant.portraitFileName;
                            CommonImageUtils.saveBitmap2local(photo, mContext.getExternalFilesDir(null).getAbsolutePath(), Constant.portraitFileName);
                            Log.e(TAG , "存在SD卡 >> " + mContext.getExternalFilesDir(null).getAbsolutePath());
                            imageLoader.displayImage("file://" + savePath, imgPortrait, optionsPortrait);
                        } else {
                            String savePath = mContext.getCacheDir().getAbsolutePath() + File.separator + Constant.portraitFileName;
                            CommonImageUtils.saveBitmap2local(photo, mContext.getCacheDir().getAbsolutePath(), Constant.portraitFileName);
                            imageLoader.displayImage("file://" + savePath, imgPortrait, optionsPortrait);
                            Log.e(TAG , "存在手机内存卡 >> " + mContext.getCacheDir().getAbsolutePath());
                        }
                    }
                }
                break;
            case 604: // 处理从相册选取的结果
                if (data != null) {
                    // 得到图片的Uri
                    Uri uri = data.getData();
                    // The gallery Uri is cropped the same way, so its result is saved under the
                    // current Constant.portraitFileName.
                    CommonImageUtils.startPhotoZoom(this, uri, 603);
                }
                break;
        }
    }

    /**修改头像**/
    @OnClick(R.id.rl_aeui_editPortrait)
    public void editPortraitClick(View v){
        // The popups are anchored to the header's right-hand view.
        portraitPopupWindows.show(findViewById(R.id.txt_head_right));
    }

    /**选择性别**/
    @OnClick(R.id.rl_aeui_editGender)
    public void editGenderClick(View v){
        genderPopupWindows.show(findViewById(R.id.txt_head_right));
    }

    /**位置选择**/
    @OnClick(R.id.rl_aeui_editLocation)
    public void editLocationClick(View v){
        // LocationPopupWindow.show hides the keyboard, dims the window and shows the picker at the
        // bottom.
        locationPopupWindow.show(findViewById(R.id.txt_head_right));
    }

    @OnClick(R.id.rl_aeui_editSign)
    public void editSignClick(View v){
        Intent intent = new Intent(mContext , EditTextActivity.class);
        // Passes the signature stored in preferences, not the text shown on screen. The edited
        // text comes back through onEditSignFinish, which only updates the view.
        intent.putExtra("String_content" , UserManager.getUser(mSetting).getSignNote());
        startActivity(intent);
    }

    /**订阅事件，签名修改**/
    @Subscriber(tag = "onEditSignFinish")
    private void onEditSignFinish(String content){
        ((TextView)findViewById(R.id.txt_aeui_sign)).setText(content);
    }


    /**
     * 上传用户信息
     */
    private void uploadUserInfo(){
        // Text fields and file paths are kept apart because submitFile takes them as separate
        // maps.
        Map<String , String> requestParams = new HashMap<String , String>();
        Map<String, String> fileParams = new HashMap<String , String>();

        String nickname = editNickname.getText().toString().trim();
        String appArea = txtAddress.getText().toString().trim();

        // An empty or blank nickname stops here, before the progress dialog opens, so there is no
        // dialog left to close.
        if(TextUtils.isEmpty(nickname)){
            ToastUtil.showShort(mContext ,"昵称不能为空" );
            return;
        }

        // Both callbacks close this dialog, whether the request succeeds, fails or returns bad
        // JSON.
        CustomDialog.showProgressDialog(mContext,"正在提交");

        requestParams.put("uid" , "" + UserManager.getUserID(mSetting));
        requestParams.put("nickname" , nickname);
        requestParams.put("appArea" , appArea);
        // Sent as a decimal string such as "1" or "2".
        requestParams.put("gender" , "" + gender);
        // The signNote key is omitted when the text is blank or still the 未填写 placeholder, rather
        // than sent as empty.
        if(!TextUtils.isEmpty(txtSignNote.getText().toString().trim())
                && !"未填写".equals(txtSignNote.getText().toString().trim())){
            requestParams.put("signNote" , txtSignNote.getText().toString().trim()) ;
        }

        // Repeats the storage test from the crop step, so the avatar path matches where
        // saveBitmap2local wrote it.
        boolean bool = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
        if(bool){
            String imgPath = mContext.getExternalFilesDir(null).getAbsolutePath()+ "/" + Constant.portraitFileName;
            File imgFile = new File(imgPath);
            if (imgFile.exists()) {
                // The avatar is attached only if a file exists under the current portrait name;
                // otherwise only the text fields are sent.
                fileParams.put("avatar[0]", imgPath);
            }
        }else{
            String imgPath = mContext.getCacheDir().getAbsolutePath()+ "/" + Constant.portraitFileName;
            File imgFile = new File(imgPath);
            if (imgFile.exists()) {
                fileParams.put("avatar[0]", imgPath);
            }
        }


        // The response arrives in the callbacks below; the success path expects a JSON body with a
        // "user" field.
        CommSubmitFileUtils.submitFile(mContext, "http://appserver.example/?method=updateUserInfo", requestParams, fileParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String json = responseInfo.result;
                String userStr;
                Log.e(TAG ,"onSuccess "+ " , " + "json >>> " + json );
                try {
                    JSONObject jsonObject = new JSONObject(json) ;
                    // getString throws JSONException when "user" is missing, which skips the save
                    // and shows 修改失败.
                    userStr = jsonObject.getString("user");

                    // The returned user is the source for both the broadcast and the stored
                    // preferences, so the server's values replace the ones typed.
                    AppUser user = JSON.parseObject(userStr ,AppUser.class);

                    //将更改个人资料成功广播
                    EventBus.getDefault().post(user, "ChangeUserInfoSuccess");

                    //保存用户个人资料
                    SharedPreferences.Editor editor = mSetting.edit();
                    // Writes under the same UserManager keys that getUser reads; commit writes
                    // synchronously before the screen closes.
                    editor.putString(UserManager.NICKNAME, user.getNickname());
                    editor.putInt(UserManager.GENDER, user.getGender());
                    editor.putString(UserManager.APPAREA, user.getAppArea());
                    editor.putString(UserManager.SIGN_NOTE, user.getSignNote());
                    editor.putString(UserManager.AVATAR, user.getAvatar());
                    editor.commit();

                    ToastUtil.showShort(mContext ,"修改成功" );

                    //延时
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs one second after success, once the success toast has been
                            // shown.
                            finish();
                        }
                    } , 1000 );
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showShort(mContext ,"修改失败" );
                }

                // Reached after both the success path and the JSON error path; the delayed finish
                // is already scheduled by then.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                // On a network failure the portrait view reverts to the default drawable, and no
                // toast is shown.
                imgPortrait.setImageResource(R.drawable.rc_default_portrait);
                CustomDialog.closeProgressDialog();
            }
        });
    }



    /**
     * =============================== 定义地址选择框
     * ================================
     */
    private class LocationPopupWindow extends PopupWindow implements
            OnWheelChangedListener {
        /**
         * Province, city and district wheels; each one's choices depend on the wheel before it.
         */
        private WheelView mViewProvince;
        private WheelView mViewCity;
        private WheelView mViewDistrict;
        /**
         * The inflated picker layout, which fills the screen; a tap on it dismisses the popup.
         */
        private View root ;

        /**
         * Full-screen, focusable popup. The non-null background plus outside-touchable lets
         * outside touches and the back key dismiss it. The dismiss listener resets the window
         * alpha to 1.0, undoing the 0.7 dim from show.
         */
        public LocationPopupWindow() {
            root = View.inflate(EditUserInfoActivity.this.mContext, R.layout.location_popupwindow ,null);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true) ;
            setAnimationStyle(R.style.anim_popup_dir);
            setContentView(root);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isShowing()){
                        dismiss();
                    }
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
         * The order matters: the wheels must be found before listeners attach, and setUpData reads
         * the province wheel's position.
         */
        public void init(){
            setUpViews(); // 初始化
            setUpListener(); // 绑定监听器
            setUpData(); // 填充数据
            Button btnConfirm = (Button)root.findViewById(R.id.btn_lp_confirm);
            typefaceManager.setTextViewTypeface( btnConfirm );
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only province, city and district are written to the address field, separated
                    // by spaces; the zip code is only logged.
                    Log.v(TAG, "当前选中:"+mCurrentProviceName + "," + mCurrentCityName + "," + mCurrentDistrictName + "," + mCurrentZipCode);
                    txtAddress.setText(mCurrentProviceName+ " " + mCurrentCityName + " " + mCurrentDistrictName);
                    LocationPopupWindow.this.dismiss();
                }
            });
            Button btnCancel = (Button)root.findViewById(R.id.btn_lp_cancel);
            typefaceManager.setTextViewTypeface( btnCancel );
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationPopupWindow.this.dismiss();
                }
            });
        }

        private void setUpViews() {
            mViewProvince = (WheelView) root.findViewById(R.id.id_province);
            mViewCity = (WheelView) root.findViewById(R.id.id_city);
            mViewDistrict = (WheelView) root.findViewById(R.id.id_district);
        }

        /**
         * All three wheels share this listener, and onChanged tells them apart by identity.
         */
        private void setUpListener() {
            // 添加change事件
            mViewProvince.addChangingListener(this);
            // 添加change事件
            mViewCity.addChangingListener(this);
            // 添加change事件
            mViewDistrict.addChangingListener(this);
        }

        /**
         * initProvinceDatas fills mProvinceDatas and the city, district and zip maps, and must run
         * before the adapter is built. updateCities already calls updateAreas; the second call
         * rebuilds from the same positions.
         */
        private void setUpData() {
            initProvinceDatas();
            mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(EditUserInfoActivity.this.mContext, mProvinceDatas));
            // 设置可见条目数量
            mViewProvince.setVisibleItems(7);
            mViewCity.setVisibleItems(7);
            mViewDistrict.setVisibleItems(7);
            updateCities();
            updateAreas();
        }

        /**
         * Reads the province at the wheel's position, swaps in its cities and resets the city
         * wheel to 0. A province missing from the map gets a single empty entry.
         */
        private void updateCities() {
            int pCurrent = mViewProvince.getCurrentItem();
            mCurrentProviceName = mProvinceDatas[pCurrent];
            String[] cities = mCitisDatasMap.get(mCurrentProviceName);
            if (cities == null) {
                cities = new String[] { "" };
            }
            mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(EditUserInfoActivity.this.mContext, cities));
            mViewCity.setCurrentItem(0);
            updateAreas();
        }

        private void updateAreas() {
            int pCurrent = mViewCity.getCurrentItem();
            // The city name is read from the map entry at the city wheel's current position, not
            // from the fallback array.
            mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
            String[] areas = mDistrictDatasMap.get(mCurrentCityName);

            if (areas == null) {
                areas = new String[] { "" };
            }
            mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(EditUserInfoActivity.this.mContext, areas));
            mViewDistrict.setCurrentItem(0);
            // Resetting the district wheel to 0 means a city change always selects the city's
            // first district and its zip code.
            mCurrentDistrictName = areas[0];
            updateZipCode(0);
        }

        /**
         * Sets the district name at the given index and looks up its zip code by that name.
         */
        private void updateZipCode(int newValue) {
            mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
            mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
        }

        /**
         * Changes cascade downward. Turning the province wheel to index 3 loads
         * mProvinceDatas[3]'s cities and resets city and district to 0. A city change resets only
         * the district, and a district change only updates the name and zip code.
         */
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (wheel == mViewProvince) {
                updateCities();
            } else if (wheel == mViewCity) {
                updateAreas();
            } else if (wheel == mViewDistrict) {
                updateZipCode(newValue);
            }
        }

        public void show(View parent){
            // Hides the soft keyboard first, so it does not cover the picker while the nickname
            // field has focus.
            ADKSystemUtils.hideKeyboard(thisActivity);
            backgroundAlpha(0.7f);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }

        /**
         * Dims the whole activity window by changing its alpha attribute; 0.7 while the picker
         * shows, 1.0 after it is dismissed.
         */
        public void backgroundAlpha(float bgAlpha) {
            Window window = thisActivity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = bgAlpha;
            window.setAttributes(lp);
        }
    }

}
