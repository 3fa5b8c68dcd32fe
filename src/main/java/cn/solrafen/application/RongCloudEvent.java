/*
 * Connects the RongIM chat SDK to this app. A single instance acts as the SDK's user, group and
 * location provider, its conversation behaviour listener, its send, receive and push listener, and
 * its connection status listener. init creates that instance and registers the providers that can
 * be set straight away, and setOtherListener must be called after connecting to add the rest. User
 * lookups read the local xUtils table first; on a miss they start an async server request, and its
 * result is written to both the xUtils table and the UserInfos DAO table, so a later lookup can
 * find it locally. Send, receive and connection events reach the chat list screen as
 * package-scoped broadcasts with the action "CustomChatListFragmentReceiver".
 */
package cn.solrafen.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ChatGroup;
import cn.solrafen.application.domain.ChatSystemMessage;
import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.rongim.DemoContext;
import cn.solrafen.application.rongim.activity.PhotoActivity;
import cn.solrafen.application.rongim.activity.RealTimeLocationActivity;
import cn.solrafen.application.rongim.activity.SOSOLocationActivity;
import cn.solrafen.application.rongim.database.DBManager;
import cn.solrafen.application.rongim.database.UserInfos;
import cn.solrafen.application.rongim.database.UserInfosDao;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.ChatGroupHelper;
import cn.solrafen.application.rongim.db.DBHelper;
import cn.solrafen.application.rongim.message.DeAgreedFriendRequestMessage;
import cn.solrafen.application.rongim.model.User;
import cn.solrafen.application.rongim.photo.PhotoCollectionsProvider;
import cn.solrafen.application.rongim.provider.RealTimeLocationInputProvider;
import cn.solrafen.application.rongim.ui.WinToast;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;
import com.sea_monster.network.ApiCallback;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云SDK事件监听处理
 */
