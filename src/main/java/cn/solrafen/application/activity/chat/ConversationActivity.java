package cn.solrafen.application.activity.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

/**
 * 聊天 Activity
 */
public class ConversationActivity extends BaseActivity {


    private String mTargetId;
    private String mTargetIds;
    private Conversation.ConversationType mConversationType;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_chat_conversation);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("聊天详情");
        ImageView imgRight = (ImageView) findViewById(R.id.img_head_right);
        // The cache must already hold an Integer under this key, because the comparison below
        // unboxes it and a missing entry would throw. A value of 1 selects the single-chat icon;
        // any other value, such as the 2 stored by the group list, selects the multi-chat icon.
        Integer ConversationType = (Integer)MyApp.getInstance().getCache().get("ConversationType");
        if (ConversationType == 1){
            imgRight.setImageResource(R.drawable.barbuttonicon_infosingle_c);
        }else{
            imgRight.setImageResource(R.drawable.barbuttonicon_infomulti_cx);
        }
        imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTargetId is read when the icon is tapped, so it holds whatever getIntentDate
                // stored.
                Intent intent = new Intent(mContext,ChatSettingActivity.class);
                intent.putExtra("targetID",mTargetId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initView() {
        initTAG("ConversationActivity");
        Intent intent = getIntent();
        getIntentDate(intent);
    }

    @Override
    protected void bodymethod() {}

    /**
     * 展示如何从 Intent 中得到 融云会话页面传递的 Uri
     */
    private void getIntentDate(Intent intent) {
        // The Intent must carry a data Uri, or this throws. An absent query parameter yields null.
        mTargetId = intent.getData().getQueryParameter("targetId");
        mTargetIds = intent.getData().getQueryParameter("targetIds");
        String title = intent.getData().getQueryParameter("title");
        TextView tvTitle = (TextView)findViewById(R.id.txt_head_middle);
        tvTitle.setText(title);
        Log.v(TAG,"..... mTargetId >>> "+mTargetId);
        Log.v(TAG,"..... mTargetIds >>> "+mTargetIds);

        // For example, a last segment of "group" becomes "GROUP" for valueOf, which throws on a
        // name that isn't an enum constant. Locale.US keeps the upper-casing independent of the
        // device language.
        mConversationType = Conversation.ConversationType.valueOf(intent.getData()
                .getLastPathSegment().toUpperCase(Locale.US));
        enterFragment(mConversationType, mTargetId);
    }

    /**
     * 加载会话页面 ConversationFragment
     *
     * @param mConversationType
     * @param mTargetId
     */
    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {

        // The layout must declare this fragment under R.id.conversation, or setUri below is called
        // on null.
        ConversationFragment fragment = (ConversationFragment)getSupportFragmentManager().findFragmentById(R.id.conversation);
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();
        fragment.setUri(uri);
    }
}
