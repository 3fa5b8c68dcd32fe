/*
 * Shows one decoration-progress record passed in the intent: a header with its image, owner
 * nickname and home label, plus five tab labels tied to a ViewPager of five detail fragments. Tab
 * clicks and page swipes both write curIndex and repaint the labels through selectIndicator. A
 * photo flow replaces the header image in three steps: camera or gallery, then crop, then upload.
 * The picture moves between these steps through a file named by the shared Constant.cacheFileName,
 * which the camera step sets and the crop and upload steps read back. The upload sends the picture
 * with the record's progress id to the server.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.fm.DecorateProgressDetailsFragment;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.DecorateProgress;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.setting.Code;
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.CommSubmitFileUtils;
import cn.solrafen.application.utils.CommonImageUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecorateProgressDetaisActivity extends BaseActivity {

    @ViewInject(R.id.txt_adpd_txt1)
    private TextView txt1;
    @ViewInject(R.id.txt_adpd_txt2)
    private TextView txt2;
    @ViewInject(R.id.txt_adpd_txt3)
    private TextView txt3;
    @ViewInject(R.id.txt_adpd_txt4)
    private TextView txt4;
    @ViewInject(R.id.txt_adpd_txt5)
    private TextView txt5;

    @ViewInject(R.id.img_adpd_pic)
    private ImageView imgPic;

    @ViewInject(R.id.vp_adpd)
    private ViewPager viewPager;
    private MyFragmentPagerAdapter adapter;

    /**
     * One fragment per tab, indexed 0 to 4 in the same order as textViews; selectIndicator and
     * indicatorClick rely on both lists matching position for position.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<TextView> textViews = new ArrayList<>();
    private List<String> paths = new ArrayList<>();
    /**
     * Record from the intent extra; fillHeadData reads it, every fragment receives it, and
     * submitPic reads its progress id.
     */
    private DecorateProgress intentDomain;
    /**
     * Index of the shown page, 0 to 4; it starts at 0, so bodymethod highlights the first label.
     */
    private int curIndex;
    /**
     * Created on the first click on the picture area and reused for every later click.
     */
    private PhotoPopupWindows popupWindows;
    /**
     * Read once, when the class is initialized, so it keeps the base name from before any capture;
     * each capture builds its name from this base and not from the previous timestamped name.
     */
    private static final String cacheBaseFileName = Constant.cacheFileName;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_decorate_progress_detail);

        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("工地管理");
    }

    @Override
    protected void initView() {

        // The extra must be present: fillHeadData dereferences it at once and throws on null.
        intentDomain = (DecorateProgress) getIntent().getSerializableExtra("DecorateProgress");

        fillHeadData(intentDomain);

        typefaceManager.setTextViewTypeface(txt1);
        typefaceManager.setTextViewTypeface(txt2);
        typefaceManager.setTextViewTypeface(txt3);
        typefaceManager.setTextViewTypeface(txt4);
        typefaceManager.setTextViewTypeface(txt5);

        textViews.add(txt1);
        textViews.add(txt2);
        textViews.add(txt3);
        textViews.add(txt4);
        textViews.add(txt5);


        // Each fragment gets its own tab index and the same record.
        fragments.add(new DecorateProgressDetailsFragment(0, intentDomain));
        fragments.add(new DecorateProgressDetailsFragment(1, intentDomain));
        fragments.add(new DecorateProgressDetailsFragment(2, intentDomain));
        fragments.add(new DecorateProgressDetailsFragment(3, intentDomain));
        fragments.add(new DecorateProgressDetailsFragment(4, intentDomain));

        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        // Keeps one page on each side of the shown page created, besides the shown one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Swipes arrive here, so curIndex and the label highlight follow the page, not
                // only label clicks.
                curIndex = arg0;
                selectIndicator(curIndex);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    protected void bodymethod() {
        // Rounded corners of radius 10, cached in memory and on disc, decoded as RGB_565, which
        // uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        optionsLandscape = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(10))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Paints the first label as selected at start, because no page change has happened yet to
        // trigger onPageSelected.
        selectIndicator(curIndex);
    }

    @OnClick(R.id.txt_adpd_jlfl)
    public void goHouseInfoClick(View v) {
        AppUser user = UserManager.getUser(mSetting);
        // hasEdit 0 means no house info is saved yet, so the new-entry screen opens; any other
        // value opens the existing info with the house id as a string, for example 12 becomes
        // "12".
        int hasEdit = user.getHasEdit();
        if (hasEdit == 0) { // 没有录
            Intent intent = new Intent(mContext, HouseInfoNewActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, HouseInfoActivity.class);
            intent.putExtra("String_id", user.getHouseId() + "");
            startActivity(intent);
        }
    }

    /**
     * 填充头部布局数据
     */
    private void fillHeadData(DecorateProgress dp) {
        // The image load is skipped for a null or empty URL, and the view is left as it is.
        if (!TextUtils.isEmpty(dp.getImage())) {
            imageLoader.displayImage(dp.getImage(), imgPic, optionsPortrait);
        }

        ((TextView) findViewById(R.id.txt_adpd_peopleName)).setText(dp.getNickname());

        long userID = UserManager.getUserID(mSetting);
        // A match between the logged-in user id and the record's owner id labels the home as the
        // user's own; otherwise the owner's nickname is used.
        if (userID == dp.getOwerUid()) {
            ((TextView) findViewById(R.id.txt_adpd_unitName)).setText("我的家");
        } else {
            ((TextView) findViewById(R.id.txt_adpd_unitName)).setText(dp.getNickname() + "的家");
        }

        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_adpd_unitName));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_adpd_peopleName));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_adpd_info));
    }

    /**
     * Paints the label at index green at 16sp and every other label gray at 13sp; an index outside
     * 0 to 4 leaves all five gray.
     */
    private void selectIndicator(int index) {
        for (int i = 0; i < textViews.size(); i++) {
            TextView textView = textViews.get(i);
            if (index == i) {
                textView.setTextColor(getResources().getColor(R.color.app_green));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                textView.setTextColor(getResources().getColor(R.color.app_txt_gary_dark));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }
    }

    @OnClick(R.id.rl_adpd_pic)
    public void updateHousePic(View v) {
        if (null == popupWindows) {
            popupWindows = new PhotoPopupWindows(thisActivity, mContext);
            // The listener array matches the label array by position: camera first, album second,
            // and each dismisses the popup after starting its flow.
            popupWindows.init(new String[]{"拍照", "从相册选取"}, new int[]{R.color.app_decorate_red, R.color.app_decorate_red}, new View.OnClickListener[]{
                    new View.OnClickListener() {//第一个按钮的点击事件
                        public void onClick(View v) {
                            startCamera();
                            popupWindows.dismiss();
                        }
                    }, new View.OnClickListener() {//第二个按钮的点击事件
                public void onClick(View v) {
                    startPhotoAlbum();
                    popupWindows.dismiss();
                }
            }});
        }
        // Anchored on the header back button.
        popupWindows.show(findViewById(R.id.img_head_back));
    }

    /**
     * 开启手机照相机
     */
    private void startCamera() {
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture puts the current milliseconds in front of the original base name. Cases 602
        // and 603 read the same field back, so it must not change between capture, crop and
        // upload.
        Constant.cacheFileName = System.currentTimeMillis() + cacheBaseFileName;
        // The camera app writes the full image to this file in the app's external files dir; the
        // 602 case later rebuilds the same path to find it.
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(mContext.getExternalFilesDir(null), "/"
                        + Constant.cacheFileName)));

        startActivityForResult(intentFromCapture, 602);
    }

    /**
     * 开启手机相册
     */
    private void startPhotoAlbum() {
        Intent intentFromGallery = new Intent();
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery
                .setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery,
                604);
    }

    /**
     * 处理选取方式、拍照、相册与裁剪的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two independent switches: result code 601 comes from a chooser screen whose
        // changePortrait extra picks camera or album by the ordinal of SelectPortraitMode, and the
        // request code switch below runs for every result.
        switch (resultCode) {
            case 601:
                if (data != null) {
                    // -1 is not an ordinal of SelectPortraitMode, so a missing extra starts
                    // neither flow.
                    int changePortrait = data.getIntExtra("changePortrait", -1);

                    if (changePortrait == Code.SelectPortraitMode.camera.ordinal()) {// 照相机
                        startCamera();
                    } else if (changePortrait == Code.SelectPortraitMode.localFile.ordinal()) {// 本地相册
                        startPhotoAlbum();
                    }
                }
                break;
        }

        switch (requestCode) {
            case 602:// 相机 start
                // If the capture was cancelled and no file was written, nothing happens and the
                // flow ends here.
                File photoFile = new File(mContext.getExternalFilesDir(null)
                        + "/" + Constant.cacheFileName);
                if (photoFile.exists()) {
                    // Sends the photo to the crop screen, whose result returns as request 603.
                    CommonImageUtils.startPhotoZoom(this, Uri.fromFile(photoFile),
                            603);
                }
                break;

            case 603: // 裁剪完成后的结果
                if (data != null) {
                    Bundle extras = data.getExtras();

                    if (extras != null) {
                        // The cropped picture is read as a Bitmap from the "data" extra; with no
                        // data or no extras the flow stops without a message.
                        Bitmap photo = extras.getParcelable("data");
                        // 保存图片
                        boolean sdExist = Environment
                                .getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED);
                        // When external storage is mounted the picture is saved to the external
                        // files dir, otherwise to the internal cache dir; either way it is saved
                        // under the current Constant.cacheFileName and that path goes to
                        // submitPic.
                        if (sdExist) {
                            CommonImageUtils.saveBitmap2local(photo,
                                    mContext.getExternalFilesDir(null).getAbsolutePath(),
                                    Constant.cacheFileName);
                            String path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/"
                                    + Constant.cacheFileName;
                            // Shows the cropped picture before the upload finishes; onFailure
                            // clears it again.
                            imgPic.setImageBitmap(photo);
                            submitPic(path);
                        } else {
                            CommonImageUtils.saveBitmap2local(photo,
                                    mContext.getCacheDir().getAbsolutePath(),
                                    Constant.cacheFileName);
                            String path = mContext.getCacheDir().getAbsolutePath()
                                    + "/" + Constant.cacheFileName;
                            imgPic.setImageBitmap(photo);
                            submitPic(path);
                        }
                    }
                }
                break;

            case 604:// 相册中获取 start
                if (data != null) {
                    // A gallery pick goes straight to cropping and does not renew
                    // Constant.cacheFileName, so the crop is saved under the name from the last
                    // capture, or under the initial value if there was none.
                    CommonImageUtils.startPhotoZoom(this, data.getData(),
                            603);
                }

                break;
        }

    }

    private void submitPic(String path) {
        // Shows a progress dialog, then posts the record's progress id as a form field and the
        // file at path under key image[0]; both callbacks close the dialog.
        CustomDialog.showProgressDialog(mContext, "正在修改");

        Map<String, String> requestMap = new HashMap<String, String>();
        Map<String, String> fileMap = new HashMap<String, String>();
        requestMap.put("progressId", intentDomain.getProgressId());
        fileMap.put("image[0]", path);

        CommSubmitFileUtils.submitFile(mContext, "http://appserver.example/?method=updateProgress", requestMap, fileMap, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                // The response body is only logged, and the header keeps the new picture.
                String jsonStr = arg0.result;
                Log.e(TAG, "onSuccess , json >>> " + jsonStr);

                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.showShort(mContext, "修改失败");
                arg0.printStackTrace();
                // On failure the header image is cleared, so the picture shown no longer suggests
                // the upload succeeded.
                imgPic.setImageBitmap(null);
                CustomDialog.closeProgressDialog();
            }
        });
    }


    /**
     * Serves the fragments built in initView in order; fs and the activity's fragments field hold
     * the same list object, so getItem and getCount agree.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fs;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fs = fragments;
        }

        @Override
        public Fragment getItem(int arg0) {
            // Returns the existing instance, so the pager never creates new fragments; a position
            // outside 0 to 4 throws.
            return fs.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 不销毁页面，保留已创建的 Fragment
        }
    }

    @OnClick({R.id.txt_adpd_txt1, R.id.txt_adpd_txt2, R.id.txt_adpd_txt3, R.id.txt_adpd_txt4, R.id.txt_adpd_txt5})
    public void indicatorClick(View v) {
        // Maps each label id to its page index, in the same order as textViews.
        switch (v.getId()) {
            case R.id.txt_adpd_txt1:
                curIndex = 0;
                break;
            case R.id.txt_adpd_txt2:
                curIndex = 1;
                break;
            case R.id.txt_adpd_txt3:
                curIndex = 2;
                break;
            case R.id.txt_adpd_txt4:
                curIndex = 3;
                break;
            case R.id.txt_adpd_txt5:
                curIndex = 4;
                break;
        }

        viewPager.setCurrentItem(curIndex);

        // Repainting here does not depend on the page listener, which only reacts when the shown
        // page changes.
        selectIndicator(curIndex);
    }
}
