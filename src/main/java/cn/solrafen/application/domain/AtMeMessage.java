/*
 * Bean for an @-mention message: the sender's avatar and nickname, a title, and a creation time.
 * Unlike several sibling beans it is not Serializable, so it cannot be passed as a Serializable
 * extra as it is.
 */
package cn.solrafen.application.domain;

/**
 * @我的消息
 */
public class AtMeMessage {

    /** 头像 */
    private String avatar;
    /** 发送者昵称 */
    private String fromUserNickname;
    /** 标题 */
    private String title;
    /** 创建时间(秒) */
    private long createTime;

    public AtMeMessage() {
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFromUserNickname() {
        return fromUserNickname;
    }

    public void setFromUserNickname(String fromUserNickname) {
        this.fromUserNickname = fromUserNickname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateTime() {
        // The value is in seconds; multiply by 1000 for millisecond APIs, so 1 becomes 1000 ms.
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

}
