/*
 * Builds a form for a home's layout photos and submits it as a new record, or as an update to a
 * record passed in the launch intent. The form has ten photo slots, one per room type, plus fields
 * for estate name, address, unit location and notes. Slots are filled from the camera or the
 * album, depending on the mode toggle. The slot tapped last is kept in currentUiAddPic, so the
 * camera result or the album's event knows where to add paths. Uploading first hands local files
 * to QiniuManager; its callback then posts the returned paths together with the form fields, plus
 * any already-remote paths when editing.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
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
import cn.solrafen.application.base.BaseAddNewDecorateProgress;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.domain.MeasureHouse;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.QiniuManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.service.QiniuTokenService;
import cn.solrafen.application.ui.UiAddPic;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;
import cn.solrafen.application.utils.tips.UploadTipsDialogFragment;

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
 * 添加户型图｜新增户型图的时候创建这个页面
 *
 */
public class AddDesignerMeasureHouseActivity extends BaseAddNewDecorateProgress {

    private static final String TAG = "DecorateProgressA";
    @ViewInject(R.id.edit_aandp_name)
    private EditText editName;
    @ViewInject(R.id.edit_aandp_address)
    private EditText editAddress;
    @ViewInject(R.id.edit_aandp_roomNumber)
    private EditText editRoomNumber;
    @ViewInject(R.id.edit_aandp_dong)
    private EditText editDong;
    @ViewInject(R.id.edit_aandp_danyuan)
    private EditText editDanyuan;
    @ViewInject(R.id.edit_aandp_shi)
    private EditText editShi;
    @ViewInject(R.id.edit_aandp_content)
    private EditText editContent;
    @ViewInject(R.id.linear_uiAddPicContainer)
    private LinearLayout linearUiAddPicContainer;
    @ViewInject(R.id.txt_asu_leftFragment)
    private TextView txtLeftMode;       //拍照模块
    @ViewInject(R.id.txt_asu_rightFragment)
    private TextView txtRightMode;      //相册模块

    private UploadTipsDialogFragment dialogFragment;    //显示上传进度框
    /**
     * Room types in slot order. The ids run from 1 to 10, so type code t maps to uiList index t -
     * 1, which the slot listeners and onEditPicAgain rely on.
     */
    private List<KeyAndValue> uiObjects = new ArrayList<>();
    /**
     * One UiAddPic per room type, added in the same order as uiObjects.
     */
    private List<UiAddPic> uiList = new ArrayList<>();
    private boolean editAgain;                                  //是否是重新update照片/其他信息
    /**
     * The slot most recently tapped. Camera and album results are added to it, so it must be set
     * before photo() or album() runs.
     */
    private UiAddPic currentUiAddPic;
    private int whichPics = 0;

