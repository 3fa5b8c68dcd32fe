// Stand-in for RongCloud IM's io.rong.imlib.RongIMClient. RongCloud is a cloud messaging service that is not rebuilt:
// this keeps an in-process message relay instead. connect(token) signs a user in (the user id is the part of the
// token before the first ':', or the whole token); conversations and messages are kept in memory per user; a
// private message is filed with the sender and with the receiver (who gets it through OnReceiveMessageListener
// at once when he is the connected user, or when he connects next); a group message likewise with every member
// the app server named for the group. The app server (stubs/backend) reaches this relay through ServerApi, as it
// would reach RongCloud's server: it is registered with the JVM's platform MBean server, once per class loader
// that runs the app, as "io.rong:type=ServerApi,loader=<n>". All callbacks run on the main thread.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import io.rong.imlib.location.RealTimeLocationConstant.RealTimeLocationStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.MessageTag;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationMessage;

public final class RongIMClient {

	public enum ErrorCode {
		NOT_CONNECTED(30001, "not connected");

		private final int code;
		private final String msg;

		ErrorCode(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		public int getValue() {
			return code;
		}

		public String getMessage() {
			return msg;
		}
	}

	public abstract static class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode e);
	}

	public abstract static class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT
		}

		void onChanged(ConnectionStatus connectionStatus);
	}

	public interface OnReceiveMessageListener {
		/** @param left how many more received messages follow this one in the same batch */
		boolean onReceived(Message message, int left);
	}

	public interface OnReceivePushMessageListener {
		boolean onReceivePushMessage(PushNotificationMessage message);
	}

	/** RongCloud's server API as the app server calls it: a system message to a user, and a group's members. */
	public interface ServerApi {
		void publishSystemMessage(String fromUserId, String toUserId, String content, String extra);

		void syncGroup(String groupId, String[] memberIds);
	}

	/** Stand-in plumbing: told about every message sent or received by the connected user (chat screens refresh). */
	public interface MessageObserver {
		void onMessage(Message message);
	}

	private static final RongIMClient sInstance = new RongIMClient();
	private static final Map<String, Class<? extends MessageContent>> sMessageTypes = new HashMap<>();
	private static OnReceiveMessageListener sReceiveListener;
	/** stored for the app's registration; this stand-in has no push channel, so it is never called */
	private static OnReceivePushMessageListener sPushListener;
	private static ConnectionStatusListener sConnectionListener;

	private Handler mainHandler;
	private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	private String currentUserId;
	private int nextMessageId;
	/** user id -> conversation key -> conversation (the chat list) */
	private final Map<String, Map<String, Conversation>> conversations = new HashMap<>();
	/** user id -> conversation key -> messages (kept when the conversation is removed from the list) */
	private final Map<String, Map<String, List<Message>>> messages = new HashMap<>();
	/** user id -> messages received while that user was not connected */
	private final Map<String, List<Message>> pending = new HashMap<>();
	/** user id + conversation key -> title given when the chat was started */
	private final Map<String, String> titles = new HashMap<>();
	private final Map<String, RealTimeLocationStatus> realTimeLocation = new HashMap<>();
	private final Set<String> openConversations = new HashSet<>();
	/** group id -> member user ids, as the app server last synced them */
	private final Map<String, List<String>> groupMembers = new HashMap<>();
	private final List<MessageObserver> observers = new CopyOnWriteArrayList<>();

	static {
		registerMessageType(TextMessage.class);
		registerMessageType(ImageMessage.class);
		registerMessageType(VoiceMessage.class);
		registerMessageType(RichContentMessage.class);
		registerMessageType(LocationMessage.class);
		registerMessageType(InformationNotificationMessage.class);
		registerMessageType(ContactNotificationMessage.class);
		registerMessageType(RealTimeLocationStartMessage.class);
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new ServerApi() {
				public void publishSystemMessage(String fromUserId, String toUserId, String content, String extra) {
					sInstance.publishSystemMessage(fromUserId, toUserId, content, extra);
				}

				public void syncGroup(String groupId, String[] memberIds) {
					synchronized (sInstance) {
						sInstance.groupMembers.put(groupId, new ArrayList<>(Arrays.asList(memberIds)));
					}
				}
			}, ServerApi.class), new ObjectName("io.rong:type=ServerApi,loader="
					+ System.identityHashCode(RongIMClient.class.getClassLoader())));
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	private RongIMClient() {
	}

	public static RongIMClient getInstance() {
		return sInstance;
	}

	private static String key(ConversationType type, String targetId) {
		return type.getName() + "/" + targetId;
	}

	private synchronized void post(Runnable r) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(r);
	}

	// ----------------------------------------------------------------- message types

	/** Registers a MessageContent class by the object name of its @MessageTag (needed to rebuild it from bytes). */
	public static void registerMessageType(Class<? extends MessageContent> type) {
		MessageTag tag = type.getAnnotation(MessageTag.class);
		if (tag == null) {
			throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
		}
		synchronized (sMessageTypes) {
			sMessageTypes.put(tag.value(), type);
		}
	}

	public static Class<? extends MessageContent> getMessageType(String objectName) {
		synchronized (sMessageTypes) {
			return objectName == null ? null : sMessageTypes.get(objectName);
		}
	}

	// ----------------------------------------------------------------- listeners

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		sReceiveListener = listener;
	}

	public static void setOnReceivePushMessageListener(OnReceivePushMessageListener listener) {
		sPushListener = listener;
	}

	/** Told (on the main thread) of every change of the connection status. */
	public static void setConnectionStatusListener(ConnectionStatusListener listener) {
		sConnectionListener = listener;
	}

	private void statusChanged(final ConnectionStatusListener.ConnectionStatus s) {
		post(new Runnable() {
			public void run() {
				ConnectionStatusListener l = sConnectionListener;
				if (l != null) {
					l.onChanged(s);
				}
			}
		});
	}

	public void addMessageObserver(MessageObserver observer) {
		observers.add(observer);
	}

	public void removeMessageObserver(MessageObserver observer) {
		observers.remove(observer);
	}

	// ----------------------------------------------------------------- connection

	/**
	 * Signs in with a token. An empty token gets onTokenIncorrect(); otherwise onSuccess(userId), where the user id
	 * is the part of the token before the first ':' (the whole token when it has none). Messages that reached the
	 * user while he was away are then handed to the OnReceiveMessageListener.
	 */
	public static RongIMClient connect(final String token, final ConnectCallback callback) {
		final RongIMClient client = sInstance;
		if (TextUtils.isEmpty(token) || token.trim().isEmpty()) {
			client.post(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onTokenIncorrect();
					}
				}
			});
			return client;
		}
		int colon = token.indexOf(':');
		final String userId = colon > 0 ? token.substring(0, colon) : token;
		synchronized (client) {
			client.status = ConnectionStatusListener.ConnectionStatus.CONNECTING;
		}
		client.statusChanged(ConnectionStatusListener.ConnectionStatus.CONNECTING);
		client.post(new Runnable() {
			public void run() {
				List<Message> waiting;
				synchronized (client) {
					if (!userId.equals(client.currentUserId)) {
						client.openConversations.clear();
					}
					client.currentUserId = userId;
					client.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
					waiting = client.pending.remove(userId);
				}
				ConnectionStatusListener l = sConnectionListener;
				if (l != null) {
					l.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
				}
				if (callback != null) {
					callback.onSuccess(userId);
				}
				if (waiting != null) {
					for (int i = 0; i < waiting.size(); i++) {
						client.dispatchReceived(waiting.get(i), waiting.size() - 1 - i);
					}
				}
			}
		});
		return client;
	}

	public synchronized void disconnect() {
		status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
		currentUserId = null;
		openConversations.clear();
		statusChanged(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
	}

	public synchronized ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return status;
	}

	// ----------------------------------------------------------------- conversations

	private Map<String, Conversation> conversationsOf(String userId) {
		Map<String, Conversation> m = conversations.get(userId);
		if (m == null) {
			m = new LinkedHashMap<>();
			conversations.put(userId, m);
		}
		return m;
	}

	private List<Message> messagesOf(String userId, String key) {
		Map<String, List<Message>> m = messages.get(userId);
		if (m == null) {
			m = new HashMap<>();
			messages.put(userId, m);
		}
		List<Message> list = m.get(key);
		if (list == null) {
			list = new ArrayList<>();
			m.put(key, list);
		}
		return list;
	}

	/** The connected user's conversations (copies, in a new mutable list); null when nobody is connected. */
	public synchronized List<Conversation> getConversationList() {
		if (currentUserId == null) {
			return null;
		}
		List<Conversation> list = new ArrayList<>();
		for (Conversation c : conversationsOf(currentUserId).values()) {
			list.add(c.copy());
		}
		return list;
	}

	public synchronized Conversation getConversation(ConversationType type, String targetId) {
		if (currentUserId == null) {
			return null;
		}
		Conversation c = conversationsOf(currentUserId).get(key(type, targetId));
		return c == null ? null : c.copy();
	}

	/** The messages of one conversation of the connected user, oldest first (a copy of the list). */
	public synchronized List<Message> getLatestMessages(ConversationType type, String targetId) {
		if (currentUserId == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(messagesOf(currentUserId, key(type, targetId)));
	}

	public synchronized void rememberTitle(ConversationType type, String targetId, String title) {
		if (currentUserId != null && title != null) {
			titles.put(currentUserId + "|" + key(type, targetId), title);
			Conversation c = conversationsOf(currentUserId).get(key(type, targetId));
			if (c != null && c.getConversationTitle() == null) {
				c.setConversationTitle(title);
			}
		}
	}

	/** Marks a conversation as shown on screen (its incoming messages are read at once) or no longer shown. */
	public synchronized void setConversationOpen(ConversationType type, String targetId, boolean open) {
		if (currentUserId == null) {
			return;
		}
		String k = currentUserId + "|" + key(type, targetId);
		if (open) {
			openConversations.add(k);
			clearMessagesUnreadStatus(type, targetId);
		} else {
			openConversations.remove(k);
		}
	}

	private interface Op<T> {
		T run();
	}

	private <T> void answer(final ResultCallback<T> callback, final Op<T> op) {
		final T result;
		final boolean connected;
		synchronized (this) {
			connected = currentUserId != null;
			result = connected ? op.run() : null;
		}
		post(new Runnable() {
			public void run() {
				if (callback == null) {
					return;
				}
				if (connected) {
					callback.onSuccess(result);
				} else {
					callback.onError(ErrorCode.NOT_CONNECTED);
				}
			}
		});
	}

	/** Removes the conversation from the chat list (its messages stay); onSuccess(true) if it was listed. */
	public void removeConversation(final ConversationType type, final String targetId,
			ResultCallback<Boolean> callback) {
		answer(callback, new Op<Boolean>() {
			public Boolean run() {
				return conversationsOf(currentUserId).remove(key(type, targetId)) != null;
			}
		});
	}

	public synchronized boolean clearMessagesUnreadStatus(ConversationType type, String targetId) {
		if (currentUserId == null) {
			return false;
		}
		Conversation c = conversationsOf(currentUserId).get(key(type, targetId));
		if (c != null) {
			c.setUnreadMessageCount(0);
		}
		return true;
	}

	public void clearMessagesUnreadStatus(final ConversationType type, final String targetId,
			ResultCallback<Boolean> callback) {
		answer(callback, new Op<Boolean>() {
			public Boolean run() {
				return clearMessagesUnreadStatus(type, targetId);
			}
		});
	}

	/** Deletes every message of the conversation; the conversation stays listed without a latest message. */
	public void clearMessages(final ConversationType type, final String targetId, ResultCallback<Boolean> callback) {
		answer(callback, new Op<Boolean>() {
			public Boolean run() {
				messagesOf(currentUserId, key(type, targetId)).clear();
				Conversation c = conversationsOf(currentUserId).get(key(type, targetId));
				if (c != null) {
					c.setLatestMessage(null);
					c.setUnreadMessageCount(0);
				}
				return true;
			}
		});
	}

	/** Pins or unpins a listed conversation; onSuccess(false) when it is not in the list. */
	public void setConversationToTop(final ConversationType type, final String targetId, final boolean isTop,
			ResultCallback<Boolean> callback) {
		answer(callback, new Op<Boolean>() {
			public Boolean run() {
				Conversation c = conversationsOf(currentUserId).get(key(type, targetId));
				if (c == null) {
					return false;
				}
				c.setTop(isTop);
				return true;
			}
		});
	}

	// ----------------------------------------------------------------- messages

	/** Files a message in one user's conversation, creating the conversation when needed. */
	private void file(String userId, String targetId, Message m, boolean incoming) {
		String k = key(m.getConversationType(), targetId);
		MessageTag tag = m.getContent() == null ? null : m.getContent().getClass().getAnnotation(MessageTag.class);
		int flag = tag == null ? MessageTag.ISCOUNTED : tag.flag();
		messagesOf(userId, k).add(m);
		Map<String, Conversation> list = conversationsOf(userId);
		Conversation c = list.get(k);
		if (c == null) {
			c = new Conversation(m.getConversationType(), targetId);
			c.setConversationTitle(titles.get(userId + "|" + k));
			list.put(k, c);
		}
		c.setLatestMessage(m.getContent());
		c.setSenderUserId(m.getSenderUserId());
		c.setSentTime(m.getSentTime());
		c.setReceivedTime(m.getReceivedTime());
		if (incoming && flag == MessageTag.ISCOUNTED && !openConversations.contains(userId + "|" + k)) {
			c.setUnreadMessageCount(c.getUnreadMessageCount() + 1);
		}
	}

	/**
	 * Files a received copy of m with the user (targetId: his conversation's). The connected user gets the copy
	 * back to be handed on now; anyone else gets it when he connects next (null).
	 */
	private Message deliver(String userId, String targetId, Message m) {
		Message received = m.copy();
		received.setTargetId(targetId);
		received.setMessageDirection(Message.MessageDirection.RECEIVE);
		received.setSentStatus(Message.SentStatus.RECEIVED);
		file(userId, targetId, received, true);
		if (userId.equals(currentUserId)) {
			return received;
		}
		List<Message> queue = pending.get(userId);
		if (queue == null) {
			queue = new ArrayList<>();
			pending.put(userId, queue);
		}
		queue.add(received);
		return null;
	}

	/** A text message with its extra from fromUserId in toUserId's SYSTEM conversation with him. */
	private void publishSystemMessage(String fromUserId, String toUserId, String content, String extra) {
		Message m = Message.obtain(fromUserId, ConversationType.SYSTEM, TextMessage.obtain(content));
		((TextMessage) m.getContent()).setExtra(extra);
		Message received;
		synchronized (this) {
			long now = System.currentTimeMillis();
			m.setMessageId(++nextMessageId);
			m.setSenderUserId(fromUserId);
			m.setSentTime(now);
			m.setReceivedTime(now);
			received = deliver(toUserId, fromUserId, m);
		}
		if (received != null) {
			dispatchReceived(received, 0);
		}
	}

	/**
	 * Sends a message from the connected user: it gets an id, sender, times and SENT status and is filed in the
	 * sender's conversation; a private message is also filed with the receiver, a group message with the group's
	 * other members. Without a connected user it is only marked FAILED.
	 */
	public Message sendMessage(Message message) {
		Message received = null;
		synchronized (this) {
			if (currentUserId == null) {
				message.setSentStatus(Message.SentStatus.FAILED);
				return message;
			}
			long now = System.currentTimeMillis();
			message.setMessageId(++nextMessageId);
			message.setSenderUserId(currentUserId);
			message.setMessageDirection(Message.MessageDirection.SEND);
			message.setSentTime(now);
			message.setReceivedTime(now);
			message.setSentStatus(Message.SentStatus.SENT);
			file(currentUserId, message.getTargetId(), message, false);
			if (message.getConversationType() == ConversationType.PRIVATE) {
				if (currentUserId.equals(message.getTargetId())) {
					received = message.copy();
					received.setMessageDirection(Message.MessageDirection.RECEIVE);
					received.setSentStatus(Message.SentStatus.RECEIVED);
				} else {
					deliver(message.getTargetId(), currentUserId, message);
				}
			} else if (message.getConversationType() == ConversationType.GROUP
					&& groupMembers.containsKey(message.getTargetId())) {
				for (String member : groupMembers.get(message.getTargetId())) {
					if (!member.equals(currentUserId)) {
						deliver(member, message.getTargetId(), message);
					}
				}
			}
		}
		notifyObservers(message);
		if (received != null) {
			dispatchReceived(received, 0);
		}
		return message;
	}

	private void notifyObservers(final Message m) {
		post(new Runnable() {
			public void run() {
				for (MessageObserver o : observers) {
					o.onMessage(m);
				}
			}
		});
	}

	private void dispatchReceived(final Message m, final int left) {
		post(new Runnable() {
			public void run() {
				OnReceiveMessageListener l = sReceiveListener;
				if (l != null) {
					l.onReceived(m, left);
				}
				for (MessageObserver o : observers) {
					o.onMessage(m);
				}
			}
		});
	}

	// ----------------------------------------------------------------- real-time location

	private String rtlKey(String userId, ConversationType type, String targetId) {
		return userId + "|" + key(type, targetId);
	}

	public synchronized RealTimeLocationStatus getRealTimeLocationCurrentState(ConversationType type, String targetId) {
		RealTimeLocationStatus s = currentUserId == null ? null
				: realTimeLocation.get(rtlKey(currentUserId, type, targetId));
		return s == null ? RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_IDLE : s;
	}

	/** The connected user starts sharing: he waits (OUTGOING); the other side of a private chat sees INCOMING. */
	public synchronized void startRealTimeLocation(ConversationType type, String targetId) {
		if (currentUserId == null) {
			return;
		}
		realTimeLocation.put(rtlKey(currentUserId, type, targetId),
				RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_OUTGOING);
		if (type == ConversationType.PRIVATE && !currentUserId.equals(targetId)) {
			realTimeLocation.put(rtlKey(targetId, type, currentUserId),
					RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_INCOMING);
		}
	}

	/** The connected user joins a sharing the other side started: both are CONNECTED. */
	public synchronized void joinRealTimeLocation(ConversationType type, String targetId) {
		if (currentUserId == null) {
			return;
		}
		realTimeLocation.put(rtlKey(currentUserId, type, targetId),
				RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_CONNECTED);
		if (type == ConversationType.PRIVATE && realTimeLocation.containsKey(rtlKey(targetId, type, currentUserId))) {
			realTimeLocation.put(rtlKey(targetId, type, currentUserId),
					RealTimeLocationStatus.RC_REAL_TIME_LOCATION_STATUS_CONNECTED);
		}
	}
}
