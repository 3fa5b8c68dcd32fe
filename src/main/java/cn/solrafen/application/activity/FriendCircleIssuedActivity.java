/*
 * Lets the user write text, attach photos from the camera or an album picker in a grid, and post
 * both in one multipart request. The ordered paths list is the single source of truth for the
 * selection, and the bitmaps map caches a decoded thumbnail per path for MyAdapter to draw.
 * Selections come back from the picker and photo screens as EventBus events, and from the camera
 * through onActivityResult. Each of these rewrites paths and then calls adapter.loading() to
 * redecode and refresh the grid. A successful post parses the returned items, deletes the
 * temporary images, broadcasts the first item and finishes the screen.
 */
package cn.solrafen.application.activity;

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
import cn.solrafen.application.activity.photo.utils.FileUtils;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.FriendCircle;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.CommSubmitFileUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class FriendCircleIssuedActivity extends BaseActivity {

    private static final String TAG = "SendCircle";
    /**
     * Request code for the camera intent, matched again in onActivityResult.
     */
    private static final int TAKE_PICTURE = 0x000000;

    @ViewInject(R.id.edit_asfc_inputContent)
    private EditText editInputContent;
    @ViewInject(R.id.gv_asfc_gridView)
    private GridView gridView;

    /**
     * Caps both the number of grid cells and the number of camera shots that can be added.
     */
    private int maxPicNumber = 12;
    /**
     * The list order decides each photo's grid position, the index sent to PhotoActivity and
     * imageDeleteComplete, and the file[i] key used on upload.
     */
    private List<String> paths = new ArrayList<String>();
    /**
     * Keyed by path, so repeated decodes of the same file overwrite one entry rather than adding
     * another.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private MyAdapter adapter;
    /**
     * Target file of the pending camera capture; it is kept in the saved state because the
     * activity may be recreated while the camera app is in front.
     */
    private String cameraFilePath = "";

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_send_friend_circle);
        // Must run after setContentView so the @ViewInject fields can find their views in the
        // inflated layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {

        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);

        TextView sendTxt = (TextView) findViewById(R.id.txt_head_right);
        sendTxt.setText("发送");

        // The keyboard is hidden before submitting so it does not cover the progress dialog or the
        // toasts.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ADKSystemUtils.hideKeyboard(FriendCircleIssuedActivity.this);

                submit2server();
            }
        });

    }

    @Override
    protected void initView() {
        // The adapter must exist before any selection event or camera result arrives, because
        // every one of those handlers calls adapter.loading().
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // This position is the trailing add cell, which getCount only provides while fewer
                // than maxPicNumber photos are chosen; for example, with 3 paths, cells 0 to 2 are
                // photos and cell 3 opens this menu.
                if (position == paths.size()) {

                    final PhotoPopupWindows popupWindows = new PhotoPopupWindows(FriendCircleIssuedActivity.this, FriendCircleIssuedActivity.this.mContext);
                    // The labels, colours and listeners are matched by index, so the first entry
                    // opens the camera and the second opens the album picker.
                    popupWindows.init(new String[]{
                            "拍照",
                            "从相册选取"
                    }, new int[]{
                            R.color.app_txt_blue_dark,
                            R.color.app_txt_blue_dark
                    }, new View.OnClickListener[]{
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    photo();

                                    popupWindows.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(FriendCircleIssuedActivity.this.mContext,
                                            ImageFolderActivity.class);
                                    // The picker limit is a literal 12, which is the same number
                                    // as maxPicNumber's starting value.
                                    intent.putExtra("int_max_number", 12);

                                    // The current selection is sent as one string with a trailing
                                    // separator, so [a.jpg, b.jpg] becomes "a.jpg;b.jpg;"; this is
                                    // the same format that imageSelectComplete later splits.
                                    if (paths.size() > 0) {

                                        StringBuffer buffer = new StringBuffer();

                                        int len = paths.size();
                                        for (int i = 0; i < len; i++) {

                                            buffer.append(paths.get(i)).append(";");
                                        }
                                        intent.putExtra("paths_string", buffer.toString());
                                    }

                                    FriendCircleIssuedActivity.this.startActivity(intent);

                                    popupWindows.dismiss();
                                }
                            }
                    });

                    popupWindows.show(findViewById(R.id.img_head_back));
                } else {

                    // Tapping an existing photo opens PhotoActivity with the whole selection and
                    // the tapped index.
                    Intent intent = new Intent(FriendCircleIssuedActivity.this.mContext,
                            PhotoActivity.class);

                    int len = paths.size();
                    ArrayList<Bitmap> b = new ArrayList<Bitmap>();

                    for (int i = 0; i < len; i++) {

                        Bitmap bitmap = bitmaps.get(paths.get(i));
                        b.add(bitmap);
                    }

                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < paths.size(); i++) {
                        buffer.append(paths.get(i)).append(";");
                    }
                    intent.putExtra("paths_string", buffer.toString());

                    Log.v(TAG, "传过去的图片String >> " + buffer.toString());

                    intent.putExtra("index", position);
                    FriendCircleIssuedActivity.this.startActivity(intent);

                }

                ADKSystemUtils.hideKeyboard(FriendCircleIssuedActivity.this);
            }
        });
    }

    @Override
    protected void bodymethod() {

        typefaceManager.setTextViewTypeface(editInputContent);
    }

    /**
     * The request always carries uid and local. With no photos it is posted at once without a file
     * map; with 1 to 3 photos a toast stops it; with 4 or more it is posted with the files.
     */
    private void submit2server() {

        Map<String, String> requestMap = new HashMap<String, String>();

        requestMap.put("uid", UserManager.getUserID(mSetting) + "");
        String content = editInputContent.getText().toString().trim();
        // Blank text is left out rather than sent empty, so a post with no text and no photos
        // still goes out with just uid and local.
        if (!TextUtils.isEmpty(content))
            requestMap.put("content", content);
        requestMap.put("local", "");

        if (paths == null || paths.size() <= 0) {
            CustomDialog.showProgressDialog(mContext, "正在发布");

            CommSubmitFileUtils.submitFile(mContext, "http://appserver.example/?method=saveDynamic", requestMap, null, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String jsonStr = responseInfo.result;
                    Log.e(TAG, "json >>> " + jsonStr);

                    // Only code 1 counts as success; for 0 or any other code the screen stays
                    // open, and the dialog is closed in every case after the switch.
                    int code = getReturnCode(jsonStr);
                    switch (code) {
                        case 1:

                            ToastUtil.showShort(mContext, "发布成功");
                            //解析
                            List<FriendCircle> friendCircles = parserList(jsonStr, FriendCircle.class, "dynamic");
                            Log.v(TAG, "发布成功 >> " + friendCircles.toString());

                            //删除临时图片
                            FileUtils.deleteDir();

                            //通知发布成功
                            EventBus.getDefault().post(friendCircles.get(0), "onSendFriendCircleSuccess");

                            finish();
                            break;

                        case 0:

                            Log.e(TAG, "服务器返回失败！！！");
                            break;
                    }

                    CustomDialog.closeProgressDialog();
                }

                @Override
                public void onFailure(HttpException e, String s) {

                    e.printStackTrace();
                    CustomDialog.closeProgressDialog();
                }
            });
        } else {

            // The minimum is checked before the progress dialog is shown, so the early return
            // leaves no dialog to close.
            if (paths.size() < 4) {

                ToastUtil.showShort(mContext, "请最少上传4张图片!");
                return;
            }

            CustomDialog.showProgressDialog(mContext, "正在发布");
            Map<String, String> fileMap = new HashMap<String, String>();

            int len = paths.size();
            for (int i = 0; i < len; i++) {

                String path = paths.get(i);

                System.out.println("path : " + path);

                // Keys follow the list order, so 5 photos are sent as file[0] through file[4].
                fileMap.put("file[" + i + "]", path);
            }

            CommSubmitFileUtils.submitFile(mContext, "http://appserver.example/?method=saveDynamic", requestMap, fileMap, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String jsonStr = responseInfo.result;
                    Log.e(TAG, "json >>> " + jsonStr);

                    int code = getReturnCode(jsonStr);
                    switch (code) {
                        case 1:

                            ToastUtil.showShort(mContext, "发布成功");
                            //解析
                            List<FriendCircle> friendCircles = parserList(jsonStr, FriendCircle.class, "dynamic");
                            Log.v(TAG, "发布成功 >> " + friendCircles.toString());

                            //删除临时图片
                            FileUtils.deleteDir();

                            //通知发布成功
                            EventBus.getDefault().post(friendCircles.get(0), "onSendFriendCircleSuccess");

                            finish();
                            break;

                        case 0:

                            Log.e(TAG, "服务器返回失败！！！");
                            break;
                    }

                    CustomDialog.closeProgressDialog();
                }

                @Override
                public void onFailure(HttpException e, String s) {

                    e.printStackTrace();
                    CustomDialog.closeProgressDialog();
                }
            });
        }
    }

    /**
     * Replaces the whole selection with the picker's result rather than appending. Because paths
     * is cleared first, isExist only drops repeats inside the incoming string, so "a;b;a;" yields
     * [a, b]. String.split also drops the trailing empty piece left by the final ';'.
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {

        paths.clear();

        String[] imageArr = images.split(";");
        Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);

        int len = imageArr.length;
        for (int i = 0; i < len; i++) {
            if (!isExist(imageArr[i]))
                paths.add(imageArr[i]);
        }

        adapter.loading();
    }

    @Subscriber(tag = "imageDeleteComplete")
    private void imageDeleteComplete(int index) {
        Log.v(TAG, "删除图片.....");
        // Removes by position because the parameter is a primitive int; an index outside 0 to
        // size−1 throws IndexOutOfBoundsException.
        paths.remove(index);

        adapter.loading();
    }

    /**
     * Linear scan by string equality, so two different spellings of the same file count as
     * different paths.
     */
    private boolean isExist(String path) {

        int len = paths.size();
        for (int i = 0; i < len; i++) {
            String p = paths.get(i);
            if (p.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拍照
     */
    public void photo() {

        /*打开拍照程序*/
        String folderPath = Environment.getExternalStorageDirectory() + "/myimage/";
        // Photos are written under myimage on external storage; mkdir creates only that last
        // folder level.
        File folderPathFile = new File(folderPath);
        if (!folderPathFile.exists()) {

            folderPathFile.mkdir();
        }

        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The file name is the current time in milliseconds, so successive shots get distinct
        // names.
        File file = new File(folderPathFile, String.valueOf(System.currentTimeMillis()) + ".jpg");

        // The path is stored before launching because the camera writes to EXTRA_OUTPUT, and the
        // result handler reads the path from this field rather than from the returned intent.
        cameraFilePath = file.getPath();

        Uri imageUri = Uri.fromFile(file);

        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the current value if the key is absent.
        cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:

                Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
                // A cancelled capture, or one taken when the grid is already full, leaves paths
                // unchanged.
                if (paths.size() < maxPicNumber && resultCode == RESULT_OK) {
                    Log.e(TAG, "拍照后，进入if");
                    paths.add(cameraFilePath);
                    adapter.loading();
                }
                break;
        }
    }

    /**
     * Draws one square ImageView per chosen path, plus a trailing add cell while there is room.
     */
    private class MyAdapter extends BaseAdapter {

        private int imageViewSize;

        public MyAdapter() {
            initImageViewSize();
        }

        @Override
        public int getCount() {
            // For example, 11 paths give 12 cells (11 photos plus the add cell), while 12 paths
            // give 12 cells and no add cell.
            return paths.size() < maxPicNumber ? paths.size() + 1 : maxPicNumber;
        }

        @Override
        public Object getItem(int position) {
            // The click handler works from the position alone, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // New views get the size and crop settings once; recycled views keep them and only
            // have their bitmap replaced below.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setBackgroundResource(R.drawable.icon_addpic_unfocused);
                imageView.setLayoutParams(new AbsListView.LayoutParams(imageViewSize, imageViewSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            if (position < paths.size()) {
                // If the path's decode failed in loading(), the map has no entry and get returns
                // null.
                imageView.setImageBitmap(bitmaps.get(paths.get(position)));
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));

            }

            return imageView;
        }

        /**
         * Decodes every current path again on each call. An IOException skips only the failing
         * path, and the grid is still refreshed with whatever was decoded.
         */
        public void loading() {
            int len = paths.size();
            for (int i = 0; i < len; i++) {
                try {

                    String filePath = paths.get(i);
                    // Bimp.revitionImageSize can throw IOException; the catch below then skips
                    // this path and leaves it without a thumbnail.
                    Bitmap bm = Bimp.revitionImageSize(filePath);

                    bitmaps.put(filePath, bm);

                    // This refers to the outer adapter field, which must already point to this
                    // instance.
                    adapter.notifyDataSetChanged();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }

        private void initImageViewSize() {

            DisplayMetrics metrics = ADKDisplayUtil.getDisplayMetrics(mContext);
            int horizontalSpacingCount = ADKDisplayUtil.dip2px(mContext, 5f * 9);
            Log.e(TAG, " horizontalSpacingCount >>> " + horizontalSpacingCount);
            // The 45 dp of spacing is taken off the screen width and the rest is split into four
            // columns; for example, a 1080 px wide screen where dip2px gives 135 px yields (1080 −
            // 135) / 4 = 236 px cells.
            imageViewSize = (metrics.widthPixels - horizontalSpacingCount) / 4;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * A full-screen bottom popup built from item_popupwindows that is shown as soon as it is
     * constructed. It dims the activity window to 0.7 while open and restores it to 1 on dismiss.
     */
    public class PopupWindows extends PopupWindow {

        public PopupWindows(Context mContext, View parent) {

            View view = View
                    .inflate(mContext, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A non-null background lets the focusable and outside-touch settings dismiss the
            // popup.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setAnimationStyle(R.style.anim_popup_dir);
            setContentView(view);
            // The parent view only supplies the window to attach to; the content shows at the
            // bottom of the screen with no offset.
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            backgroundAlpha(0.7f);

            Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
            typefaceManager.setTextViewTypeface(btnCancel);

            // A tap on the content view outside its children dismisses the popup, like Cancel
            // does; both paths run the dismiss listener, which undoes the dimming.
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    dismiss();
                }
            });

            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    backgroundAlpha(1f);

                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        /**
         * Changes the alpha of the whole activity window, not the popup, which is how the
         * background dimming is produced.
         */
        void backgroundAlpha(float bgAlpha) {

            Window window = FriendCircleIssuedActivity.this.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = bgAlpha;
            window.setAttributes(lp);
        }

    }
}
