/*
 * Launch screen that decides which screen follows. A version code stored in mSetting is compared
 * with the installed one: if they differ, the welcome pager opens; otherwise Home opens for a
 * logged-in user and Login for anyone else. With no Rong token stored, this choice runs after a
 * three second delay on splashHandler. With a token, RongIM is connected first and each connect
 * callback makes the same choice. initView must fill both version fields before bodymethod routes,
 * because every branch compares them.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import cn.solrafen.application.R;
import cn.solrafen.application.RongCloudEvent;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKSystemUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class SplashActivity extends BaseActivity {


    @ViewInject(R.id.img_splash)
    private ImageView imgSplash;
    /**
     * Read from the "versionCodeReadWelcome" setting and defaulting to 0 when it was never stored,
     * so a first install with a nonzero installed code goes to the welcome pager.
     */
    private int versionCode; //之前版本号
    private int versionCodeNow;//现在版本号
    /**
     * Only onError reads this counter: at 0 a failed connect routes onward, and any other value
     * makes it reconnect instead.
     */
    private int connNumber = 0;
    /**
     * Kept as a field so that onDestroy can cancel the delayed no-token route.
     */
    private final Handler splashHandler = new Handler();

    ViewPropertyAnimator animate;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_splash);
        ViewUtils.inject(this);

    }

    @Override
    protected void initHeadView() {
    }

    @Override
    protected void initView() {
        initTAG("SplashActivity");
        // Both version codes are set here, before bodymethod, because every routing branch
        // compares them.
        versionCode = mSetting.getInt("versionCodeReadWelcome", 0);

        //得到版本号
        versionCodeNow = ADKSystemUtils.getVersionCode(mContext);



    }

    @Override
    protected void bodymethod() {
        breakActivity();
    }

    private void connRong(String token) {
        // Every callback ends by starting one of three screens and calling finish(), which takes
        // the splash off the back stack so Back does not return to it.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {

            /**
             * Token 错误
             */
            @Override
            public void onTokenIncorrect() {
                Log.e(TAG, "Token 错误");

                // The routing is posted to the main looper, so the activity starts on the UI
                // thread whatever thread delivers this callback.
                new Handler(getMainLooper()).post(new Runnable() {
                    public void run() {
                        //判断是否新版本，决定走向
                        if (versionCode != versionCodeNow) {
                            startActivity(new Intent(mContext, WelcomeViewPagerActivity.class));
                            finish();
                        } else {
                            boolean login = UserManager.isLogin(mSetting);
                            if (login) {
                                startActivity(new Intent(mContext, HomeActivity.class));
                                finish();
                            } else {
                                startActivity(new Intent(mContext, LoginActivity.class));
                                finish();
                            }
                        }
                    }
                });


            }

            /**
             * 连接融云成功
             * @param userid 当前 token 对应的用户 id
             */
            @Override
            public void onSuccess(String userid) {
                Log.e(TAG, "RongIM连接成功");

                //=================添加自己的监听=================
                RongCloudEvent.getInstance().setOtherListener();

                //判断是否新版本，决定走向
                if (versionCode != versionCodeNow) {
                    startActivity(new Intent(mContext, WelcomeViewPagerActivity.class));
                    finish();
                } else {
                    boolean login = UserManager.isLogin(mSetting);
                    if (login) {
                        startActivity(new Intent(mContext, HomeActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(mContext, LoginActivity.class));
                        finish();
                    }
                }
            }

            /**
             * 连接融云失败
             * @param errorCode 错误码
             */
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

                Log.e(TAG, "RongIM连接失败");
                // At 0 a failure routes exactly as success would, just without the extra
                // listeners, so the user is not kept on the splash.
                if (connNumber == 0) { //第一次失败
                    if (versionCode != versionCodeNow) {
                        startActivity(new Intent(mContext, WelcomeViewPagerActivity.class));
                        finish();
                    } else {
                        boolean login = UserManager.isLogin(mSetting);
                        if (login) {
                            startActivity(new Intent(mContext, HomeActivity.class));
                            finish();
                        } else {
                            startActivity(new Intent(mContext, LoginActivity.class));
                            finish();
                        }
                    }
                } else {//连接不上的话先重新连接
                    // The count goes up before the retry, and the retry reads the token again from
                    // settings rather than reusing the argument.
                    connNumber++;
                    connRong(UserManager.getRongToken(mSetting));

                }

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onDestroy() {
        // This drops the pending three second route, so a destroyed splash cannot start another
        // screen. The zero-delay connect post uses its own Handler and is not cleared here.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void breakActivity() {

        final String rongToken = UserManager.getRongToken(mSetting);
        // A null or empty token skips Rong entirely. For example, with no token, a stored code of
        // 0 and an installed code of 5, the welcome pager opens after 3000 ms.
        if (TextUtils.isEmpty(rongToken)) {
            //没有融云token,正常启动
            splashHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.v(TAG, "animate.cancel()");
                    //判断是新版本，走向不同的页面
                    if (versionCode != versionCodeNow) {
                        startActivity(new Intent(mContext, WelcomeViewPagerActivity.class));
                        finish();
                    } else {
                        boolean login = UserManager.isLogin(mSetting);
                        if (login) {
                            startActivity(new Intent(mContext, HomeActivity.class));
                            finish();
                        } else {
                            startActivity(new Intent(mContext, LoginActivity.class));
                            finish();
                        }
                    }
                }
            }, 3 * 1000);
        } else {
            //连接融云
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    connRong(rongToken);
                }
            }, 0 * 1000);
        }

    }
}
