/*
 * Lets the user compose a works entry from a title, optional text and up to 99 pictures, uploads
 * the pictures to Qiniu and then posts the entry to the app server. The paths list drives
 * everything: the grid shows one cell per path plus a trailing add cell, and the camera result and
 * the EventBus handlers tagged imageSelectComplete and imageDeleteComplete replace, grow or shrink
 * it. The gallery picker and the preview screen receive the list as a semicolon-joined string.
 * Publishing checks the title and the list, then uploads every file under a random key. Once
 * isAllUpdateOver accepts the shared status array, it sends the collected keys to saveWorks;
 * success posts the parsed Works on EventBus and closes the screen.
 */
package cn.solrafen.application.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;
import cn.solrafen.application.activity.photo.activity.PhotoActivity;
import cn.solrafen.application.activity.photo.utils.Bimp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.Works;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.QiniuManager;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.service.QiniuTokenService;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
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

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Overrides BaseActivity hooks to inflate and inject the layout, set up the header, the grid and
 * the typefaces, and wire the grid clicks.
 */
public class WorksManagerIssuedActivity extends BaseActivity {
    /**
     * Request code passed by photo() and matched in onActivityResult to recognise the camera
     * result.
     */
    private static final int TAKE_PICTURE = 0;
    @ViewInject(R.id.edit_awmi_title)
    private EditText editTitle;
    @ViewInject(R.id.edit_awmi_content)
    private EditText editContent;
    @ViewInject(R.id.gridview_awmi)
    private GridView gridView;
    private MyAdapter adapter;
    /**
     * Cap on pictures: the grid drops the add cell at this count, the camera result is ignored
     * once it is reached, and the picker receives it as int_max_number.
     */
    private int maxPicNumber = 99;
    /**
     * Local file paths of the chosen pictures in grid order; entry i is grid cell i, and the add
     * cell sits at index paths.size().
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Decoded thumbnails keyed by file path, filled by MyAdapter.loading and read by getView.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Keys are appended in callback completion order, not selection order, and the list is cleared
     * at the start of each submit.
     */
    private List<String> qiniuPaths = new ArrayList<>();//已经上传到七牛里的图片

