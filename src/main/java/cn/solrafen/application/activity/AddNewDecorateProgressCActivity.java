/*
 * Collects a text note and photos for two separate picture areas, uploads the photos, then posts
 * the whole entry to a server as a new progress detail. Each area keeps a path list paired with a
 * container of thumbnails; photos arrive from the camera through onActivityResult, or from an
 * album screen through the "imageSelectComplete" event. The whichPics field, set when an add
 * button is tapped, decides which list and container receives photos that arrive later, and which
 * hint label is refreshed. On upload, the paths of both areas are merged with per-area type codes
 * and handed to QiniuManager. Its success callback then calls submitNewProgressDetail, which posts
 * the returned remote paths together with the note and identifiers.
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

/**
 * Inherits the layout hooks, the shared context fields, imageLoader, typefaceManager and the JSON
 * helpers from BaseAddNewDecorateProgress.
 */
public class AddNewDecorateProgressCActivity extends BaseAddNewDecorateProgress {
    private static final String TAG = "AddNewDecorateProgressAActivity";
    @ViewInject(R.id.ll_aandp_picContainer)
    private LinearLayout linearPicContainer;
    @ViewInject(R.id.ll_aandp_picContainer1)
    private LinearLayout linearPicContainer1;
    @ViewInject(R.id.edit_aandp_content)
    private EditText editContent;
    @ViewInject(R.id.txt_asu_leftFragment)
    private TextView txtLeftFragment;
    @ViewInject(R.id.txt_asu_rightFragment)
    private TextView txtRightFragment;
    @ViewInject(R.id.txt_aandp_addImgDes)
    private TextView txtAddImgDes;
    @ViewInject(R.id.txt_aandp_addImgDes1)
    private TextView txtAddImgDes1;

    /**
     * Local file paths for area 0 and area 1, in the order their thumbnails were added; each list
     * is kept in step with its container, linearPicContainer or linearPicContainer1.
     */
    private List<String> paths = new ArrayList<>();
    private List<String> paths1 = new ArrayList<>();

    private Map<String, Bitmap> bitmaps = new HashMap<>();

    private PhotoPopupWindows popupWindows;

