/*
 * Shows a welcome carousel of the four bundled drawables in resource. initView records the current
 * app version code in mSetting under "versionCodeReadWelcome" as soon as the screen opens, before
 * any page is swiped. bodymethod installs an inline adapter whose last page alone reacts to taps,
 * sending the user to HomeActivity or LoginActivity depending on UserManager.isLogin and closing
 * this screen.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKSystemUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * @Description:启动页，用viewpager实现
 */
public class WelcomeViewPagerActivity extends BaseActivity {

    @ViewInject(R.id.vp_wv)
    private ViewPager viewPager;

    /**
     * Page order follows this array; its last entry is the page that leaves the carousel.
     */
    private int[] resource = {R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3, R.drawable.welcome_4};

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_welcome_viewpager);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {

    }

    @Override
    protected void initView() {

        int versionCode = ADKSystemUtils.getVersionCode(mContext);

        SharedPreferences.Editor editor = mSetting.edit();
        editor.putInt("versionCodeReadWelcome", versionCode);
        // commit writes the preference synchronously rather than in the background.
        editor.commit();
    }

    @Override
    protected void bodymethod() {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return resource.length;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // The cast matches instantiateItem, which returns an ImageView for every position.
                container.removeView((ImageView) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container,
                                          int position) {
                ImageView imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(layoutParams);

                // With four drawables, only position 3 gets a listener; earlier pages just
                // display.
                if (position == resource.length - 1) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            boolean isLogin = UserManager.isLogin(mSetting);
                            if(isLogin){
                                startActivity(new Intent(mContext, HomeActivity.class));
                                // finish removes the welcome screen so Back from the next screen
                                // does not return here; both branches do this.
                                finish();
                            }else{
                                startActivity(new Intent(mContext, LoginActivity.class));
                                finish();
                            }


                        }
                    });
                }

                imageLoader.displayImage("drawable://" + resource[position], imageView);
                container.addView(imageView);

                return imageView;
            }
        });
    }
}