@SuppressLint("NewApi")
public final class RongCloudEvent implements
		RongIMClient.OnReceiveMessageListener, RongIM.OnSendMessageListener,
		RongIM.UserInfoProvider, RongIM.GroupInfoProvider,
		RongIM.ConversationBehaviorListener,
		RongIMClient.ConnectionStatusListener,
		RongIM.LocationProvider, RongIMClient.OnReceivePushMessageListener,
		ApiCallback, Handler.Callback {
	private static final String TAG = "RongCloudEvent";

	/**
	 * The one shared instance; it stays null until init runs, so getInstance returns null before
	 * that.
	 */
	private static RongCloudEvent mRongCloudInstance;

	/**
	 * Context given to the first init call, kept for the instance's whole life and used for
	 * database access, toasts and broadcasts.
	 */
	private Context mContext;

	/**
	 * 初始化 RongCloud.
	 * 
	 * @param context
	 *            上下文。
	 */
	public static void init(Context context) {

		// Double-checked creation: the outer check skips locking once the instance exists, and the
		// inner check stops two threads that both saw null from each building one.
		if (mRongCloudInstance == null) {

			synchronized (RongCloudEvent.class) {

				if (mRongCloudInstance == null) {
					// Only the first call builds an instance, so later init calls, even with a
					// different context, change nothing.
					mRongCloudInstance = new RongCloudEvent(context);
				}
			}
		}
	}

	private RongCloudEvent(Context context) {
		this.mContext = context;
		// Registering here means the default providers are in place as soon as init returns.
		initDefaultListener();
	}

	/**
	 * 获取RongCloud 实例。
	 * 
	 * @return RongCloud。
	 */
	public static RongCloudEvent getInstance() {

		return mRongCloudInstance;
	}

	/**
	 * RongIM.init(this) 后直接可注册的Listener。
	 */
	private void initDefaultListener() {

		RongIM.setUserInfoProvider(this, true);// 设置用户信息提供者。
		RongIM.setConversationBehaviorListener(this);// 设置会话界面操作的监听器。
		RongIM.setLocationProvider(this);
	}

	/**
	 * 连接成功注册的Listener。
	 */
	public void setOtherListener() {
		// These registrations come after a successful connection, so call this method only once
		// connected.
		RongIM.getInstance().setSendMessageListener(this);// 设置发送消息的监听器。
		RongIM.setOnReceiveMessageListener(this);// 设置接收消息的监听器。
		RongIM.setGroupInfoProvider(this, true);
		RongIM.setOnReceivePushMessageListener(this);
		RongIM.setConnectionStatusListener(this);// 设置连接状态的监听器。

		InputProvider.ExtendProvider[] provider = {
				new ImageInputProvider(RongContext.getInstance()),// //图片
				new CameraInputProvider(RongContext.getInstance()),// 相机
				new RealTimeLocationInputProvider(RongContext.getInstance()),// 实时地理位置
		};

		InputProvider.ExtendProvider[] provider2 = {
				new PhotoCollectionsProvider(RongContext.getInstance()),// ////从相册中选择图片
				new CameraInputProvider(RongContext.getInstance()),// 相机
				new RealTimeLocationInputProvider(RongContext.getInstance()),// 实时地理位置
		};

		InputProvider.ExtendProvider[] provider1 = {
				new PhotoCollectionsProvider(RongContext.getInstance()),// ////从相册中选择图片
				new CameraInputProvider(RongContext.getInstance()), // 相机
		};

		// Only private conversations get the image, camera and real-time location extensions; this
		// method leaves other conversation types as they are.
		RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, provider);
	}

	/**
	 * 获取用户信息。
	 * 
	 * @param userId
	 *            用户 Id。
	 * @return 用户信息。
	 */
	@Override
	public UserInfo getUserInfo(String userId) {

		// Delegates to the xUtils-based lookup.
		return myGetUserinfoMethod(userId);
	}

	/**
	 * Looks the id up in the UserInfos DAO table and builds a UserInfo on a hit; on a miss it
	 * starts the server fetch and falls back to DemoContext's copy.
	 */
	private UserInfo rongImGetUserinfoMethod(String userId) {
		// Sets the shared DAO field, which onComplete also writes through.
		mUserInfosDao = DBManager.getInstance(mContext).getDaoSession()
				.getUserInfosDao();
		UserInfo fcz = null;
		if (userId != null) {
			UserInfos userInfos = mUserInfosDao.queryBuilder()
					.where(UserInfosDao.Properties.Userid.eq(userId)).unique();
			if (userInfos != null) {
				Log.e(TAG, "null != userInfos,,,,,,null != userInfos");
				fcz = new UserInfo("" + userInfos.getUserid(),
						userInfos.getUsername(),
						Uri.parse(userInfos.getPortrait()));

			} else {
				if (userInfos == null && DemoContext.getInstance() != null) {
					Log.e(TAG, "!!!!!... getUserInfo请求服务器  ...!!!");
					Log.e(TAG, "!!!!!... getUserInfo请求服务器  ...!!!");
					getUserInfosFromServer(userId);
				}

				// The server fetch is async, so this returns whatever DemoContext already holds;
				// fetched data lands in the tables for the next lookup.
				fcz = DemoContext.getInstance().getUserInfoById(userId);
			}
		}
		return fcz;
	}

	/**
	 * Main user lookup: searches the xUtils AppUser table by numeric id and, on a miss, requests
	 * the user from the server before falling back to DemoContext.
	 */
	private UserInfo myGetUserinfoMethod(String userId) {
		AppUserHelper userHelper = DBHelper.getInstance(mContext)
				.getUserHelper();
		userHelper = DBHelper.getInstance(mContext).getUserHelper();
		try {
			// A non-numeric or null id throws NumberFormatException, which is caught, so no server
			// request is made and the fallback below is returned.
			AppUser appuser = userHelper.findEntityById(Long.parseLong(userId));

			if (appuser != null) {
				Log.e(TAG, "xutils查询到了用户 !!!");
				return new UserInfo("" + appuser.getUid(),
						appuser.getNickname(), Uri.parse(appuser.getAvatar()));
			} else {
				Log.e(TAG, "xutils查询到的用户是null !!!");
				// Async, so this call cannot return the fetched user; the table is filled for
				// later lookups.
				getUserInfosFromServer(userId);// 請求服務端
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Reached on a miss or after a caught exception; the value may be null if DemoContext has
		// no such user.
		return DemoContext.getInstance().getUserInfoById(userId);
	}

	/**
	 * Shared DAO reference, set by the lookup and fetch paths and read by onComplete.
	 */
	private UserInfosDao mUserInfosDao;

	/**
	 * 从服务端获取用户信息。
	 * 
	 * @param uid
	 *            用户 Id。
	 */
	public void getUserInfosFromServer(String uid) {
		Map<String, String> requestParams = new HashMap<String, String>();
		// The user id is the only request parameter.
		requestParams.put("uid", uid);
		BaseAsyncTask baseAsyncTask = new BaseAsyncTask(mContext,
				requestParams, "", true) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.v(TAG, "请求用户信息 json >> " + result);
				try {
					// Non-JSON text throws JSONException, which is caught, and nothing is saved.
					JSONObject jsonObject = new JSONObject(result);
					// Only ReturnCode 1 counts as success; any other code leaves both tables
					// untouched, and a missing key throws the caught JSONException.
					if (jsonObject.getInt("ReturnCode") == 1) {
						// 当前请求成功
						String datastr = jsonObject.getString("user");
						// A "user" value that starts with "[" is a JSON array, not a single user,
						// and is skipped.
						if (!datastr.startsWith("[")) {
							AppUser appUser = JSON.parseObject(datastr,
									AppUser.class);
							UserInfos userInfos = AppUser
									.AppUser2RongIMUserInfos(appUser);

							// Saved to both stores: the xUtils table serves myGetUserinfoMethod
							// and the UserInfos table serves rongImGetUserinfoMethod.
							saveAppuser4xutils(appUser);

							// save RongIM用户
							mUserInfosDao = DBManager.getInstance(RongCloudEvent.this.mContext)
									.getDaoSession().getUserInfosDao();
							// insertOrReplace overwrites any row with the same key, so refetching
							// a user updates it.
							mUserInfosDao.insertOrReplace(userInfos);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		baseAsyncTask.execute("http://appserver.example/?method=getUserInfo");
	}

	/**
	 * Tries a plain insert first; if that throws DbException, the table is rebuilt with the new
	 * user replacing any row that has the same uid.
	 */
	private void saveAppuser4xutils(AppUser appUser) {
		AppUserHelper userHelper = DBHelper.getInstance(mContext)
				.getUserHelper();
		try {
			userHelper.insertItem(appUser);
		} catch (DbException e1) {
			e1.printStackTrace();

			try {
				List<AppUser> list = userHelper.findAll();
				boolean isExist = false;
				int index = -1;
				// The loop does not break, so index ends at the last matching row; when uids are
				// unique that is the only match.
				for (int i = 0; i < list.size(); i++) {
					long dbUid = list.get(i).getUid();
					long needSaveUid = appUser.getUid();
					if (dbUid == needSaveUid) {
						isExist = true;
						index = i;
					}
				}
				// 已存在则用新数据替换旧数据
				if (isExist) {
					// Example: with stored uids [5, 8, 9], saving uid 8 removes index 1 and puts
					// the new row first, giving [8, 5, 9]; saving uid 7 instead appends it, giving
					// [5, 8, 9, 7].
					list.remove(index);
					list.add(0, appUser);
				} else {
					list.add(appUser);
				}
				// The table is dropped and refilled from the in-memory list, so that list has to
				// hold every row meant to survive.
				userHelper.dropTab(AppUser.class);
				userHelper.insertAll(list);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取群组信息。
	 * 
	 * @param id
	 *            群组 Id。
	 * @return 群组信息。
	 */
	@Override
	public Group getGroupInfo(String id) {
		// Builds a new DbUtils-backed helper on each call.
		ChatGroupHelper chatGroupHelper = new ChatGroupHelper(
				DbUtils.create(mContext));
		ChatGroup chatGroup = null;
		try {
			// A missing row or a DbException leaves chatGroup null, and the SDK then gets null for
			// this id.
			chatGroup = chatGroupHelper.findEntityById(id);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Id and name come from the stored row; every group gets the same fixed portrait URI.
		return chatGroup == null ? null : new Group("" + chatGroup.getId(),
				chatGroup.getName(), Uri.parse("http://cdn.example/201510/09/F0970837-601A-19BB-BCC2-716ABBCD6BCA.jpg"));
	}

	/**
	 * 从服务端获取群组信息。
	 * 
	 * @param groupID
	 *            群组 Id。
	 */
	public void getGroupInfoFromServer(String groupID) {
		Map<String, String> requestParams = new HashMap<String, String>();
		// The group id is the only request parameter.
		requestParams.put("groupId", groupID);
		BaseAsyncTask baseAsyncTask = new BaseAsyncTask(mContext,
				requestParams, "", true) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.v(TAG, "请求用户信息 json >> " + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Only ReturnCode 1 counts as success; the "group" object is then mapped to
					// ChatGroup by fastjson.
					if (jsonObject.getInt("ReturnCode") == 1) {
						// 当前请求成功
						String datastr = jsonObject.getString("group");
						ChatGroup chatGroup = JSON.parseObject(datastr,
								ChatGroup.class);

						// save xutils
						ChatGroupHelper chatGroupHelper = new ChatGroupHelper(
								DbUtils.create(RongCloudEvent.this.mContext));
						try {
							// If the insert fails the error is only printed; unlike the user path
							// there is no replace step, so the stored row stays as it was.
							chatGroupHelper.insertItem(chatGroup);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		baseAsyncTask.execute("http://appserver.example/?method=getGroup");
	}

	/**
	 * 处理 Handler 回调消息。
	 * 
	 * @param msg
	 *            回调消息。
	 * @return
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Returning false marks the message as not handled by this callback.
		return false;
	}

	/**
	 * 消息点击事件。
	 * 
	 * @param context
	 * @param message
	 *            消息实体。
	 * @return
	 */
	@Override
	public boolean onMessageClick(Context context, View view,
			io.rong.imlib.model.Message message) {

		Log.e(TAG, "----onMessageClick");

		// 实时地理位置消息点击
		if (message.getContent() instanceof RealTimeLocationStartMessage) {

			Toast.makeText(mContext, "RealTimeLocationStartMessage",
					Toast.LENGTH_SHORT).show();

			// Asks the SDK for the current real-time location state of this conversation.
			RealTimeLocationConstant.RealTimeLocationStatus status = RongIM.getInstance()
					.getRongIMClient() .getRealTimeLocationCurrentState(
							message.getConversationType(), message.getTargetId());
			// Idle starts a new sharing session and incoming joins the existing one; any other
			// state does nothing, but the click is still consumed below.
			if (status == RealTimeLocationConstant.RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_IDLE) {
				 startRealTimeLocation(context, message.getConversationType(),
				 message.getTargetId());

			} else if (status == RealTimeLocationConstant.RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_INCOMING) {
				 joinRealTimeLocation(context, message.getConversationType(),
				 message.getTargetId());
			}

			// True tells the SDK this click has been handled.
			return true;
		}

		if (message.getContent() instanceof LocationMessage) {
			Intent intent = new Intent(context, SOSOLocationActivity.class);
			// The whole location content is passed to the map activity under the key "location".
			intent.putExtra("location", message.getContent());
			context.startActivity(intent);
		} else if (message.getContent() instanceof RichContentMessage) {
			RichContentMessage mRichContentMessage = (RichContentMessage) message
					.getContent();

			// Rich content clicks are only logged.
			Log.d("Begavior", "extra:" + mRichContentMessage.getExtra());
		} else if (message.getContent() instanceof ImageMessage) {
			Log.e(TAG, "message.getContent() instanceof ImageMessage");

			ImageMessage imageMessage = (ImageMessage) message.getContent();
			Intent intent = new Intent(context, PhotoActivity.class);
			// Prefers the local copy of the image and uses the remote URI only when no local URI
			// exists.
			intent.putExtra("photo",
					imageMessage.getLocalUri() == null ? imageMessage
							.getRemoteUri() : imageMessage.getLocalUri());
			Log.e(TAG,
					"photo >>> "
							+ (imageMessage.getLocalUri() == null ? imageMessage
									.getRemoteUri() : imageMessage
									.getLocalUri()));
			// The thumbnail extra is added only when the message has one.
			if (imageMessage.getThumUri() != null) {
				intent.putExtra("thumbnail", imageMessage.getThumUri());
				Log.e(TAG, "thumbnail" + imageMessage.getThumUri());
			}

			context.startActivity(intent);

		}

		Log.d("Begavior", message.getObjectName() + ":" + message.getMessageId());
		// Every type except real-time location start returns false, so the SDK's own handling also
		// runs.
		return false;
	}

	@Override
	public boolean onMessageLinkClick(Context context, String link) {

		// Link clicks are only logged, and false leaves them to the SDK.
		Log.e(TAG, "----onMessageLongClick:" + link);
		return false;
	}

	@Override
	public boolean onMessageLongClick(Context context, View view,
			io.rong.imlib.model.Message message) {
		Log.e(TAG, "----onMessageLongClick");
		return false;
	}

	/**
	 * 当点击用户头像后执行。
	 * 
	 * @param context
	 * @param conversationType
	 *            会话类型。
	 * @param user
	 *            被点击的用户的信息。
	 * @return 如果用户自己处理了点击后的逻辑，则返回 true， 否则返回 false，false 走融云默认处理方式。
	 */
	@Override
	public boolean onUserPortraitClick(Context context,
			Conversation.ConversationType conversationType, UserInfo user) {
		// Shows the clicked user's name as a toast using the stored context rather than the click
		// context.
		ToastUtil.showShort(mContext, user.getName());
		return false;
	}

	@Override
	public boolean onUserPortraitLongClick(Context context,
			Conversation.ConversationType conversationType, UserInfo userInfo) {
		return false;
	}

	@Override
	public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {
		// Outgoing messages pass through unchanged.
		return message;
	}

	@Override
	public boolean onSent(io.rong.imlib.model.Message message,
			RongIM.SentMessageErrorCode sentMessageErrorCode) {
		Log.e(TAG, " --->>> onSent()");

		// Only failed sends are examined, and of the error codes only a blacklist rejection shows
		// a toast.
		if (message.getSentStatus() == io.rong.imlib.model.Message.SentStatus.FAILED) {
			if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_CHATROOM) {
				// 不在聊天室
			} else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION) {
				// 不在讨论组
			} else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_GROUP) {
				// 不在群组
			} else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST) {
				// 你在被对方的黑名单中
				WinToast.toast(mContext, "你在对方的黑名单中");
			}
		}
		// Logs the sent content by type; types not listed reach the final else.
		MessageContent messageContent = message.getContent();
		if (messageContent instanceof TextMessage) {// 文本消息
			TextMessage textMessage = (TextMessage) messageContent;
			Log.e(TAG, "onSent-TextMessage:" + textMessage.getContent());
		} else if (messageContent instanceof ImageMessage) {// 图片消息
			ImageMessage imageMessage = (ImageMessage) messageContent;
			Log.e(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
		} else if (messageContent instanceof VoiceMessage) {// 语音消息
			VoiceMessage voiceMessage = (VoiceMessage) messageContent;
			Log.e(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
		} else if (messageContent instanceof RichContentMessage) {// 图文消息
			RichContentMessage richContentMessage = (RichContentMessage) messageContent;
			Log.e(TAG,
					"onSent-RichContentMessage:" + richContentMessage.getContent());
		} else if (messageContent instanceof LocationMessage) {// 位置消息
			LocationMessage locationMessage = (LocationMessage) messageContent;
			Log.e(TAG, "onSent-LocationMessage:" + locationMessage.getImgUri());
		} else {
			Log.e(TAG, "onSent-其他消息，自己来判断处理");
		}

		// 更新聊天信息预览界面
		Intent intent = new Intent("CustomChatListFragmentReceiver");
		// Type 0 marks a plain chat update, the same value onReceived uses for its generic
		// broadcast.
		intent.putExtra("chat_message_broadcastReceiver_type", 0);
		intent.putExtra("chat_message_broadcastReceiver_domain", message);
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
		return false;
	}

	@Override
	public boolean onReceived(io.rong.imlib.model.Message message, int left) {
		MessageContent messageContent = message.getContent();
		if (messageContent instanceof TextMessage) {// 文本消息
			TextMessage textMessage = (TextMessage) messageContent;
			textMessage.getExtra();


			Log.d(TAG,
					"文本消息 onReceived-TextMessage: textMessage.getContent() = "
							+ textMessage.getContent());
			Log.d(TAG,
					"文本消息 onReceived-TextMessage: textMessage.getExtra() = "
							+ textMessage.getExtra());
			// Trimming lets surrounding whitespace still match the exact command text below.
			String chatMsg = textMessage.getContent().trim();
			// An exact text match is treated as a friend request: plays a sound, broadcasts the
			// extra payload with int_type 0, and returns early.
			if (chatMsg.equals("添加好友")) {

				ADKSystemUtils.playSound4Notification(mContext, false);

				Intent intent = new Intent("receive_add_new_friend_message");
				intent.putExtra("String_content", textMessage.getExtra());
				intent.putExtra("int_type", 0);// 0代表是直接加好友的消息
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent);
				// Returning here skips the chat list broadcast at the end of this method for this
				// message.
				return true;
			} else if (chatMsg.startsWith("{")) {
				String extra = null;
				try {
					JSONObject jsonObject = new JSONObject(chatMsg);
					extra = jsonObject.getString("extra");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ChatSystemMessage object = JSON.parseObject(extra,
						ChatSystemMessage.class);
				// Only this message type is routed as a system message; other JSON text falls
				// through to the generic chat list update below.
				if (object != null && "DingYueHao".equals(object.getMsgType())) {

					ADKSystemUtils.playSound4Notification(mContext, false);

					// 更新聊天信息预览界面
					Intent intent = new Intent("CustomChatListFragmentReceiver");
					intent.putExtra("String_content", extra);
					intent.putExtra("Domain_ChatSystemMessage", object);
					// int_type 1 sets these apart from friend requests, which use 0; the chat list
					// receiver gets the raw extra and the parsed object.
					intent.putExtra("int_type", 1);// 1代表是系统推送消息
					intent.setPackage(mContext.getPackageName());
					mContext.sendBroadcast(intent);

					return true;
				} else {
					// Only logged; processing continues to the generic broadcast below.
					Log.e(TAG,
							"........获取到了系统推送的消息，MsgType不是添加好友和装修号.......");
				}
			}

		} else if (messageContent instanceof ImageMessage) {// 图片消息
			ImageMessage imageMessage = (ImageMessage) messageContent;
			Log.d(TAG,
					"图片消息 onReceived-ImageMessage:" + imageMessage.getRemoteUri());
		} else if (messageContent instanceof VoiceMessage) {// 语音消息
			VoiceMessage voiceMessage = (VoiceMessage) messageContent;
			Log.d(TAG, "语音消息 onReceived-voiceMessage:"
					+ voiceMessage.getUri().toString());
		} else if (messageContent instanceof RichContentMessage) {// 图文消息
			RichContentMessage richContentMessage = (RichContentMessage) messageContent;
			Log.d(TAG,
					"图文消息 onReceived-RichContentMessage:"
							+ richContentMessage.getContent());
		} else if (messageContent instanceof InformationNotificationMessage) {// 小灰条消息
			InformationNotificationMessage informationNotificationMessage = (InformationNotificationMessage) messageContent;
			Log.d(TAG,
					"小灰条消息 onReceived-informationNotificationMessage:"
							+ informationNotificationMessage.getMessage());
			if (DemoContext.getInstance() != null) {
			}

		} else if (messageContent instanceof DeAgreedFriendRequestMessage) {// 被好友拒绝
			DeAgreedFriendRequestMessage deAgreedFriendRequestMessage = (DeAgreedFriendRequestMessage) messageContent;
			Log.d(TAG, "onReceived-deAgreedFriendRequestMessage:"
					+ deAgreedFriendRequestMessage.getMessage());
		} else if (messageContent instanceof ContactNotificationMessage) {// 联系人消息
			ContactNotificationMessage contactContentMessage = (ContactNotificationMessage) messageContent;
			Log.d(TAG,
					"onReceived-ContactNotificationMessage:getExtra;"
							+ contactContentMessage.getExtra());
			Log.d(TAG,
					"onReceived-ContactNotificationMessage:+getmessage:"
							+ contactContentMessage.getMessage().toString());
			Intent in = new Intent();
			// The contact notification is broadcast whole, with has_message set to true and
			// delivery limited to this package.
			in.putExtra("rongCloud", contactContentMessage);
			in.putExtra("has_message", true);
			in.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(in);
		} else {
			Log.d(TAG, "onReceived-其他消息，自己来判断处理");
		}

		// Both ids are read only for the log line below.
		String TargetId = message.getTargetId();
		String SenderUserId = message.getSenderUserId();

		Log.e(TAG, "RongCloudEvent....TargetId=" + TargetId
				+ ",,SenderUserId=" + SenderUserId);

		// 更新聊天信息预览界面
		Intent intent = new Intent("CustomChatListFragmentReceiver");
		// 0代表是没有附带消息
		intent.putExtra("chat_message_broadcastReceiver_type", 0);
		// Every message that did not return early, of any content type, reaches this update.
		intent.putExtra("chat_message_broadcastReceiver_domain", message);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);

		// Returning false leaves the message for the SDK's normal processing.
		return false;
	}

	/**
	 * 开始定位的时候。
	 * 
	 * @param context
	 *            上下文
	 * @param callback
	 *            回调用来返回定位的结果。
	 */
	@Override
	public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback callback) {
		// The SDK callback is stored in DemoContext before the location activity opens, so the
		// result is delivered outside this method, which returns right away.
		DemoContext.getInstance().setLastLocationCallback(callback);
		context.startActivity(new Intent(context, SOSOLocationActivity.class));
	}

	/**
	 * 异步请求开启实时位置共享
	 * 
	 * @param context
	 *            上下文
	 * @param conversationType
	 *            会话类型
	 * @param targetId
	 *            会话 id
	 */
	private void startRealTimeLocation(Context context,
			Conversation.ConversationType conversationType, String targetId) {

		// Asks the SDK to start sharing, then opens the sharing screen for the same conversation.
		RongIM.getInstance().getRongIMClient()
				.startRealTimeLocation(conversationType, targetId);
		// The cast requires the click context to be a FragmentActivity; any other context throws
		// ClassCastException.
		Intent intent = new Intent((FragmentActivity) context,
				RealTimeLocationActivity.class);
		// The conversation type is sent as its int value, so the receiving activity has to rebuild
		// the enum from it.
		intent.putExtra("conversationType", conversationType.getValue());
		intent.putExtra("targetId", targetId);
		context.startActivity(intent);
	}

	/**
	 * 异步请求加入实时位置共享
	 * 
	 * @param context
	 *            上下文
	 * @param conversationType
	 *            会话类型
	 * @param targetId
	 *            会话 id
	 */
	private void joinRealTimeLocation(Context context,
			Conversation.ConversationType conversationType, String targetId) {

		// Joins a session the other side has already started, then opens the same sharing screen.
		RongIM.getInstance().getRongIMClient()
				.joinRealTimeLocation(conversationType, targetId);

		Intent intent = new Intent((FragmentActivity) context,
				RealTimeLocationActivity.class);
		intent.putExtra("conversationType", conversationType.getValue());
		intent.putExtra("targetId", targetId);
		context.startActivity(intent);
	}

	/**
	 * onComplete uses these two request references to tell which response arrived; while null they
	 * match nothing.
	 */
	private AbstractHttpRequest<User> getUserInfoByUserIdHttpRequest;
	private AbstractHttpRequest<User> getFriendByUserIdHttpRequest;
	/**
	 * Handler that onComplete posts friend updates to.
	 */
	private Handler mHandler;

	@Override
	public void onComplete(AbstractHttpRequest request, Object result) {

		// equals on the stored request picks the plain user info branch.
		if (getUserInfoByUserIdHttpRequest != null
				&& getUserInfoByUserIdHttpRequest.equals(request)) {

			if (result instanceof User) {

				User user = (User) result;
				Log.v(TAG, "rongIM onComplete() 获取到的用户数据 >>> "
						+ user.getResult().getName());

				// Only code 200 results are stored.
				if (user.getCode() == 200) {// 同步用户信息

					UserInfos info = new UserInfos();
					info.setUsername(user.getResult().getUsername());
					info.setUserid(user.getResult().getId());
					info.setPortrait(user.getResult().getPortrait());
					// Status "0" marks a plain user record, while the friend branch below uses
					// "1".
					info.setStatus("0");
					// Writes through the shared DAO field, which a lookup or fetch must have set
					// first.
					mUserInfosDao.insertOrReplace(info);
				}
			}
		} else if (getFriendByUserIdHttpRequest != null
				&& getFriendByUserIdHttpRequest.equals(request)) {

			if (result instanceof User) {

				final User user = (User) result;

				if (user.getCode() == 200) {
					// The DemoContext update runs on the handler's thread, not inside this
					// callback.
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							if (DemoContext.getInstance() != null) {

								// A known id only has its status changed to "1"; an unknown one is
								// inserted with status "1".
								if (DemoContext.getInstance()
										.hasUserId(user.getResult().getId())) {

									DemoContext.getInstance().updateUserInfos(
											user.getResult().getId(), "1");
								} else {

									UserInfo info = new UserInfo(user
											.getResult().getId(), user
											.getResult().getUsername(), Uri
											.parse(user.getResult()
													.getPortrait()));

									DemoContext.getInstance()
											.insertOrReplaceUserInfo(info, "1");
								}

							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onFailure(AbstractHttpRequest request, BaseException e) {
		// Failures are only logged; no retry or cached value is used.
		e.printStackTrace();
		Log.e(TAG, "...................... ApiCallback onFailure()");
	}

	/**
	 * 通知消息监听
	 */
	@Override
	public boolean onReceivePushMessage(PushNotificationMessage arg0) {
		Log.e(TAG, "onReceivePushMessage() 收到系统推送消息...");
		// Every push message is logged and answered with true.
		return true;
	}

	@Override
	public void onChanged(
			RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
		// Only CONNECTING sends a broadcast, and it carries no extras, so the chat list receiver
		// gets neither a type nor a message; other statuses are ignored.
		if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING) {

			Intent intent = new Intent("CustomChatListFragmentReceiver");
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}

	}
}
