/*
 * Shows a swipeable, zoomable gallery of image URLs passed in one comma-separated intent extra,
 * with a "current/total" title and a save action for the page on screen. initView parses the
 * extras into images and index, and bodymethod needs that array to build TouchImageAdapter and
 * open the pager at index. onPageSelected keeps currentIndex and the title in step with swipes,
 * and downloadPic reads currentIndex to choose which URL to save. Tapping any page toggles the
 * header through the shared isShowHead flag.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.ui.ExtendedViewPager;
import cn.solrafen.application.ui.TouchImageView;
import cn.solrafen.application.utils.CommFileUtils;
import cn.solrafen.application.utils.FileUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @Description:图片浏览界面
 */
public class ViewPagerGalleryActivity extends BaseActivity {

    @ViewInject(value = R.id.view_pager)
    private ExtendedViewPager mViewPager;
    @ViewInject(value = R.id.view_head)
    private View viewHead;

    /**
     * Image URLs, one per page; getCount and every page lookup index into this array.
     */
    private String[] images;
    /**
     * Starting page read from the "int_index" extra, 0 when absent; it must be below images.length
     * for the first title and setCurrentItem to match a real page.
     */
    private int index;
    /**
     * Page currently shown: starts at index, is updated in onPageSelected, and picks the URL that
     * downloadPic saves.
     */
    private int currentIndex;
    private TouchImageAdapter viewPagerAdapter;
    /**
     * Tracks whether viewHead is visible so each tap on a page can flip it.
     */
    private boolean isShowHead = true;
    private List<TouchImageView> touchImageViewList = new ArrayList<TouchImageView>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_viewpager_gallery);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_right)).setText("保存");
        // Save downloads whatever page is on screen at the moment of the tap, not the page the
        // gallery opened on.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPic();
            }
        });
    }

    @Override
    protected void initView() {

        Intent intent = getIntent();
        String image = intent.getStringExtra("String_images");
        index = intent.getIntExtra("int_index", 0);
        currentIndex = index;
        // A value such as "a.jpg,b.jpg" yields two pages; split drops trailing empty strings, so
        // "a.jpg,b.jpg," still gives two, while "a.jpg,,b.jpg" gives three with an empty middle
        // entry.
        if (image.contains(",")) {
            images = image.split(",");
        } else {
            images = new String[]{image};
        }

        // The title is 1-based: opening at index 2 of five images shows "3/5".
        String title = String.format(Locale.CHINA, "%d/%d", index + 1, images.length);
        ((TextView) findViewById(R.id.txt_head_middle)).setText(title);
    }

    @Override
    protected void bodymethod() {
        viewPagerAdapter = new TouchImageAdapter();
        mViewPager.setAdapter(viewPagerAdapter);
        mViewPager.setCurrentItem(index);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recomputes the title from the new position, e.g. position 0 of 5 gives "1/5",
                // and records the position for downloadPic.
                String title = String.format(Locale.CHINA, "%d/%d", position + 1, images.length);
                ((TextView) findViewById(R.id.txt_head_middle)).setText(title);
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Each page is a new TouchImageView created on demand and removed when the pager drops it; the
     * view itself serves as the page key.
     */
    private class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }


        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TouchImageView img = new TouchImageView(container.getContext());
            imageLoader.displayImage(images[position], img);
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowHead) {
                        // INVISIBLE rather than GONE keeps the header's space in the layout, so
                        // hiding it does not resize the pager.
                        viewHead.setVisibility(View.INVISIBLE);
                        isShowHead = false;
                    } else {
                        viewHead.setVisibility(View.VISIBLE);
                        isShowHead = true;
                    }
                }
            });
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it detaches exactly
            // that page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity check works because instantiateItem returns the page view as its own
            // key.
            return view == object;
        }
    }


    private void downloadPic() {

        // The file goes into the system photo directory under a name derived from the current URL;
        // target is final so the callback below can use it.
        String fileName = CommFileUtils.getFileNameCloudSuffix(images[currentIndex]);
        String systemPhotoPath = FileUtils.getInst().getSystemPhotoPath();
        final String target = systemPhotoPath + "/" + fileName;
        Log.e(TAG, "url >> " + images[currentIndex]);
        Log.e(TAG, "target >> " + target);

        HttpUtils http = new HttpUtils();
        http.download(images[currentIndex], target, new RequestCallBack<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {

                ToastUtil.showLong(mContext, "保存成功,请在相册中查看");
                // Asks the media scanner to index the new file so it appears in the device gallery
                // right after saving.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(target))));
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // s carries the failure message shown to the user; the stack trace is only
                // printed.
                ToastUtil.showLong(mContext, "保存失败:" + s);
                e.printStackTrace();
            }
        });
    }
}
