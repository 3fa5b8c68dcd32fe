/*
 * Lets the user write a text note, attach photos sorted into ten fixed categories, and save both
 * as a new progress-detail entry. initView builds one UiAddPic row per category. Tapping a row's
 * add button stores that row in currentUiAddPic, then opens the camera or the album picker
 * depending on uploadMode. The chosen image comes back through onActivityResult or the
 * imageSelectComplete event into that same row. The header's upload button needs non-empty text
 * and at least one picture; allPicInOneList then passes local paths to QiniuManager, and its
 * success callback drives submitNewProgressDetail, which posts a form and broadcasts the result on
 * EventBus.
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
import cn.solrafen.application.ui.UiAddPic;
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
 * 功能(类的详细功能描述)：  日志扩展页面
 */
public class AddNewDecorateProgressAActivity extends BaseAddNewDecorateProgress {
    private static final String TAG = "AddNewDecorateProgressAActivity";
    /**
     * Request code for the camera intent; onActivityResult matches on it to know the result is a
     * photo.
     */
    private static final int TAKE_PICTURE = 0;

    @ViewInject(R.id.edit_aandp_content)
    private EditText editContent;
    @ViewInject(R.id.linear_uiAddPicContainer)
    private LinearLayout linearUiAddPicContainer;
    @ViewInject(R.id.txt_asu_leftFragment)
    private TextView txtLeftFragment;
    @ViewInject(R.id.txt_asu_rightFragment)
    private TextView txtRightFragment;