    /**
     * Target file of the pending camera capture, set by photo() and read by onActivityResult; it
     * is saved in the instance state because the activity can be recreated while the camera app is
     * in front.
     */
    private String cameraFilePath = "";

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_works_manager_issued);
        // Injection runs right after setContentView so the @ViewInject fields resolve against this
        // layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("新建作品");
        ((TextView) findViewById(R.id.txt_head_right)).setText("发布");
        // An empty trimmed title is refused first, then an empty picture list; only when both
        // checks pass does the upload start.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = editTitle.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    ToastUtil.showShort(mContext, "请输入标题");
                } else if (paths.size() == 0) {
                    ToastUtil.showShort(mContext, "上传点作品吧");
                } else {
                    submitPics2Qiniu(paths);
                }
            }
        });
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        typefaceManager.setTextViewTypeface(editContent);
        typefaceManager.setTextViewTypeface(editTitle);
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_01));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_02));

    }

    @Override
    protected void bodymethod() {
        //开启七牛token的获取服务
        startService(new Intent(mContext, QiniuTokenService.class));
        // A tap on position paths.size() is the add cell; with 3 pictures, positions 0 to 2 open
        // the preview and position 3 offers camera or gallery. At the cap getCount drops the add
        // cell, so the first branch can no longer be reached.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unused")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 如果是加号的图标
                if (position == paths.size()) {//多选框 :  1.照相  2.相册
                    final PhotoPopupWindows popupWindows = new PhotoPopupWindows(WorksManagerIssuedActivity.this, mContext);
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
                                    // The picker gets the cap and, when pictures exist, the
                                    // current paths, each followed by a semicolon, e.g.
                                    // a.jpg;b.jpg; for two.
                                    Intent intent = new Intent(mContext, ImageFolderActivity.class);
                                    intent.putExtra("int_max_number", maxPicNumber);
                                    if (paths.size() > 0) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int i = 0, len = paths.size(); i < len; i++) {
                                            buffer.append(paths.get(i)).append(";");
                                        }
                                        intent.putExtra("paths_string", buffer.toString());
                                    }
                                    startActivity(intent);
                                    popupWindows.dismiss();
                                }
                            }}
                    );
                    popupWindows.show(findViewById(R.id.img_head_back));
                } else {
                    // The preview receives every path in the same semicolon format plus the tapped
                    // position as index.
                    Intent intent = new Intent(mContext, PhotoActivity.class);
                    int len = paths.size();
                    ArrayList<Bitmap> b = new ArrayList<>();
                    Bitmap bitmap;
                    for (int i = 0; i < len; i++) {
                        bitmap = bitmaps.get(paths.get(i));
                        b.add(bitmap);
                    }
                    //实现传参(多图)
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < paths.size(); i++) {
                        buffer.append(paths.get(i)).append(";");
                    }
                    intent.putExtra("paths_string", buffer.toString());
                    Log.v(TAG, "传过去的图片String >> " + buffer.toString());
                    intent.putExtra("index", position);
                    startActivity(intent);
                }
                // The keyboard is hidden after either branch.
                ADKSystemUtils.hideKeyboard(WorksManagerIssuedActivity.this);
            }
        });
    }

    /**
     * Starts one Qiniu upload per path without waiting between them. Each key is the current
     * folder path, then a random UUID, then the suffix getPicSuffix returns for that path.
     * byteResult holds one status per file, set to loading before its put call and overwritten in
     * that file's callback.
     */
    protected void submitPics2Qiniu(List<String> filePaths) {
        CustomDialog.showProgressDialog(mContext, "正在上传，请稍等...");
        qiniuPaths.clear();

        // The array is shared by all callbacks, and each callback writes only the slot captured in
        // index.
        final int[] byteResult = new int[filePaths.size()];
        String folderPath = QiniuManager.getInstance().getCurrentFolderPath();
        for (int i = 0; i < filePaths.size(); i++) {
            final int index = i;
            UUID uuid = UUID.randomUUID();
            String picSuffix = QiniuManager.getInstance().getPicSuffix(filePaths.get(i));
            final String serverPath = folderPath + uuid + picSuffix;
            byteResult[index] = QiniuManager.getInstance().Update_loading;
            UploadManager uploadManager = new UploadManager();
            // The upload token is read from settings through SpManager at the moment each put is
            // issued.
            uploadManager.put(filePaths.get(i), serverPath, SpManager.getQiniuToken(mSetting), new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject res) {
                    // A failed upload only marks its slot as failed and adds no key, so the saved
                    // works carries only the keys that did upload.
                    if (info.isOK()) {
                        byteResult[index] = QiniuManager.getInstance().Update_Success;
                        qiniuPaths.add(key);
                    } else {
                        byteResult[index] = QiniuManager.getInstance().Update_Failure;
                        Log.e(TAG, "七牛上传失败 > " + info.error);
                    }

                    // Each callback passes the whole status array to isAllUpdateOver; when that
                    // returns true, submit2Server runs with whatever keys qiniuPaths holds at that
                    // moment.
                    if (QiniuManager.getInstance().isAllUpdateOver(byteResult)) {
                        submit2Server();
                    }
                }
            }, null);
        }
    }

    /**
     * Builds the saveWorks form from the user id, the trimmed title, the comma-joined image keys
     * and, when not blank, the trimmed content.
     */
    private void submit2Server() {
        StringBuffer sb = new StringBuffer();
        for (String path : qiniuPaths) {
            sb.append(path).append(",");
        }
        // trim leaves the trailing comma in place: keys k1 and k2 give k1,k2, here and k1,k2 after
        // the cut below. With no keys the string stays empty and the cut is skipped.
        String images = sb.toString().trim();
        // 去掉末尾的逗号
        if (images.length() > 0) {
            images = images.substring(0, images.length() - 1);
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + UserManager.getUserID(mSetting));
        params.put("title", editTitle.getText().toString().trim());
        params.put("images", images);

        String content = editContent.getText().toString().trim();
        // Blank content is left out of the form entirely rather than sent as an empty value.
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=saveWorks", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // Only return code 1 counts as success. On success the object under the key works
                // is parsed into Works and posted with the tag onIssuedWorksSuccess, and then the
                // screen finishes. Any other code leaves the screen open with its inputs intact.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        String worksStr = getJson4Key(jsonStr, "works");
                        Works parObj = JSON.parseObject(worksStr, Works.class);
                        EventBus.getDefault().post(parObj, "onIssuedWorksSuccess");
                        ToastUtil.showShort(mContext, "上传成功");
                        finish();
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // The progress dialog opened in submitPics2Qiniu is closed here for every return
                // code, and in onError when the request itself fails.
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
     * Replaces the whole path list with a semicolon-joined selection; String.split drops trailing
     * empty parts, so a.jpg;b.jpg; yields two entries. Because paths is cleared first, isExist
     * only filters out duplicates within the incoming string.
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        paths.clear();
        String[] imageArr = images.split(";");
        Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);
        for (int i = 0, len = imageArr.length; i < len; i++) {
            if (!isExist(imageArr[i])) {
                paths.add(imageArr[i]);
            }
        }
        adapter.loading();
    }

    @Subscriber(tag = "imageDeleteComplete")
    private void imageDeleteComplete(int index) {
        Log.v(TAG, "删除图片.....");
        // remove(int) drops the entry at that grid position and shifts later entries left; an
        // index outside the list throws IndexOutOfBoundsException.
        paths.remove(index);
        adapter.loading();
    }

    /**
     * Grid adapter over the activity's paths with a trailing add cell; its only state of its own
     * is the computed cell size.
     */
    private class MyAdapter extends BaseAdapter {
        private int imageViewSize;

        public MyAdapter() {
            initImageViewSize();
        }

        @Override
        public int getCount() {
            // Shows the paths plus the add cell until the cap: 98 paths give 99 cells, and 99
            // paths give 99 cells with no add cell.
            return (paths.size() < maxPicNumber ? paths.size() + 1 : maxPicNumber);
        }

        @Override
        public Object getItem(int arg0) {
            // Items are never looked up through the adapter; the click listener indexes paths
            // directly.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // New cells get the add-picture background and a square size from initImageViewSize;
            // recycled cells keep the ones they already have.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setBackgroundResource(R.drawable.icon_addpic_unfocused);
                imageView.setLayoutParams(new AbsListView.LayoutParams(imageViewSize, imageViewSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            // The image is set on every call because a recycled view may still show another
            // position's bitmap; a path whose decode failed gets null from the map.
            if (position < paths.size()) {
                imageView.setImageBitmap(bitmaps.get(paths.get(position)));
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
            }
            return imageView;
        }

        public void loading() {
            // Decodes every path and caches its bitmap under the path. An IOException skips only
            // that path, which gets no bitmap in this pass, so getView sets a null image for it.
            for (int i = 0, len = paths.size(); i < len; i++) {
                String filePath = paths.get(i);
                try {
                    Bitmap bm = Bimp.revitionImageSize(filePath);
                    bitmaps.put(filePath, bm);
                    adapter.notifyDataSetChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This final notify also redraws when paths is empty or every decode failed, for
            // example after the last picture is deleted.
            adapter.notifyDataSetChanged();
        }

        private void initImageViewSize() {
            DisplayMetrics metrics = ADKDisplayUtil.getDisplayMetrics(mContext);
            int horizontalSpacingCount = ADKDisplayUtil.dip2px(mContext, 35);
            Log.e(TAG, " horizontalSpacingCount >>> " + horizontalSpacingCount);
            // Four square columns share the screen width minus 35dp of spacing; at 1080 px wide,
            // with 35dp converting to 105 px, (1080 - 105) / 4 gives 243 px after integer
            // division.
            imageViewSize = (int) ((metrics.widthPixels - horizontalSpacingCount) / 4);
        }
    }

    /**
     * Linear scan with equals, one pass over paths per call.
     */
    private boolean isExist(String path) {
        String existing;
        for (int i = 0, len = paths.size(); i < len; i++) {
            existing = paths.get(i);
            if (existing.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拍照
     */
    public void photo() {
        // Captures go to a myimage folder on external storage; mkdir creates only that last folder
        // level.
        String dir = Environment.getExternalStorageDirectory() + "/myimage/";
        File folderPath = new File(dir);
        //判断是否有该目录
        if (!folderPath.exists()) {
            folderPath.mkdir();
        }
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The file name is the current time in milliseconds. Its path is kept in cameraFilePath
        // because the camera writes to the EXTRA_OUTPUT Uri and the result Intent is never read.
        File file = new File(folderPath, String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraFilePath = file.getPath();
        Uri imageUri = Uri.fromFile(file);

        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    /**
     * Full-screen popup that shows itself at the bottom of parent as soon as it is constructed,
     * dims the activity window to 0.7 alpha and restores full alpha on any dismissal.
     */
    public class PopupWindows extends PopupWindow {
        public PopupWindows(Context mContext, View parent) {
            super();
            View view = View.inflate(mContext, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));

            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setAnimationStyle(R.style.anim_popup_dir);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            // The dimming is undone in the dismiss listener below, which covers the cancel button,
            // taps on the background view and outside touches alike.
            backgroundAlpha(0.7f);

            //标题Btn取消
            Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            typefaceManager.setTextViewTypeface(btnCancel);

            // 点击外面取消掉dialog
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // dialog消失时恢复背景透明度
            setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1f);
                }
            });

            //为按钮绑定事件
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        /**
         * Changes the alpha of the whole activity window; setAttributes has to be called for the
         * edited layout params to take effect.
         */
        void backgroundAlpha(float bgAlpha) {
            Window window = WorksManagerIssuedActivity.this.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = bgAlpha; //0.0-1.0
            window.setAttributes(lp);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The default argument keeps the current value when the bundle has no such key.
        cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:
                Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
                // The picture is added only when the capture returned RESULT_OK and the cap is not
                // yet reached, so a cancelled capture leaves paths unchanged. loading then decodes
                // all paths again, the new one included.
                if (paths.size() < maxPicNumber && resultCode == Activity.RESULT_OK) {//resultCode == -1
                    Log.e(TAG, "拍照后，进入if");
                    paths.add(cameraFilePath);
                    adapter.loading();
                }
                break;
        }
    }
}
