/*
 * Adds a location-sharing entry to the RongIM conversation plus panel. On click it reads the
 * real-time location state of the current conversation, joins when the other side has started a
 * share, and starts one when the state is idle. Whenever there is a conversation, it then opens
 * RealTimeLocationActivity with the conversation type and target id.
 */
package cn.solrafen.application.rongim.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.solrafen.application.rongim.activity.RealTimeLocationActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.model.Conversation;

/**
 * 会话 "+" 面板: 实时位置共享. 对方已发起时加入, 否则发起共享, 然后打开 RealTimeLocationActivity.
 */
public class RealTimeLocationInputProvider extends InputProvider.ExtendProvider {

    public RealTimeLocationInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public Drawable getPluginDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_mylocation, null);
    }

    @Override
    public CharSequence getPluginTitle(Context context) {
        return "位置共享";
    }

    @Override
    public void onPluginClick(View view) {
        Conversation conversation = getCurrentConversation();
        if (conversation == null) {
            // Without a current conversation there is no target to share with, so the click does
            // nothing.
            return;
        }
        Conversation.ConversationType type = conversation.getConversationType();
        String targetId = conversation.getTargetId();
        RealTimeLocationConstant.RealTimeLocationStatus status = RongIM.getInstance().getRongIMClient()
                .getRealTimeLocationCurrentState(type, targetId);
        if (status == RealTimeLocationConstant.RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_INCOMING) {
            RongIM.getInstance().getRongIMClient().joinRealTimeLocation(type, targetId);
        } else if (status == RealTimeLocationConstant.RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_IDLE) {
            RongIM.getInstance().getRongIMClient().startRealTimeLocation(type, targetId);
        }
        // Any state other than incoming or idle skips both client calls and only opens the screen.
        Intent intent = new Intent(view.getContext(), RealTimeLocationActivity.class);
        // The type travels as its int value under the key conversationType, alongside the target
        // id under targetId.
        intent.putExtra("conversationType", type.getValue());
        intent.putExtra("targetId", targetId);
        view.getContext().startActivity(intent);
    }
}
