/*
 * Shows another user's profile page with two swappable fragments, and offers follow, unfollow,
 * friend request, delete friend and private chat on that user. The user id from the intent is
 * passed to both fragments, the chat and every request. Subscriber methods receive events by tag.
 * These events swap the visible fragment and deliver the user's data, which sets the flags isFans
 * and isFriend and the button labels. Button handlers act on the label they show. The header popup
 * and the confirmation popup hand the chosen action to the request methods through clickPopupItem.
 * The request callbacks flip the flags and rewrite the labels to match.
 */
package cn.solrafen.application.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.fm.UserinfoArticleFragment;
import cn.solrafen.application.activity.fm.UserinfoFriendCircleFragment;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@SuppressLint("ResourceAsColor")
public class UserInfoZimeitiActivity extends BaseActivity {

    /**
     * Both fragments are built in initView from the intent user id. Only the article fragment is
     * placed in the container at first.
     */
    private UserinfoFriendCircleFragment userinfoFriendCircleFragment;
    private UserinfoArticleFragment userinfoArticleFragment;
    private FragmentManager fragmentManager;
    /**
     * Records which fragment the last swap event showed: true for the article fragment, false for
     * the friend circle fragment.
     */
    private boolean showLeft = true;
    private String intentUserID;//获得的信息当前UserID
    private AppUser appUser;
    /**
     * Set from getIsFans/getIsFriend equal to 1 in fillData and changed later by the request
     * callbacks. They decide which popup items exist and whether the header reads "更多".
     */
    boolean isFriend,isFans;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_user_info_designer);
        // Injection follows setContentView so the @OnClick handlers bind to views of this layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        initTAG("UserInfoActivity");
        String title = getIntent().getStringExtra("String_title");
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText(title);
        // The header's right view opens the action popup. showPopup returns without showing
        // anything while neither flag is set.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showPopup();
            }
        });
    }

    @Override
    protected void initView() {
        // This id is reused for the fragments, the private chat and every request body, so it must
        // be read before anything else in this method.
        intentUserID = getIntent().getStringExtra("String_id");

        userinfoArticleFragment = new UserinfoArticleFragment(intentUserID,2);
        userinfoFriendCircleFragment = new UserinfoFriendCircleFragment(intentUserID,2);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;

        fragmentTransaction = fragmentManager.beginTransaction();
        // replace makes the article fragment the starting content. The friend circle fragment is
        // added only when the first right-side event arrives.
        fragmentTransaction.replace(R.id.frame_auh_container, userinfoArticleFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void bodymethod() {
        typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_sendMessage));
        typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_sendHi));
        typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_addFriend));
    }


    /**@Description 接收动态 - 右边*/
    @Subscriber(tag = "showRightFragment")
    private void showRightFragment(String emptyInfo) {
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(userinfoArticleFragment);
        // The friend circle fragment is added on the first switch and shown on later ones, so it
        // is never added to the container twice.
        if(userinfoFriendCircleFragment.isAdded()) {
            fragmentTransaction.show(userinfoFriendCircleFragment);
        }else {
            fragmentTransaction.add(R.id.frame_auh_container, userinfoFriendCircleFragment);
        }
        // commitAllowingStateLoss does not throw if the activity's state was already saved. The
        // swap may then be lost when the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
        showLeft = false;
    }


    /**@Description 接收动态 - 左边*/
    @Subscriber(tag = "showLeftFragment")
    private void showLeftFragment(String emptyInfo) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(userinfoFriendCircleFragment);
        fragmentTransaction.show(userinfoArticleFragment);
        fragmentTransaction.commitAllowingStateLoss();
        showLeft = true;
    }

    /**
     * 填充视图数据
     */
    @Subscriber(tag = "getUserinfoSuccessInUserInfo")
    private void fillData(AppUser info) {
        // Data for the user already shown is ignored, so a repeated event cannot overwrite labels
        // changed by later follow or delete requests.
        if(appUser == null || appUser.getUid() != info.getUid()) {
            appUser = info;
            userinfoFriendCircleFragment.setAppUser(appUser);
            // A fans value of 1 shows "看文章" and sets isFans. A value of 0 shows "加关注" and leaves
            // isFans at its current value. In both cases the message button is hidden. Any other
            // value changes nothing here.
            if(info.getIsFans() == 1) {
                ((TextView) findViewById(R.id.btn_aui_sendHi)).setText("看文章");
                findViewById(R.id.btn_aui_sendMessage).setVisibility(View.GONE);
                isFans = true;
            }else if(info.getIsFans() == 0) {
                ((TextView) findViewById(R.id.btn_aui_sendHi)).setText("加关注");
                findViewById(R.id.btn_aui_sendMessage).setVisibility(View.GONE);
            }
            // Unlike isFans, isFriend is set on both branches, so any value other than 1 counts as
            // not a friend.
            if(info.getIsFriend() == 1) {
                ((TextView) findViewById(R.id.btn_aui_addFriend)).setText("发消息");
                isFriend = true;
            }else {
                ((TextView) findViewById(R.id.btn_aui_addFriend)).setText("加好友");
                isFriend = false;
            }
            // The header text is only ever set to "更多" here, never cleared.
            if(isFriend || isFans) {
                ((TextView) findViewById(R.id.txt_head_right)).setText("更多");
            }
            // The bottom button bar becomes visible only once user data has arrived.
            findViewById(R.id.ll_aui_bottom).setVisibility(View.VISIBLE);
        }
    }


    //发送私信
    @OnClick(R.id.btn_aui_sendMessage)
    public void sendMessageClick(View v) {
        // Reads appUser's nickname, so it depends on fillData having run at least once. The cache
        // entry is written before the chat opens.
        MyApp.getInstance().setCache("ConversationType", 1);
        RongIM.getInstance().startPrivateChat(mContext, intentUserID, appUser.getNickname());
    }

    //看文章、加关注
    @OnClick(R.id.btn_aui_sendHi)
    public void sendHiClick(View v) {
        // The trimmed label text is the state here. Changing a label string in fillData or
        // concernZimeiti requires changing these comparisons too.
        Button btn = (Button) v;
        String text = btn.getText().toString().trim();
        if(text.equals("看文章")) {
            Intent intent = new Intent(mContext, PublicNumberNewsActivity.class);
            intent.putExtra("String_id", intentUserID);
            startActivity(intent);
        }else if(text.equals("加关注")) {
            // Follows the user. On success the callback flips isFans to true and the label becomes
            // "看文章".
            concernZimeiti();
        }
    }

    //加好友、发消息
    @OnClick(R.id.btn_aui_addFriend)
    public void addFriendClick(View v) {
        Button btn = (Button) v;
        String text = btn.getText().toString().trim();
        // Any label other than "发消息", including "加好友", sends a friend request.
        if(text.equals("发消息")) {
            MyApp.getInstance().setCache("ConversationType", 1);
            RongIM.getInstance().startPrivateChat(mContext, intentUserID, appUser.getNickname());
        }else {
            // The progress dialog is closed in both callbacks, whatever the return code.
            CustomDialog.showProgressDialog(mContext, "正在发送验证消息，请稍等...");
            Map<String, String> map = new HashMap<>();
            map.put("uid", "" + UserManager.getUserID(mSetting));
            map.put("friendId", intentUserID);
            NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
            instance.getData4VolleyPost("http://appserver.example/?method=addFriend", map, new INetMethod.ICallback() {
                @Override
                public void onSuccess(String data) {
                    // Only code 1 counts as success. The label stays "加好友" because the request
                    // still has to be accepted by the other user.
                    int returnCode = getReturnCode(data);
                    switch (returnCode) {
                        case 1:
                            ToastUtil.showShort(mContext, "好友申请已发送，请等待对方同意");
                            break;
                        default:
                            Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                            break;
                    }
                    CustomDialog.closeProgressDialog();
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    CustomDialog.closeProgressDialog();
                }
            });
        }
    }

    /**@Description 删除好友*/
    private void deleteFriend() {
        Map<String, String> map = new HashMap<>();
        String requestURL = "http://appserver.example/?method=deleteFriend";
        map.put("uid", "" + UserManager.getUserID(mSetting));
        map.put("friendId", intentUserID);
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost(requestURL, map, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String data) {
                int returnCode = getReturnCode(data);
                switch (returnCode) {
                    case 1:
                        // Only after the server confirms is isFriend cleared. The removed id is
                        // then posted under tag "onDeleteFriendSuccess" so other subscribers can
                        // update.
                        isFriend = false;
                        EventBus.getDefault().post(intentUserID, "onDeleteFriendSuccess");
                        ((TextView) findViewById(R.id.btn_aui_addFriend)).setText("加好友");
                        // The header keeps "更多" only while the user is still followed, since the
                        // popup would then still have an item.
                        if(isFans) {
                            ((TextView) findViewById(R.id.txt_head_right)).setText("更多");
                        }else {
                            ((TextView) findViewById(R.id.txt_head_right)).setText("");
                        }
                        CustomDialog.closeProgressDialog();
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
                        CustomDialog.closeProgressDialog();
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "请求接口onError..Constant.NetURL.get_userinfo");
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

    /**
     * Format templates for the confirmation popup. deleteFriendTitle has two %s, and both are
     * filled with the nickname.
     */
    String deleteFriendTitle = "你将删除联系人\"%s\"以及对应的聊天记录，并取消\"%s\"的相关授权，是否继续删除";
    String housePowerTitle = "授权户型资料后，\"%s\"将能看到您的户型资料，是否继续授权";
    String houseNoPowerTitle = "取消授权户型资料后，\"%s\"将不能查看到您的户型资料，是否继续取消授权";
    String progressPowerTitle = "授权工地管理后，\"%s\"将能查看以及管理您的工地资料，是否继续授权";
    String progressNoPowerTitle = "取消授权工地管理后，\"%s\"将不能查看以及管理您的工地资料，是否继续取消授权";
    String fansTitle = "取消关注以后您将无法收到\"%s\"发布的文章，是否继续取消";

    /**
     * Builds the menu from the flags at the time it opens. Both flags set gives two items, one
     * flag gives one item, and none gives no popup.
     */
    protected void showPopup() {
        final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
        String[] items = null;
        if(isFans && isFriend) {
            items = new String[]{"取消关注", "删除好友"};
        }else if(isFans) {
            items = new String[]{"取消关注"};
        }else if(isFriend) {
            items = new String[]{"删除好友"};
        }
        // 既不是粉丝也不是好友时没有可选项
        if(items == null) {
            return;
        }

        // Colors run parallel to items, one entry per item, all the same color.
        int[] colors = new int[items.length];
        for(int i=0; i<items.length; i++) {
            colors[i] = R.color.app_txt_black_dark;
        }
        View.OnClickListener[] listeners;
        // A single-item menu decides the action when the item is clicked. isFans is checked first,
        // so a followed user gets the unfollow prompt.
        if(items.length == 1) {
            listeners = new View.OnClickListener[]{
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindows.dismiss();
                            // Records which item was picked so the confirmation step knows what to
                            // do. Its value is 1 for unfollow and 2 for delete friend.
                            clickPopupItem = 1;
                            if(isFans)
                                showComfrimPopup(String.format(fansTitle, appUser.getNickname()));
                            else if(isFriend)
                                showComfrimPopup(String.format(deleteFriendTitle, appUser.getNickname(), appUser.getNickname()));
                        }
                    }
            };
        }else {
            listeners = new View.OnClickListener[]{
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindows.dismiss();
                        clickPopupItem = 1;
                        showComfrimPopup(String.format(fansTitle, appUser.getNickname()));
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindows.dismiss();
                        clickPopupItem = 2;
                        showComfrimPopup(String.format(deleteFriendTitle, appUser.getNickname(), appUser.getNickname()));
                    }
                }
            };
        }

        // items, colors and listeners are passed as parallel arrays of equal length.
        popupWindows.init(items, colors, listeners);
        popupWindows.show(findViewById(R.id.swipe_container));
    }

    private void showComfrimPopup(String title) {
        final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
        popupWindows.setTitle(title);
        // A single "继续" item confirms the action. Dismissing the popup any other way does nothing.
        String[] items = new String[]{"继续"};
        int[] colors = new int[]{R.color.app_decorate_red};
        View.OnClickListener[] listeners = new View.OnClickListener[]{
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindows.dismiss();
                        // Example: both flags are true and "删除好友" was picked, so clickPopupItem is
                        // 2. The first test fails, isFriend is true, and deleteFriend runs.
                        // Picking "取消关注" gives 1 with isFans true, so concernZimeiti runs.
                        if(clickPopupItem == 1 && isFans) {
                            concernZimeiti();
                        }else if(isFriend) {
                            deleteFriend();
                        }
                    }
                }
        };
        popupWindows.init(items, colors, listeners);
        popupWindows.show(findViewById(R.id.swipe_container));
    }

    /**
     * Starts at 0 and is set to 1 or 2 only by the showPopup listeners.
     */
    int clickPopupItem = 0;

    /**@Description 关注/取消关注*/
    private void concernZimeiti() {
        // The same request both follows and unfollows. The app does not send which one is wanted;
        // it just flips isFans locally when code 1 comes back.
        Map<String, String> map = new HashMap<>();
        String requestURL = "http://appserver.example/?method=fans";
        map.put("fansUid", "" + UserManager.getUserID(mSetting));
        map.put("uid", intentUserID);
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost(requestURL, map, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String data) {
                int returnCode = getReturnCode(data);
                switch (returnCode) {
                    case 1:
                        // Example: isFans is false and the label reads "加关注". After a success
                        // isFans becomes true, the label becomes "看文章" and the header reads "更多".
                        isFans = !isFans;
                        if(isFans) {
                            ((TextView) findViewById(R.id.btn_aui_sendHi)).setText("看文章");
                            ((TextView) findViewById(R.id.txt_head_right)).setText("更多");
                            // Sets the header listener again to open the popup, the same action as
                            // the listener set in initHeadView.
                            findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPopup();
                                }
                            });
                        }else {
                            ((TextView) findViewById(R.id.btn_aui_sendHi)).setText("加关注");
                            // After unfollowing, the header keeps "更多" only if the user is still a
                            // friend. Otherwise the header is cleared, because the popup would
                            // have no items.
                            if(isFriend) {
                                ((TextView) findViewById(R.id.txt_head_right)).setText("更多");
                            }else {
                                ((TextView) findViewById(R.id.txt_head_right)).setText("");
                            }
                        }
                        // The progress dialog is closed on every path of both callbacks.
                        CustomDialog.closeProgressDialog();
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
                        CustomDialog.closeProgressDialog();
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "请求接口onError..Constant.NetURL.get_userinfo");
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }
}