    private int uploadMode = 1;      //默认是1，拍照摄像模式；2，是图片模式
    /**
     * Path of the file handed to the camera app, read back in onActivityResult once the picture is
     * taken.
     */
    private String cameraFilePath = "";
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int TAKE_PICTURE = 20;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_add_designer_measure_house);
        // Binds the @ViewInject fields and @OnClick methods. It must follow setContentView,
        // because the views are looked up in the layout just set.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        getIntent().getStringExtra("String_title");
        findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);
        ((TextView)findViewById(R.id.txt_head_right)).setText("上传");
        // Upload needs a non-empty estate name and at least one slot with a picture. The loop
        // stops at the first slot that has one and starts the upload once; otherwise a toast names
        // the missing item.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String devName = editName.getText().toString().trim();
                if(!TextUtils.isEmpty(devName)) {
                    for (int i = 0; i < uiList.size(); i++) {
                        UiAddPic ui = uiList.get(i);
                        boolean hasPic = ui.hasPic();
                        if (hasPic) {
                            //将所有的图片信息拿到
                            allPicInOneList();
                            return;     //只要有一张不为空就可以开始上传了
                        }
                    }
                    ToastUtil.showShort(mContext, "请添加图片");
                }else{
                    ToastUtil.showShort(mContext, "小区名称是必填项");
                }
            }
        });
    }

    @Override
    protected void initView() {
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh01));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh02));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh03));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh_01));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh_02));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh_03));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_aadmh_05));
        typefaceManager.setTextViewTypeface(editName);
        typefaceManager.setTextViewTypeface(editAddress);
        typefaceManager.setTextViewTypeface(editContent);
        typefaceManager.setTextViewTypeface(editRoomNumber);
        typefaceManager.setTextViewTypeface(editDong);
        typefaceManager.setTextViewTypeface(editDanyuan);
        typefaceManager.setTextViewTypeface(editShi);
        uiObjects.add(new KeyAndValue(1, "客厅"));
        uiObjects.add(new KeyAndValue(2, "餐厅"));
        uiObjects.add(new KeyAndValue(3, "厨房"));
        uiObjects.add(new KeyAndValue(4, "阳台"));
        uiObjects.add(new KeyAndValue(5, "客卫"));
        uiObjects.add(new KeyAndValue(6, "次卧"));
        uiObjects.add(new KeyAndValue(7, "儿童房"));
        uiObjects.add(new KeyAndValue(8, "主卧"));
        uiObjects.add(new KeyAndValue(9, "主卫"));
        uiObjects.add(new KeyAndValue(10, "其他"));
        //初始化图片列表
        for (int i = 0; i < uiObjects.size(); i++) {
            final KeyAndValue keyAndValue = uiObjects.get(i);
            UiAddPic uiAddPic = new UiAddPic(mContext);
            uiList.add(uiAddPic);     //添加一个实例化的对象进入列表
            linearUiAddPicContainer.addView(uiAddPic);
            uiAddPic.initUi(
                    thisActivity,
                    imageLoader,
                    keyAndValue.name,
                    keyAndValue.id,
                    new UiAddPic.UiAddPicListener() {
                        @Override
                        public void onClickAddNewPic(View desView) {
                            currentUiAddPic = uiList.get(keyAndValue.id - 1);
                            //按当前模式进入拍照或相册
                            entryModePage();
                        }

                        @Override
                        public void onClickPic(View v) {
                            currentUiAddPic = uiList.get(keyAndValue.id - 1);
                            showDeletePopup((ImageView) v);
                        }

                        // Offers a single delete action. The tapped ImageView carries a path in
                        // tag_first and an index in tag_second, and both are passed to removePic
                        // on the current slot.
                        private void showDeletePopup(final ImageView imageView) {
                            final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
                            popupWindows.init(
                                    new String[]{"确定删除"},
                                    new int[]{R.color.app_txt_blue_dark},
                                    new View.OnClickListener[]{
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String uri = (String) imageView.getTag(R.id.tag_first);
                                                    Integer whichOne = (Integer) imageView.getTag(R.id.tag_second);
                                                    currentUiAddPic.removePic(uri, whichOne);
                                                    popupWindows.dismiss();
                                                }
                                            }
                                    });
                            popupWindows.show(findViewById(R.id.img_head_back));
                        }
                    }
            );
        }
    }

    @Override
    protected void bodymethod() {
        Intent intent = getIntent();
        // Edit mode needs both extras to be present. When either is missing, the page stays a
        // blank new form.
        MeasureHouse measureHouse = (MeasureHouse) intent.getSerializableExtra("Domain_MeasureHouse");
        List<KeyAndValue> dataList = (List<KeyAndValue>) intent.getSerializableExtra("List_MeasureHouse");
        onEditPicAgain(measureHouse, dataList);
    }

    /**
     * 有两种方式进来，1.新建的。2.编辑的
     *
     * @param measureHouse ， dataList
     */
    private void onEditPicAgain(MeasureHouse measureHouse, List<KeyAndValue> dataList) {
        //是修改进来的
        if (measureHouse != null && dataList != null) {
            // These values let the submit step switch to the update request and send the record's
            // progressHouseId.
            editAgain = true;
            intentMeasureHouse = measureHouse;
            intentDataList = dataList;
            editName.setText(measureHouse.getUnit());
            editAddress.setText(measureHouse.getAddress());
            // Splits the stored floor string back into the four fields, the inverse of
            // getRoomNumber. sub marks where the next part starts, just after the last marker
            // found; for "3期5栋2单元101室" the fields get 3, 5, 2 and 101. 单元 is two characters, hence
            // sub = indexOf + 2. Missing markers are skipped, so "5栋101室" fills only the 栋 and 室
            // fields.
            String floor = measureHouse.getFloor();
            int sub = 0;
            if (floor.contains("期")) {
                int indexOf = floor.indexOf("期");
                String qi = floor.substring(sub, indexOf);
                editRoomNumber.setText(qi);
                sub = indexOf+1;
            }
            if (floor.contains("栋")) {
                int indexOf = floor.indexOf("栋");
                String dong = floor.substring(sub, indexOf);
                editDong.setText(dong);
                sub = indexOf+1;
            }
            if (floor.contains("单元")) {
                int indexOf = floor.indexOf("单元");
                String danyuan = floor.substring(sub, indexOf);
                editDanyuan.setText(danyuan);
                sub = indexOf+2;
            }
            if (floor.contains("室")) {
                int indexOf = floor.indexOf("室");
                String shi = floor.substring(sub, indexOf);
                editShi.setText(shi);
                sub = indexOf+1;
            }
            // Each item's type picks its slot via type - 1, so types must lie between 1 and 10 or
            // uiList.get throws.
            for (int i = 0; i < dataList.size(); i++) {
                KeyAndValue keyAndValue = dataList.get(i);
                int type = keyAndValue.getType();
                UiAddPic uiAddPic = uiList.get(type - 1);
                uiAddPic.setImages(keyAndValue.getImage());
            }
        }
    }

    @OnClick(R.id.txt_asu_leftFragment)
    public void leftFragmentClick(View v) {
        // The check skips restyling when this mode is already selected; the two click handlers set
        // mirror-image backgrounds and text colours.
        if (uploadMode != 1) {
            uploadMode = 1;
            txtLeftMode.setBackgroundResource(R.drawable.store_title_left_select);
            txtRightMode.setBackgroundResource(R.drawable.store_title_right_normal);
            txtLeftMode.setTextColor(getResources().getColor(R.color.app_green));
            txtRightMode.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    @OnClick(R.id.txt_asu_rightFragment)
    public void rightFragmentClick(View v) {
        if (uploadMode != 2) {
            uploadMode = 2;
            txtLeftMode.setBackgroundResource(R.drawable.store_title_left_normal);
            txtRightMode.setBackgroundResource(R.drawable.store_title_right_select);
            txtLeftMode.setTextColor(Color.parseColor("#FFFFFF"));
            txtRightMode.setTextColor(getResources().getColor(R.color.app_green));
        }
    }

    /**
     * uploadMode 1 launches the camera; any other value opens the album.
     */
    private void entryModePage() {
        if (uploadMode == 1) {
            photo();
        } else {
            album();
        }
    }

    private void allPicInOneList() {
        List<String> localPathList = new ArrayList<>();
        List<String> typeList = new ArrayList<>();
        for (int i = 0; i < uiList.size(); i++) {
            UiAddPic ui = uiList.get(i);
            List<String> uiPaths = ui.getImages();
            for (String url : uiPaths) {
                if (!url.contains("http://")) {
                    localPathList.add(url);
                    typeList.add("" + ui.getTypeCode());
                }
            }
        }
        // The callback receives the uploaded paths and their types and passes them on to
        // submitNewMeasureHouseDetail.
        QiniuManager.getInstance().startSubmit(appContext, localPathList, typeList, new QiniuManager.OnUpdateQiniuSuccessListener() {
            @Override
            public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType) {
                submitNewMeasureHouseDetail(qiniuPaths, qiniuPathsType);
            }
        }, getSupportFragmentManager());
    }

    /**
     * Set only in edit mode by onEditPicAgain; submitNewMeasureHouseDetail reads the record id
     * from it when editAgain is true.
     */
    private MeasureHouse intentMeasureHouse;        //当是编辑后重新上传的时候
    private List<KeyAndValue> intentDataList;

    /**
     * 提交所有的图片并且返回对应的户型信息展示到详细界面
     *
     * @param qiniuPaths 服务器返回的图片路径
     * @param qiniuPathsType 图片对应的类型
     */
    protected void submitNewMeasureHouseDetail(List<String> qiniuPaths, List<String> qiniuPathsType) {
        String url = "http://appserver.example/?method=addProgressHouse";       //新建的路径
        Map<String, String> requestMap = new HashMap<>();
        List<String> httpPaths = new ArrayList<>();
        List<String> httpPathsType = new ArrayList<>();
        if(editAgain){      //是编辑重新上来的
            url = "http://appserver.example/?method=updateProgressHouse";
            requestMap.put("progressHouseId", intentMeasureHouse.getProgressHouseId());

            for (int i = 0; i < uiList.size(); i++) {
                UiAddPic uiAddPic = uiList.get(i);
                if(uiAddPic.hasPic()){
                    List<String> paths = uiAddPic.getImages();
                    for (int j = 0; j < paths.size(); j++) {
                        String path = paths.get(j);
                        if(path.contains("http://")){
                            httpPaths.add(path);
                            httpPathsType.add(""+uiAddPic.getTypeCode());
                        }
                    }
                }
            }
        }
        // Newly uploaded images take indices 0 to size - 1, and retained remote images follow from
        // size. With 2 uploads and 1 remote image, the keys run images[0], images[1], images[2],
        // and imgType and describe share the same index.
        int size = qiniuPaths.size();
        for (int i = 0; i < size; i++) {
            requestMap.put("images[" + i + "]", qiniuPaths.get(i));
            requestMap.put("imgType[" + i + "]", qiniuPathsType.get(i));
            requestMap.put("describe[" + i + "]", " ");
        }
        for (int i = 0; i < httpPaths.size(); i++) {
            requestMap.put(String.format("images[%d]", size + i), httpPaths.get(i));
            requestMap.put(String.format("imgType[%d]", size + i), httpPathsType.get(i));
            requestMap.put(String.format("describe[%d]", size + i), " ");
        }

        requestMap.put("uid", "" + UserManager.getUserID(mSetting));
        requestMap.put("unit", editName.getText().toString().trim());  //小区名称
        String roomNumber = getRoomNumber();
        // floor is sent only when at least one of the four unit fields is filled.
        if (!TextUtils.isEmpty(roomNumber)) {
            requestMap.put("floor", roomNumber);  //房间号
        }
        requestMap.put("address", editAddress.getText().toString().trim());
        requestMap.put("content", editContent.getText().toString().trim());

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost(url, requestMap, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "json >>> " + jsonStr);
                // Code 0 logs and starts QiniuTokenService, code 1 reports success, and any other
                // code only closes the progress dialog.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 0:
                        Log.e(TAG, "服务器返回失败！！！");
                        startService(new Intent(mContext, QiniuTokenService.class));
                        break;
                    case 1:
                        //编辑后重新上传成功时，提示上传成功并通知页面刷新
                        if (editAgain) {
                            ToastUtil.showShort(mContext, "上传成功");
                            // Edit success posts a plain string under its tag, then finishes the
                            // activity and returns at once.
                            EventBus.getDefault().post("s", "onMeasureHouseEditAgainSuccess");        //通知页面刷新
                            finish();
                            return;
                        } else {
                            // A new record comes back under "data" and is parsed into a
                            // MeasureHouse, then posted so a subscribed page can show it. If data
                            // is empty or parsing yields null, the activity stays open.
                            String data = getJson4Key(jsonStr, "data");
                            if (!TextUtils.isEmpty(data)) {
                                MeasureHouse item = JSON.parseObject(data, MeasureHouse.class);
                                if (null != item) {
                                    ToastUtil.showShort(mContext, "上传成功");
                                    EventBus.getDefault().post(item, "onSubmitMeasureHouseSuccess");    //通知页面刷新
                                    finish();
                                } else {
                                    Log.e(TAG, "解析返回的数据 null == item");
                                }
                            }
                        }
                        break;
                }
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

    /**
     * 得到详细地址
     * 期，栋，单元，室
     */
    private String getRoomNumber() {
        // Joins the non-empty fields, each followed by its marker, in the fixed order 期, 栋, 单元, 室;
        // fields left blank add nothing.
        StringBuffer sb = new StringBuffer();
        String qi = editRoomNumber.getText().toString().trim();
        String dong = editDong.getText().toString().trim();
        String danyuan = editDanyuan.getText().toString().trim();
        String shi = editShi.getText().toString().trim();
        if (!TextUtils.isEmpty(qi)) {
            sb.append(qi).append("期");
        }
        if (!TextUtils.isEmpty(dong)) {
            sb.append(dong).append("栋");
        }
        if (!TextUtils.isEmpty(danyuan)) {
            sb.append(danyuan).append("单元");
        }
        if (!TextUtils.isEmpty(shi)) {
            sb.append(shi).append("室");
        }
        return sb.toString();
    }

    /**
     * 从照片中心选择返回的图片
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        // Adds the album's chosen images to the slot tapped last.
        currentUiAddPic.setImages(images);
    }

    private void photo() {
        // mkdir creates only the final directory, under the external storage root.
        String folderPath = Environment.getExternalStorageDirectory()+"/myimage/";
        File folderPathFile = new File(folderPath);
        if(!folderPathFile.exists()){
            folderPathFile.mkdir();
        }
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A timestamped name gives each shot its own file. The path is kept because the camera
        // writes the picture to this file, and onActivityResult reads it from cameraFilePath
        // rather than from the result intent.
        File file = new File(folderPathFile,String.valueOf(System.currentTimeMillis())+".jpg");
        cameraFilePath = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    private void album() {
        // The album is started without requesting a result; picks come back through the
        // imageSelectComplete subscriber instead.
        Intent intent = new Intent(mContext,ImageFolderActivity.class);
        intent.putExtra("int_max_number",999);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode = " + requestCode);
        Log.e(TAG, "resultCode = " + resultCode);
        switch (requestCode) {
            // On RESULT_OK, the stored camera path is added to the slot chosen when the camera
            // was opened.
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    currentUiAddPic.setImages(cameraFilePath);
                }
                break;
            default:
                break;
        }
    }
}
