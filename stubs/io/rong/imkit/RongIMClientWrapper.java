// Stand-in for RongCloud IM's io.rong.imkit.RongIMClientWrapper (RongIM.getRongIMClient()): the kit's face of the
// client; every call goes to the in-process RongIMClient stand-in.
package io.rong.imkit;

import java.util.List;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;

public class RongIMClientWrapper {
	private final RongIMClient client;

	RongIMClientWrapper(RongIMClient client) {
		this.client = client;
	}

	public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return client.getCurrentConnectionStatus();
	}

	public List<Conversation> getConversationList() {
		return client.getConversationList();
	}

	public Conversation getConversation(ConversationType type, String targetId) {
		return client.getConversation(type, targetId);
	}

	public void removeConversation(ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
		client.removeConversation(type, targetId, callback);
	}

	public void clearMessagesUnreadStatus(ConversationType type, String targetId,
			RongIMClient.ResultCallback<Boolean> callback) {
		client.clearMessagesUnreadStatus(type, targetId, callback);
	}

	public void clearMessages(ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
		client.clearMessages(type, targetId, callback);
	}

	public void setConversationToTop(ConversationType type, String targetId, boolean isTop,
			RongIMClient.ResultCallback<Boolean> callback) {
		client.setConversationToTop(type, targetId, isTop, callback);
	}

	public void disconnect() {
		client.disconnect();
	}

	public RealTimeLocationConstant.RealTimeLocationStatus getRealTimeLocationCurrentState(ConversationType type,
			String targetId) {
		return client.getRealTimeLocationCurrentState(type, targetId);
	}

	/** Starts sharing and tells the conversation with a RealTimeLocationStartMessage. */
	public void startRealTimeLocation(ConversationType type, String targetId) {
		client.startRealTimeLocation(type, targetId);
		RongIM.getInstance().sendMessage(type, targetId, RealTimeLocationStartMessage.obtain("位置共享"));
	}

	public void joinRealTimeLocation(ConversationType type, String targetId) {
		client.joinRealTimeLocation(type, targetId);
	}
}
