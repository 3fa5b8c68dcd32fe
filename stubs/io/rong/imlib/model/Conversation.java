// Stand-in for RongCloud IM's io.rong.imlib.model.Conversation: one chat (type + target id) as the chat list
// sees it: latest message, its sender and times, unread count, pinned flag and title.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		PRIVATE(1, "private"), GROUP(2, "group"), SYSTEM(3, "system");

		private final int value;
		private final String name;

		ConversationType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public int getValue() {
			return value;
		}

		/** Lower-case name, as it appears in the conversation URI path. */
		public String getName() {
			return name;
		}

		/** The type whose getValue() is the given code, or null. */
		public static ConversationType setValue(int code) {
			for (ConversationType t : values()) {
				if (t.value == code) {
					return t;
				}
			}
			return null;
		}
	}

	private ConversationType conversationType;
	private String targetId;
	private String conversationTitle;
	private int unreadMessageCount;
	private boolean isTop;
	private long receivedTime;
	private long sentTime;
	private String senderUserId;
	private MessageContent latestMessage;

	public Conversation(ConversationType conversationType, String targetId) {
		this.conversationType = conversationType;
		this.targetId = targetId;
	}

	/** A detached copy (the client hands out copies, so callers' edits do not change its records). */
	public Conversation copy() {
		Conversation c = new Conversation(conversationType, targetId);
		c.conversationTitle = conversationTitle;
		c.unreadMessageCount = unreadMessageCount;
		c.isTop = isTop;
		c.receivedTime = receivedTime;
		c.sentTime = sentTime;
		c.senderUserId = senderUserId;
		c.latestMessage = latestMessage;
		return c;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getConversationTitle() {
		return conversationTitle;
	}

	public void setConversationTitle(String conversationTitle) {
		this.conversationTitle = conversationTitle;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setTop(boolean isTop) {
		this.isTop = isTop;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public MessageContent getLatestMessage() {
		return latestMessage;
	}

	public void setLatestMessage(MessageContent latestMessage) {
		this.latestMessage = latestMessage;
	}
}
