/*
 * Gallery variant where each page's title is a label rather than a page count: initView splits the
 * "String_images" and "String_types" extras into parallel arrays, and bodymethod opens the pager
 * at the "int_index" page. onPageSelected swaps txtTitle to the label at the new position, and
 * tapping a page toggles the header via isShowHead. initView must run before bodymethod, since the
 * adapter and the page listener read both arrays.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.ui.ExtendedViewPager;
import cn.solrafen.application.ui.TouchImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @Description:图片浏览界面
 */
public class ViewPagerGalleryTitleTypeActivity extends BaseActivity {

    @ViewInject(value = R.id.view_pager)
    private ExtendedViewPager mViewPager;
    @ViewInject(value = R.id.view_head)
    private View viewHead;
    @ViewInject(value = R.id.txt_head_middle)
    private TextView txtTitle;


    private int index;
    /**
     * Labels paired with imageArr by position; it needs at least as many entries as imageArr,
     * since every page index is also looked up here.
     */
    private String[] typeArr;
    /**
     * Image URLs, one per page; its length sets the page count.
     */
    private String[] imageArr;
    private TouchImageAdapter viewPagerAdapter;
    private boolean isShowHead = true;
    private List<TouchImageView> touchImageViewList = new ArrayList<TouchImageView>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_viewpager_gallery_title_type);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
    }

    @Override
    protected void initView() {

        Intent intent = getIntent();
        index = intent.getIntExtra("int_index", 0);
        String images = intent.getStringExtra("String_images");
        // "a.jpg,b.jpg" becomes two pages; a value without commas becomes a single page.
        if (images.contains(",")) {
            imageArr = images.split(",");
        } else {
            imageArr = new String[]{images};
        }
        String types = intent.getStringExtra("String_types");
        // Split the same way as the images, so "cover,detail" labels pages 0 and 1.
        if (types.contains(",")) {
            typeArr = types.split(",");
        } else {
            typeArr = new String[]{types};
        }


        // The first title comes from the starting page, e.g. index 1 with types "cover,detail"
        // shows "detail".
        String title = String.format(Locale.CHINA, "%s", typeArr[index]);
        txtTitle.setText(title);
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
                // No counter here: the label at the selected position replaces the title.
                String title = String.format(Locale.CHINA, "%s", typeArr[position]);
                txtTitle.setText(title);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Same page lifecycle as the other gallery: a fresh TouchImageView per page, added at full
     * size and removed on destroy, with the view as its own key.
     */
    private class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageArr.length;
        }


        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TouchImageView img = new TouchImageView(container.getContext());
            imageLoader.displayImage(imageArr[position], img);
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowHead) {
                        // INVISIBLE keeps the header's layout space, so the pager does not shift
                        // when it hides.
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
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
