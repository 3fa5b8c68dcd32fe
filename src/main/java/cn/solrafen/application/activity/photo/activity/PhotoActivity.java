/*
 * Full-screen pager for viewing a list of image paths, with a delete button that reports each
 * removal on the event bus. initView builds paths from either a ';'-joined "paths_string" extra,
 * which keeps the bottom bar visible, or a "paths_array" extra, which hides it, then opens the
 * pager at the "index" extra. The page listener records the visible page in viewPagerCurrentIndex,
 * and the delete handler uses that index to remove an entry and rebuild the adapter. MyPageAdapter
 * holds one TouchImageView per path and loads each one through the inherited imageLoader.
 */
package cn.solrafen.application.activity.photo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.ui.TouchImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simple.eventbus.EventBus;

public class PhotoActivity extends BaseActivity {

    private RelativeLayout relativeBottom;
    private ViewPager viewPager;
    // 自定义适配器
    private MyPageAdapter adapter;

    public List<Bitmap> bmp = new ArrayList<Bitmap>();
    public List<String> drr = new ArrayList<String>();
    public List<String> del = new ArrayList<String>();

    /**
     * 图片地址路径集合
     */
    private ArrayList<String> paths = new ArrayList<String>();
    /**
     * bitmap集合
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public int max;
    private int viewPagerCurrentIndex;
    private String[] pathArrs;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_photo);
    }

    @Override
    protected void initHeadView() {
        // 这个界面无需标题
    }

    @Override
    protected void initView() {
        relativeBottom = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
        // A partly transparent black, so the image shows through the bottom bar.
        relativeBottom.setBackgroundColor(0x70000000);

        Intent intent = getIntent();
        int index = intent.getIntExtra("index", 0);
        String[] pathArrs = null;
        if (intent.hasExtra("paths_string")) {
            // split drops trailing empty strings, so "/a.jpg;/b.jpg;" becomes two paths.
            pathArrs = intent.getStringExtra("paths_string").split(";");
            Log.v(TAG, "接收到的图片String[] >> " + Arrays.toString(pathArrs));
        } else if (intent.hasExtra("paths_array")) {
            pathArrs = intent.getStringArrayExtra("paths_array");
            relativeBottom.setVisibility(View.GONE);
        }
        //从隐式意图中取出String[],遍历转变为ArrayList
        for (int i = 0, len = pathArrs.length; i < len; i++) {
            // Copied into an ArrayList because deleting needs a list that can shrink, which a
            // String[] cannot do.
            paths.add(pathArrs[i]);
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The adapter creates one view per path up front, so it has to be rebuilt whenever paths
        // changes size.
        adapter = new MyPageAdapter(paths.size());
        viewPager.setAdapter(adapter);
        // Opens on the page the caller asked for, or page 0 when no index is given.
        viewPager.setCurrentItem(index);

        // 返回按钮
        Button photo_bt_exit = (Button) findViewById(R.id.photo_bt_exit);
        photo_bt_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 删除按钮
        Button photo_bt_del = (Button) findViewById(R.id.photo_bt_del);
        photo_bt_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /**
                 * paths只前被分享过来时新建，长度必定不为空
                 */
                int i = 0;
                // Deleting the only remaining photo posts index 0 and closes the viewer instead of
                // showing an empty pager.
                if (paths.size() == 1) {
                    paths.remove(0);
                    EventBus.getDefault().post(0, "imageDeleteComplete");
                    finish();
                } else {
                    // Removes the page recorded by the page listener and posts that same index
                    // under "imageDeleteComplete" so subscribers can drop the matching entry.
                    paths.remove(viewPagerCurrentIndex);
                    EventBus.getDefault().post(viewPagerCurrentIndex, "imageDeleteComplete");
                    // A new adapter is set instead of notifying the old one, because each
                    // adapter's view list is sized when it is built.
                    adapter = new MyPageAdapter(paths.size());
                    viewPager.setAdapter(adapter);// 重新设置适配器
                    // 删除后设置一个当前显示的图片
                    viewPagerCurrentIndex = viewPagerCurrentIndex - 1 >= 0 ? viewPagerCurrentIndex - 1 : i;
                    // Moves to the page before the deleted one, or to 0 when the first page was
                    // deleted: with three photos, deleting index 2 shows index 1, and deleting
                    // index 0 stays on 0.
                    viewPager.setCurrentItem(viewPagerCurrentIndex);

                }

            }
        });

        // 完成按钮
        Button photo_bt_enter = (Button) findViewById(R.id.photo_bt_enter);
        photo_bt_enter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 页面切换的监听接口
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Only page selection is tracked; the index stored here is the one the delete button
        // removes.
        public void onPageSelected(int arg0) {
            /**
             * 可知当前的pager，同时记录起来
             */
            viewPagerCurrentIndex = arg0;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void bodymethod() {

    }


    private class MyPageAdapter extends PagerAdapter {

        private ArrayList<TouchImageView> imageViewList = new ArrayList<TouchImageView>();

        public MyPageAdapter(int size) {
            init(size);
        }

        /**
         * Each view gets a black background and a full-size layout; its click listener only logs.
         */
        private void init(int size) {
            imageViewList.clear();

            for (int i = 0; i < size; i++) {
                final TouchImageView img = new TouchImageView(
                        mContext);
                img.setBackgroundColor(0xff000000);
                img.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                imageViewList.add(img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "!点击了图片,执行逻辑");
                    }
                });
            }
        }

        @Override
        public int getCount() {
            // Counts from paths directly, which matches the size given to init because the adapter
            // is rebuilt after each removal.
            return paths.size();
        }

        /**
         * Detaches the view for that position; the view stays in imageViewList and is added again
         * if the page is instantiated again.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(imageViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView imageView = imageViewList.get(position);
            container.addView(imageView);

            if (paths.get(position).startsWith("http")) {
                imageLoader.displayImage(paths.get(position), imageView, optionsLandscape);
            } else {
                imageLoader.displayImage("file://" + paths.get(position), imageView, optionsLandscape);
            }
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

    }

}
