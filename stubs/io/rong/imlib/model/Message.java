// Stand-in for RongCloud IM's io.rong.imlib.model.Message: one message of a conversation (ids, sender, times,
// send status and its MessageContent). Parcelable; the content travels as object name + encoded bytes.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.RongIMClient;

public class Message implements Parcelable {

	/**
	 * Only three send states exist in this stub, while RongCloud's SentStatus also has others such
	 * as SENDING and READ, so code run against this stub never sees a message that is still being
	 * sent or has been read.
	 */
	public enum SentStatus {
		FAILED, SENT, RECEIVED
	}

	public enum MessageDirection {
		SEND, RECEIVE
	}

	private int messageId;
	private Conversation.ConversationType conversationType;
	private String targetId;
	private String senderUserId;
	private MessageDirection messageDirection;
	private SentStatus sentStatus;
	private long sentTime;
	private long receivedTime;
	private MessageContent content;

	public Message() {
	}

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message m = new Message();
		m.targetId = targetId;
		m.conversationType = type;
		m.content = content;
		return m;
	}

	/** A copy for another user's side of the conversation (same content, own target/direction). */
	public Message copy() {
		Message m = new Message();
		m.messageId = messageId;
		m.conversationType = conversationType;
		m.targetId = targetId;
		m.senderUserId = senderUserId;
		m.messageDirection = messageDirection;
		m.sentStatus = sentStatus;
		m.sentTime = sentTime;
		m.receivedTime = receivedTime;
		m.content = content;
		return m;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public MessageDirection getMessageDirection() {
		return messageDirection;
	}

	public void setMessageDirection(MessageDirection messageDirection) {
		this.messageDirection = messageDirection;
	}

	public SentStatus getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(SentStatus sentStatus) {
		this.sentStatus = sentStatus;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public MessageContent getContent() {
		return content;
	}

	public void setContent(MessageContent content) {
		this.content = content;
	}

	public String getObjectName() {
		return content == null ? null : content.getObjectName();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(messageId);
		dest.writeString(conversationType == null ? null : conversationType.name());
		dest.writeString(targetId);
		dest.writeString(senderUserId);
		dest.writeString(messageDirection == null ? null : messageDirection.name());
		dest.writeString(sentStatus == null ? null : sentStatus.name());
		dest.writeLong(sentTime);
		dest.writeLong(receivedTime);
		dest.writeString(getObjectName());
		dest.writeByteArray(content == null ? null : content.encode());
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel source) {
			Message m = new Message();
			m.messageId = source.readInt();
			String type = source.readString();
			m.conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
			m.targetId = source.readString();
			m.senderUserId = source.readString();
			String dir = source.readString();
			m.messageDirection = dir == null ? null : MessageDirection.valueOf(dir);
			String status = source.readString();
			m.sentStatus = status == null ? null : SentStatus.valueOf(status);
			m.sentTime = source.readLong();
			m.receivedTime = source.readLong();
			String objectName = source.readString();
			byte[] data = source.createByteArray();
			Class<? extends MessageContent> type2 = RongIMClient.getMessageType(objectName);
			if (type2 != null && data != null) {
				m.content = MessageContent.decode(type2, data);
			}
			return m;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
