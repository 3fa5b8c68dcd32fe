// Stand-in for RongCloud IM's io.rong.imkit.RongIM: the kit's entry point. RongCloud is a cloud messaging service
// that is not rebuilt; this holds the app's providers and listeners, opens the app's chat screen through the
// conversation URI (rong://<package>/conversation/<type>?targetId=..&title=..), and sends messages through the
// in-process RongIMClient stand-in (OnSendMessageListener.onSend before, onSent after each one).
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

public class RongIM {

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	public interface OnSendMessageListener {
		/** @return the message to send (may be changed), or null to drop it */
		Message onSend(Message message);

		boolean onSent(Message message, SentMessageErrorCode sentMessageErrorCode);
	}

	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, ConversationType conversationType, UserInfo user);

		boolean onUserPortraitLongClick(Context context, ConversationType conversationType, UserInfo user);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);

		boolean onMessageLongClick(Context context, View view, Message message);
	}

	public interface LocationProvider {
		interface LocationCallback {
			void onSuccess(LocationMessage message);

			void onFailure(String msg);
		}

		void onStartLocation(Context context, LocationCallback callback);
	}

	public enum SentMessageErrorCode {
		UNKNOWN, NOT_IN_DISCUSSION, NOT_IN_GROUP, NOT_IN_CHATROOM, REJECTED_BY_BLACKLIST
	}

	private static final RongIM sInstance = new RongIM();

	private static UserInfoProvider sUserInfoProvider;
	private static boolean sCacheUserInfo;
	private static final Map<String, UserInfo> sUserInfoCache = new HashMap<>();
	private static GroupInfoProvider sGroupInfoProvider;
	private static boolean sCacheGroupInfo;
	private static final Map<String, Group> sGroupInfoCache = new HashMap<>();
	private static ConversationBehaviorListener sBehaviorListener;
	private static LocationProvider sLocationProvider;
	private static final Map<ConversationType, InputProvider.ExtendProvider[]> sExtendProviders = new HashMap<>();

	private final RongIMClientWrapper clientWrapper = new RongIMClientWrapper(RongIMClient.getInstance());
	private OnSendMessageListener sendMessageListener;

	private RongIM() {
	}

	public static void init(Context context) {
		RongContext.init(context);
	}

	public static RongIM getInstance() {
		return sInstance;
	}

	/** Signs in (see RongIMClient.connect); the callback runs on the main thread. */
	public static RongIM connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.connect(token, callback);
		return sInstance;
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		RongIMClient.registerMessageType(type);
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		sUserInfoProvider = provider;
		sCacheUserInfo = isCacheUserInfo;
		synchronized (sUserInfoCache) {
			sUserInfoCache.clear();
		}
	}

	public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
		sGroupInfoProvider = provider;
		sCacheGroupInfo = isCacheGroupInfo;
		synchronized (sGroupInfoCache) {
			sGroupInfoCache.clear();
		}
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		sBehaviorListener = listener;
	}

	public static ConversationBehaviorListener getConversationBehaviorListener() {
		return sBehaviorListener;
	}

	/** Asked for a place when a chat screen offers to send the user's location. */
	public static void setLocationProvider(LocationProvider provider) {
		sLocationProvider = provider;
	}

	public static LocationProvider getLocationProvider() {
		return sLocationProvider;
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		RongIMClient.setOnReceiveMessageListener(listener);
	}

	public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
		RongIMClient.setConnectionStatusListener(listener);
	}

	public static void setOnReceivePushMessageListener(RongIMClient.OnReceivePushMessageListener listener) {
		RongIMClient.setOnReceivePushMessageListener(listener);
	}

	/** The "+" panel entries of the chat screens of one conversation type. */
	public static void resetInputExtensionProvider(ConversationType type, InputProvider.ExtendProvider[] providers) {
		synchronized (sExtendProviders) {
			sExtendProviders.put(type, providers);
		}
	}

	public static InputProvider.ExtendProvider[] getInputExtensionProviders(ConversationType type) {
		synchronized (sExtendProviders) {
			InputProvider.ExtendProvider[] p = sExtendProviders.get(type);
			return p == null ? new InputProvider.ExtendProvider[0] : p;
		}
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		this.sendMessageListener = listener;
	}

	public RongIMClientWrapper getRongIMClient() {
		return clientWrapper;
	}

	/** The user's info from the UserInfoProvider (cached when the provider was set with cache = true). */
	public UserInfo getUserInfo(String userId) {
		if (userId == null) {
			return null;
		}
		synchronized (sUserInfoCache) {
			UserInfo cached = sUserInfoCache.get(userId);
			if (cached != null) {
				return cached;
			}
		}
		UserInfoProvider p = sUserInfoProvider;
		UserInfo info = p == null ? null : p.getUserInfo(userId);
		if (info != null && sCacheUserInfo) {
			synchronized (sUserInfoCache) {
				sUserInfoCache.put(userId, info);
			}
		}
		return info;
	}

	/** The group's info from the GroupInfoProvider (cached when the provider was set with cache = true). */
	public Group getGroupInfo(String groupId) {
		if (groupId == null) {
			return null;
		}
		synchronized (sGroupInfoCache) {
			Group cached = sGroupInfoCache.get(groupId);
			if (cached != null) {
				return cached;
			}
		}
		GroupInfoProvider p = sGroupInfoProvider;
		Group group = p == null ? null : p.getGroupInfo(groupId);
		if (group != null && sCacheGroupInfo) {
			synchronized (sGroupInfoCache) {
				sGroupInfoCache.put(groupId, group);
			}
		}
		return group;
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, ConversationType.PRIVATE, targetUserId, title);
	}

	public void startGroupChat(Context context, String groupId, String title) {
		startConversation(context, ConversationType.GROUP, groupId, title);
	}

	/**
	 * Opens the chat screen: an ACTION_VIEW intent whose data is rong://<package>/conversation/<type>?targetId=..
	 * &title=.., resolved inside the app; when the app declares no intent filter for it, the app's
	 * activity.chat.ConversationActivity is named directly.
	 */
	public void startConversation(Context context, ConversationType type, String targetId, String title) {
		RongIMClient.getInstance().rememberTitle(type, targetId, title);
		String pkg = context.getApplicationInfo().packageName;
		Uri.Builder b = Uri.parse("rong://" + pkg).buildUpon().appendPath("conversation").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId);
		if (title != null) {
			b.appendQueryParameter("title", title);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, b.build());
		intent.setPackage(context.getPackageName());
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setClassName(context.getPackageName(), "cn.solrafen.application.activity.chat.ConversationActivity");
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Sends a message from the connected user into a conversation: OnSendMessageListener.onSend may change or drop
	 * it, the client files and delivers it, then onSent reports the outcome (both on the calling thread).
	 */
	public Message sendMessage(ConversationType type, String targetId, MessageContent content) {
		Message message = Message.obtain(targetId, type, content);
		OnSendMessageListener l = sendMessageListener;
		if (l != null) {
			message = l.onSend(message);
			if (message == null) {
				return null;
			}
		}
		RongIMClient.getInstance().sendMessage(message);
		if (l != null) {
			l.onSent(message, message.getSentStatus() == Message.SentStatus.FAILED ? SentMessageErrorCode.UNKNOWN : null);
		}
		return message;
	}
}