    /**
     * Entry this page adds to, read from the intent in bodymethod; its code is sent as the stage
     * and posted back on success.
     */
    private DecorateProgressDetail intentDpd;
    private List<KeyAndValue> uiObjects = new ArrayList<KeyAndValue>();//UI控件封装类
    /**
     * Holds one row per entry of uiObjects, in the same order, so position = category id - 1.
     */
    private List<UiAddPic> uiList = new ArrayList<UiAddPic>();
    private UiAddPic currentUiAddPic;//当前需上传照片的UI控件
    /**
     * 1 means the add button opens the camera, 2 means it opens the album picker; toggled by the
     * two header tabs.
     */
    private int uploadMode = 1;
    /**
     * Set by photo() before the camera starts, so onActivityResult knows which file to hand to the
     * current row.
     */
    private String cameraFilePath = "";

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_add_new_decorate_progress_a);
        // Injection must follow setContentView so the annotated views exist to be bound.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        getIntent().getStringExtra("String_title");
        findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);
        ((TextView) findViewById(R.id.txt_head_right)).setText("上传");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editContent.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {

                    // One row with any picture is enough; the loop stops on the first hit and
                    // starts the upload from there.
                    for (int i = 0; i < uiList.size(); i++) {
                        UiAddPic ui = uiList.get(i);
                        boolean hasPic = ui.hasPic();
                        if (hasPic) {
                            allPicInOneList();
                            return;
                        }
                    }

                    // Reached only when no row has a picture, including when the text is present.
                    ToastUtil.showShort(mContext, "请添加图片");
                } else {
                    ToastUtil.showShort(mContext, "说点什么吧");
                }
            }
        });
    }

    @Override
    protected void initView() {
        typefaceManager.setTextViewTypeface(editContent);

        // Ids run 1 to 10 in list order; the listeners below rely on this by indexing uiList with
        // id - 1.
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
        for (int i = 0; i < uiObjects.size(); i++) {
            final KeyAndValue keyAndValue = uiObjects.get(i);
            UiAddPic uiAddPic = new UiAddPic(mContext);
            uiList.add(uiAddPic);
            linearUiAddPicContainer.addView(uiAddPic);
            // Each listener captures its own keyAndValue, so a click always resolves to the row it
            // was created for.
            uiAddPic.initUi(thisActivity, imageLoader, keyAndValue.name, keyAndValue.id, new UiAddPic.UiAddPicListener() {
                @Override
                public void onClickAddNewPic(View desView) {
                    // Recorded before opening the picker because the photo or album result arrives
                    // later and is applied to currentUiAddPic. Example: id 3 maps to uiList index
                    // 2.
                    currentUiAddPic = uiList.get(keyAndValue.id - 1);
                    entryModePage();
                }

                @Override
                public void onClickPic(View v) {
                    currentUiAddPic = uiList.get(keyAndValue.id - 1);
                    showDeletePopup((ImageView) v);
                }

                private void showDeletePopup(final ImageView imageView) {
                    final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
                    popupWindows.init(new String[]{"确定删除"},
                            new int[]{R.color.app_txt_blue_dark},
                            new View.OnClickListener[]{new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The image view carries its path in tag_first and its slot
                                    // index in tag_second, which removePic uses to drop the right
                                    // picture.
                                    String uri = (String) imageView.getTag(R.id.tag_first);
                                    Integer whichOne = (Integer) imageView.getTag(R.id.tag_second);
                                    currentUiAddPic.removePic(uri, whichOne);
                                    popupWindows.dismiss();
                                }
                            }});
                    // The header back button is used only as the anchor view for showing the
                    // popup.
                    popupWindows.show(findViewById(R.id.img_head_back));
                }
            });
        }
    }

    @Override
    protected void bodymethod() {
        intentDpd = (DecorateProgressDetail) getIntent().getSerializableExtra("DecorateProgressDetail");
    }

    @OnClick(R.id.txt_asu_leftFragment)
    public void leftFragmentClick(View v) {
        // The guard skips redundant restyling when the tab is already selected; uploadMode is read
        // later by entryModePage.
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
     * 把所有页面上需要上传的图片聚合到一个List里面
     */
    private void allPicInOneList() {
        // The two lists are filled in step, so typeList[i] is the category code of
        // localPathList[i].
        final List<String> localPathList = new ArrayList<String>();
        final List<String> typeList = new ArrayList<String>();
        for (int i = 0; i < uiList.size(); i++) {
            UiAddPic ui = uiList.get(i);
            List<String> uiPaths = ui.getImages();
            for (String url : uiPaths) {
                if (!url.contains("http://")) {
                    localPathList.add(url);
                    typeList.add(ui.getTypeCode() + "");
                }
            }
        }

        // Submission happens only in the success callback, so the form is posted with the uploaded
        // paths and their matching types.
        QiniuManager.getInstance().startSubmit(appContext, localPathList, typeList, new QiniuManager.OnUpdateQiniuSuccessListener() {
            @Override
            public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType) {
                submitNewProgressDetail(qiniuPaths, qiniuPathsType);
            }
        }, getSupportFragmentManager());
    }

    //提交（1个步骤）添加新的进度
    protected void submitNewProgressDetail(List<String> qiniuPaths, List<String> qiniuPathsType) {
        // Fields use indexed keys per image. Example: two uploads give images[0], images[1],
        // imgType[0], imgType[1], and describe[0], describe[1], each set to a single space.
        Map<String, String> requestMap = new HashMap<String, String>();
        int size = qiniuPaths.size();
        for (int i = 0; i < size; i++) {
            requestMap.put("images[" + i + "]", qiniuPaths.get(i));
            requestMap.put("imgType[" + i + "]", qiniuPathsType.get(i));
            requestMap.put("describe[" + i + "]", " ");
        }

        requestMap.put("uid", UserManager.getUserID(mSetting) + "");
        requestMap.put("content", editContent.getText().toString().trim());
        // The progress id comes from the app-wide cache under "progressID" rather than from the
        // intent.
        requestMap.put("progressId", MyApp.getInstance().getCache4Key("progressID").toString());
        //进度阶段
        requestMap.put("code", intentDpd.getCode());

        NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley).getData4VolleyPost("http://appserver.example/?method=saveProgressDetail", requestMap, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "json >>> " + jsonStr);
                // getReturnCode extracts the server status; 0 is failure, 1 is success, and any
                // other value only closes the dialog.
                switch (getReturnCode(jsonStr)) {
                    case 0:
                        Log.e(TAG, "服务器返回失败！！！");
                        // On a failure reply the upload-token service is started again.
                        startService(new Intent(mContext, QiniuTokenService.class));
                        break;
                    case 1:
                        String detail = getJson4Key(jsonStr, "detail");
                        //解析json, 直接解析成DecorateProgressDetailsItem的格式
                        if (!TextUtils.isEmpty(detail)) {
                            // The detail object is parsed, and its images string is then parsed
                            // separately into KeyAndValue items so subscribers get a ready list.
                            DecorateProgressDetailsItem item = JSON.parseObject(detail, DecorateProgressDetailsItem.class);
                            if (item != null) {
                                String images = item.getImages();
                                List<KeyAndValue> parseArray = JSON.parseArray(images, KeyAndValue.class);
                                item.setImagesList(parseArray);
                                EventBus.getDefault().post(item, "onSubmitProgressSuccessList");
                            } else {
                                Log.e(TAG, "解析返回的数据 null == item");
                            }
                        }
                        // This and the toast and finish run on code 1 even when detail is empty or
                        // fails to parse.
                        EventBus.getDefault().post(intentDpd.getCode(), "onSubmitSuccess");
                        ToastUtil.showShort(mContext, "上传成功");
                        finish();
                        break;
                    default:
                        break;
                }

                // Closes the progress dialog on every onSuccess path, whatever the return code.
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
     * Dispatch follows the tab state: camera for mode 1, album for any other value.
     */
    private void entryModePage() {
        if (uploadMode == 1)
            photo();
        else
            album();
    }

    /**
     * Album picks arrive through this EventBus tag rather than onActivityResult, because album()
     * uses startActivity.
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        currentUiAddPic.setImages(images);
    }

    private void photo() {
        // 保存图片的文件夹
        String folderPath = Environment.getExternalStorageDirectory() + "/myimage/";
        // mkdir creates only the last folder level.
        File folderPathFile = new File(folderPath);
        if (!folderPathFile.exists()) {
            folderPathFile.mkdir();
        }
        // 隐性意图，调用相机
        Intent openCameraIntent = new Intent(
            MediaStore.ACTION_IMAGE_CAPTURE);
        // 文件
        File file = new File(folderPathFile,
            String.valueOf(System.currentTimeMillis()) + ".jpg");
        // The camera writes to the EXTRA_OUTPUT file, so its path is kept here to use when the
        // result returns.
        cameraFilePath = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);//拍照
    }

    private void album() {
        Intent intent = new Intent(mContext, ImageFolderActivity.class);
        // Limit passed to the picker: up to 999 images in one selection.
        intent.putExtra("int_max_number", 999);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is handled only when resultCode is RESULT_OK. data may be null.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    // Adds the file written by photo() to the row that opened the camera.
                    currentUiAddPic.setImages(cameraFilePath);
                    break;
            }
        }
    }
}
