// Stand-in for RongCloud IM's io.rong.notification.PushNotificationMessage: a push notice (its conversation)
// handed to RongIMClient.OnReceivePushMessageListener.
package io.rong.notification;

import io.rong.imlib.model.Conversation;

public class PushNotificationMessage {
	private final Conversation.ConversationType conversationType;
	private final String targetId;

	public PushNotificationMessage(Conversation.ConversationType conversationType, String targetId) {
		this.conversationType = conversationType;
		this.targetId = targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}
}
