/*
 * Favorites screen with three swipeable pages (gallery, dynamic and news lists) and three title
 * tabs above them. Clicking a tab moves the ViewPager to that index. Selecting a page restyles the
 * tabs so that only the matching one shows the selected drawable and app_green text. The fragment
 * list is filled once in initView, and the adapter reads it by position, so list order decides
 * which tab maps to which page.
 */
package cn.solrafen.application.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.fm.StoreUpDynamicFragment;
import cn.solrafen.application.activity.fm.StoreUpGalleryListFragment;
import cn.solrafen.application.activity.fm.StoreUpNewsListFragment;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class StoreUpActivity extends BaseActivity {

    @ViewInject(R.id.vp_asu_viewPager)
    private ViewPager viewPager;

    @ViewInject(R.id.txt_asu_leftFragment)
    private TextView txtLeftFragment;

    @ViewInject(R.id.txt_asu_rightFragment)
    private TextView txtRightFragment;

    @ViewInject(R.id.txt_asu_dynamicFragment)
    private TextView txtdynamicFragment;

    /**
     * The order of this list is the page index: 0 is gallery, 1 is dynamic and 2 is news. The
     * click handlers and the switch below assume that order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private MyFragmentPagerAdapter adapter;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_store_up);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);//返回

        // The shared typeface is applied to all three tabs here, before initView builds the pager.
        typefaceManager.setTextViewTypeface(txtLeftFragment);
        typefaceManager.setTextViewTypeface(txtRightFragment);
        typefaceManager.setTextViewTypeface(txtdynamicFragment);
    }

    @Override
    protected void initView() {
        StoreUpGalleryListFragment storeUpGalleryListFragment = new StoreUpGalleryListFragment();

        StoreUpDynamicFragment storeUpDynamicFragment = new StoreUpDynamicFragment();
        StoreUpNewsListFragment storeUpNewsListFragment = new StoreUpNewsListFragment();
        //将片段加入列表
        fragments.add(storeUpGalleryListFragment);
        fragments.add(storeUpDynamicFragment);
        fragments.add(storeUpNewsListFragment);

        // The adapter holds this same list object, so its page count and items follow whatever the
        // list contains.
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        // The tabs are restyled only when a page is selected. Nothing here styles them for the
        // first page at startup.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {


            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // For example, selecting position 1 gives the middle tab the select drawable and
                // green text, while the left and right tabs get the normal drawables and white
                // text. With three pages, positions outside 0 to 2 do not arise, so default
                // changes nothing.
                switch (position) {
                    case 0:
                        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_select);
                        txtdynamicFragment.setBackgroundResource(R.drawable.store_title_middle_normal);
                        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);

                        txtLeftFragment.setTextColor(getResources().getColor(R.color.app_green));
                        txtdynamicFragment.setTextColor(Color.parseColor("#FFFFFF"));
                        txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
                        break;
                    case 1:
                        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
                        txtdynamicFragment.setBackgroundResource(R.drawable.store_title_middle_select);
                        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);

                        txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
                        txtdynamicFragment.setTextColor(getResources().getColor(R.color.app_green));
                        txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
                        break;
                    case 2:
                        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
                        txtdynamicFragment.setBackgroundResource(R.drawable.store_title_middle_normal);
                        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_select);

                        txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
                        txtdynamicFragment.setTextColor(Color.parseColor("#FFFFFF"));
                        txtRightFragment.setTextColor(getResources().getColor(R.color.app_green));
                        break;
                    default:
                        break;
                }


            }
        });
    }

    @Override
    protected void bodymethod() {

    }

    /**
     * Tab clicks only move the pager; the highlight then changes through onPageSelected.
     */
    @OnClick(R.id.txt_asu_leftFragment)
    public void leftFragmentClick(View view) {
        viewPager.setCurrentItem(0);
    }

    @OnClick(R.id.txt_asu_dynamicFragment)
    public void middleFragmentClick(View view) {
        viewPager.setCurrentItem(1);
    }

    @OnClick(R.id.txt_asu_rightFragment)
    public void rightFragmentClick(View view) {
        viewPager.setCurrentItem(2);
    }


    //ViewPager适配器
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * This holds the caller's list by reference, not a copy.
         */
        private List<Fragment> fs;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fs = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fs.get(i);
        }

        @Override
        public int getCount() {
            // Adding to the list adds a page, but onPageSelected and the tab handlers only cover
            // indices 0 to 2.
            return fs.size();
        }

    }

}