    private int whichPics = 0;// 决定是上传哪里（客厅、餐厅）的图片， 0 客厅， 1 餐厅
    private static final int TAKE_PICTURE = 0;
    private int imageViewSize;
    private DecorateProgressDetail intentDpd;
    private int uploadMode = 1;// 上传模式： 1 直接拍照上传， 2 相册上传
    /**
     * Written by photo() just before the camera is launched, and read back in onActivityResult,
     * because the capture result itself carries no path.
     */
    private String cameraFilePath = "";

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_add_new_decorate_progress_c);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        getIntent().getStringExtra("String_title");

        findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);

        ((TextView) findViewById(R.id.txt_head_right)).setText("上传");
        // The upload button passes validation when there is non-blank text or at least one photo
        // in either area, so a text-only entry is still submitted.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editContent.getText().toString().trim();
                if (TextUtils.isEmpty(content) && paths.size() == 0 && paths1.size() == 0) {
                    ToastUtil.showShort(mContext, "说点什么，或者上传个图片吧");
                    return;
                }
                allPicInOneList();
            }
        });
    }

    @Override
    protected void initView() {
        initImageViewSize();
        typefaceManager.setTextViewTypeface(editContent);
        typefaceManager.setTextViewTypeface(txtAddImgDes);
        typefaceManager.setTextViewTypeface(txtAddImgDes1);
    }

    @Override
    protected void bodymethod() {
        // The caller must supply this extra: its code is sent with the request and posted back on
        // success, so a missing extra fails only at submit time.
        intentDpd = (DecorateProgressDetail) getIntent().getSerializableExtra("DecorateProgressDetail");
    }

    @OnClick(R.id.txt_asu_leftFragment)
    public void leftFragmentClick(View v) {
        // Tapping the tab that is already active returns early, so the styles are not reapplied;
        // the mode only affects later add-picture taps.
        if (uploadMode == 1) {
            return;
        }
        uploadMode = 1;
        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_select);
        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);
        txtLeftFragment.setTextColor(getResources().getColor(R.color.app_green));
        txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
    }

    @OnClick(R.id.txt_asu_rightFragment)
    public void rightFragmentClick(View v) {
        if (uploadMode == 2) {
            return;
        }
        uploadMode = 2;
        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_select);
        txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
        txtRightFragment.setTextColor(getResources().getColor(R.color.app_green));
    }

    /**
     * 进入选择图片或拍照的页面
     */
    private void entryModePage() {
        if (uploadMode == 1) {
            // 直接拍照上传
            photo();
        } else {
            // 相册上传
            album();
        }
    }

    /**
     * Builds two parallel lists, where index i of typeList is the type code for index i of
     * localPathList. For example, paths [a, b] and paths1 [c] give [a, b, c] and [40, 40, 41].
     */
    private void allPicInOneList() {
        List<String> localPathList = new ArrayList<>();
        List<String> typeList = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String p = paths.get(i);
            localPathList.add(p);
            typeList.add("40");
        }
        for (int i = 0; i < paths1.size(); i++) {
            String p = paths1.get(i);
            localPathList.add(p);
            typeList.add("41");
        }

        // The fragment manager is passed so the upload manager can show its own UI. Only the
        // success listener is given, so nothing here runs if the upload does not succeed.
        QiniuManager.getInstance().startSubmit(appContext, localPathList, typeList, new QiniuManager.OnUpdateQiniuSuccessListener() {
            @Override
            public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType) {
                // 七牛云上传成功后，请求后台提交数据
                submitNewProgressDetail(qiniuPaths, qiniuPathsType);
            }
        }, getSupportFragmentManager());
    }

    /**
     * Assumes that qiniuPaths and qiniuPathsType have the same length and order as the lists
     * passed to startSubmit.
     */
    protected void submitNewProgressDetail(List<String> qiniuPaths, List<String> qiniuPathsType) {
        String content = editContent.getText().toString().trim();
        Map<String, String> requestMap = new HashMap<>();

        // Turns the lists into indexed form fields. Two images produce images[0], images[1],
        // imgType[0], imgType[1], and a describe[i] of a single space for each. With no photos,
        // only the four plain fields are sent.
        int size = qiniuPaths.size();
        for (int i = 0; i < size; i++) {
            requestMap.put("images[" + i + "]", qiniuPaths.get(i));
            requestMap.put("imgType[" + i + "]", qiniuPathsType.get(i));
            requestMap.put("describe[" + i + "]", " ");
        }
        requestMap.put("uid", UserManager.getUserID(mSetting) + "");
        requestMap.put("content", content);
        // Relies on a value cached under "progressID" in the application object; toString() is
        // called on it directly.
        requestMap.put("progressId", MyApp.getInstance().getCache4Key("progressID").toString());
        requestMap.put("code", intentDpd.getCode());

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=saveProgressDetail", requestMap, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "json >>> " + jsonStr);
                // Only codes 0 and 1 are handled; any other code falls through to closing the
                // progress dialog and leaves the screen open.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 0:
                        Log.e(TAG, "服务器返回失败！！！");
                        //提交失败，启动七牛token服务
                        startService(new Intent(mContext, QiniuTokenService.class));
                        break;
                    case 1:
                        // 提交成功
                        String detail = getJson4Key(jsonStr, "detail");
                        if (!TextUtils.isEmpty(detail)) {
                            DecorateProgressDetailsItem item = JSON.parseObject(detail, DecorateProgressDetailsItem.class);
                            if (null != item) {
                                String images = item.getImages();
                                List<KeyAndValue> parseArray = JSON.parseArray(images, KeyAndValue.class);
                                item.setImagesList(parseArray);
                                EventBus.getDefault().post(item, "onSubmitProgressSuccessList");
                            } else {
                                Log.e(TAG, "解析返回的数据 null == item");
                            }
                        }
                        // Posted even when no detail was returned, so listeners are told by code
                        // that this progress was updated.
                        EventBus.getDefault().post(intentDpd.getCode(), "onSubmitSuccess");
                        ToastUtil.showShort(mContext, "上传成功");
                        finish();
                        break;
                }
                // Runs for every return code, including after finish() in the success case, so the
                // dialog opened during upload is always dismissed.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                // On a network error the entry stays on screen with its text and photos, so the
                // user can retry.
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
                ToastUtil.showShort(mContext, "上传失败，请稍后重试");
            }
        });
    }

    /**
     * Records which area was tapped before launching the camera or album; the result handlers
     * later read whichPics to route the new photos.
     */
    @OnClick({R.id.img_aandp_addPicKeting, R.id.img_aandp_addPicCanting})
    public void addPicClick(View v) {
        switch (v.getId()) {
            case R.id.img_aandp_addPicKeting:
                whichPics = 0;
                entryModePage();
                break;
            case R.id.img_aandp_addPicCanting:
                whichPics = 1;
                entryModePage();
                break;
        }
    }

    /**
     * The popup is built once and reused on later calls; each option runs its action and then
     * dismisses the popup.
     */
    private void showPopup() {
        if (popupWindows == null) {
            popupWindows = new PhotoPopupWindows(thisActivity, mContext);
            popupWindows.init(new String[]{"拍照", "从相册选取"}, new int[]{R.color.app_txt_blue_dark, R.color.app_txt_blue_dark}, new View.OnClickListener[]{new View.OnClickListener() {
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
     * Receives the album selection as one semicolon-joined string. "a;b;" splits to [a, b],
     * because String.split drops trailing empty strings. Paths already present in the current
     * area, as reported by isExist, are skipped, so selecting the same photo again adds no
     * duplicate thumbnail.
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        String[] imageArr;
        switch (whichPics) {
            case 0:
                imageArr = images.split(";");
                Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);
                for (int i = 0, len = imageArr.length; i < len; i++) {
                    if (!isExist(paths, imageArr[i])) {
                        paths.add(imageArr[i]);

                        ImageView imageView = createImageView();
                        imageView.setTag(R.id.tag_first, imageArr[i]);
                        // These two tags are what the delete flow reads back: tag_first identifies
                        // the view by path, and tag_second names its area.
                        imageView.setTag(R.id.tag_second, whichPics);
                        imageLoader.displayImage("file://" + imageArr[i], imageView);
                        // Inserting at childCount - 1 places the new thumbnail before the
                        // container's last child, which stays at the end.
                        linearPicContainer.addView(imageView, linearPicContainer.getChildCount() - 1);
                    }
                }
                break;
            case 1:
                imageArr = images.split(";");
                Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);
                for (int i = 0, len = imageArr.length; i < len; i++) {
                    if (!isExist(paths1, imageArr[i])) {
                        paths1.add(imageArr[i]);

                        ImageView imageView = createImageView();
                        imageView.setTag(R.id.tag_first, imageArr[i]);
                        imageView.setTag(R.id.tag_second, whichPics);
                        imageLoader.displayImage("file://" + imageArr[i], imageView);
                        linearPicContainer1.addView(imageView, linearPicContainer1.getChildCount() - 1);
                    }
                }
                break;
        }
        // Refreshes only the hint of the area named by whichPics, which is the area just changed.
        changeImgAddDes();
    }

    @Subscriber(tag = "imageDeleteComplete")
    private void imageDeleteComplete(int index) {
        Log.v(TAG, "删除图片.....");
        paths.remove(index);
    }

    /**
     * 根据上传图片的个数， 改变 “上传图片” 描述的显示隐藏
     */
    private void changeImgAddDes() {
        // A hint is hidden once its area holds at least one path, and shown again when that area
        // becomes empty.
        switch (whichPics) {
            case 0:
                if (paths.size() > 0) {
                    txtAddImgDes.setVisibility(View.GONE);
                } else {
                    txtAddImgDes.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (paths1.size() > 0) {
                    txtAddImgDes1.setVisibility(View.GONE);
                } else {
                    txtAddImgDes1.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void photo() {
        // mkdir creates only the last folder level, under the external storage root.
        String folderPath = Environment.getExternalStorageDirectory() + "/myimage/";
        File folderPathFile = new File(folderPath);
        if (!folderPathFile.exists()) {
            folderPathFile.mkdir();
        }
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The current time in milliseconds is used as the file name, so successive shots get
        // distinct files in the same folder.
        File file = new File(folderPathFile, String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraFilePath = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The request code TAKE_PICTURE is matched in onActivityResult; with EXTRA_OUTPUT set, the
        // camera writes the image to cameraFilePath.
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    private void album() {
        Intent intent = new Intent(mContext, ImageFolderActivity.class);
        // The album is capped at 999 picks. Already chosen paths for the current area are passed
        // joined with a trailing ";", for example [a, b] gives "a;b;", so the picker can show them
        // as selected.
        intent.putExtra("int_max_number", 999);

        switch (whichPics) {
            case 0:
                if (paths.size() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0, len = paths.size(); i < len; i++) {
                        buffer.append(paths.get(i)).append(";");
                    }
                    intent.putExtra("paths_string", buffer.toString());
                }
                break;
            case 1:
                if (paths1.size() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0, len = paths1.size(); i < len; i++) {
                        buffer.append(paths1.get(i)).append(";");
                    }
                    intent.putExtra("paths_string", buffer.toString());
                }
                break;
        }

        // The album screen is started without a result; its choice comes back through the
        // "imageSelectComplete" event instead.
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:
                Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
                // 拍照的图片放入当前选中的区域
                List<String> targetPaths = whichPics == 1 ? paths1 : paths;
                LinearLayout targetContainer = whichPics == 1 ? linearPicContainer1 : linearPicContainer;
                // A cancelled capture adds nothing. Camera shots are capped at 9 per area here,
                // while the album path passes a limit of 999.
                if (targetPaths.size() < 9 && resultCode == RESULT_OK) {
                    Log.e(TAG, "拍照后，进入if");
                    // The path stored before launch is trusted as the capture location; nothing
                    // checks that the file exists.
                    targetPaths.add(cameraFilePath);

                    ImageView imageView = createImageView();
                    imageView.setTag(R.id.tag_first, cameraFilePath);
                    imageView.setTag(R.id.tag_second, whichPics);
                    imageLoader.displayImage("file://" + cameraFilePath, imageView);
                    targetContainer.addView(imageView, targetContainer.getChildCount() - 1);
                }
                break;
        }

        // Runs for every request code and result, cancelled ones included, which is harmless
        // because it only recomputes visibility.
        changeImgAddDes();
    }

    private void initImageViewSize() {
        // Converts 60dp to pixels once, so every thumbnail created afterward is the same square
        // size on this screen.
        imageViewSize = ADKDisplayUtil.dip2px(this, 60);
        Log.e(TAG, " imageViewSize >>> " + imageViewSize);
    }

    /**
     * Every thumbnail opens its own one-button delete popup when tapped, reading its path and area
     * from the tags set by the caller.
     */
    private ImageView createImageView() {
        ImageView imageView = new ImageView(mContext);
        imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewSize, imageViewSize);
        params.setMargins(6, 0, 6, 0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = (String) v.getTag(R.id.tag_first);
                Integer whichOne = (Integer) v.getTag(R.id.tag_second);
                showDeletePopup(uri, whichOne);
            }

            private void showDeletePopup(final String uri, final int whichOne) {
                final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
                popupWindows.init(new String[]{"确定删除"}, new int[]{R.color.app_txt_blue_dark}, new View.OnClickListener[]{new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeLinearContainerPic4Uri(whichOne, uri);
                        popupWindows.dismiss();
                    }
                }});
                popupWindows.show(findViewById(R.id.img_head_back));
            }
        });
        return imageView;
    }

    /**
     * Scans the area's container for a child whose tag_first equals uri; the last matching index
     * wins, and only that one view is removed. The list entry is removed only when a view was
     * found.
     */
    private void removeLinearContainerPic4Uri(int whichOne, String uri) {
        if (whichOne == 0) {
            int index = -1;
            int childCount = linearPicContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ImageView imgv = (ImageView) linearPicContainer.getChildAt(i);
                String imguri = (String) imgv.getTag(R.id.tag_first);
                if (uri.equals(imguri)) {
                    index = i;
                }
            }
            if (index != -1) {
                linearPicContainer.removeViewAt(index);
                removePathUri4Uri(paths, uri);
            }
        } else {
            int index = -1;
            int childCount = linearPicContainer1.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ImageView imgv = (ImageView) linearPicContainer1.getChildAt(i);
                String imguri = (String) imgv.getTag(R.id.tag_first);
                if (uri.equals(imguri)) {
                    index = i;
                }
            }
            if (index != -1) {
                linearPicContainer1.removeViewAt(index);
                removePathUri4Uri(paths1, uri);
            }
        }
        // changeImgAddDes reads whichPics, so the deleted photo's area is swapped in briefly to
        // refresh that area's hint, then the user's current selection is restored for later
        // additions.
        int pickedArea = whichPics;
        whichPics = whichOne;
        changeImgAddDes();
        whichPics = pickedArea;
    }

    /**
     * Removes only the first entry equal to uri. An absent uri leaves the list unchanged.
     */
    private void removePathUri4Uri(List<String> pathList, String uri) {
        int size = pathList.size();
        int removeIndex = -1;
        for (int i = 0; i < size; i++) {
            String string = pathList.get(i);
            if (string.equals(uri)) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex != -1) {
            pathList.remove(removeIndex);
        }
    }
}
