/*
 * Serializable bean for a pushed system message. It holds a local id, the sender's id, a message
 * type given as free text, the sender's nickname, a title, an avatar and a user type. Being
 * Serializable, it can be handed to another screen as an Intent extra. The class does not check
 * the type or user-type values; any string or int is accepted.
 */
package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 系统推送消息 (addFriend, DingYueHao)
 */
public class ChatSystemMessage implements Serializable {

    /**
     * A fixed id keeps the serialized form independent of a hash computed from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /** 本地主键 */
    private int id;
    /** 发送者id */
    private String targetId;
    /** 消息类型 */
    private String msgType;
    /** 昵称 */
    private String nickname;
    /** 标题 */
    private String title;
    /** 头像 */
    private String avatar;
    /** 用户类型 */
    private int userType;

    public ChatSystemMessage() {
    }

    public int getId() {
        // This local id is separate from targetId, which identifies the sender.
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

}
