/*
 * Plain holder for one comment: who sent it, who it targets, when, and the text, with setters and
 * getters that make no checks.
 */
package cn.solrafen.application.domain;

public class FriendCircleComment {
    /**评论id*/
    private long commentId;
    /**评论时间*/
    private long createTime;
    /**评论者id*/
    private long uidSend;
    /**被评论者id*/
    private long uidTarget;
    /**评论内容*/
    private String content;
    /**
     * Display names paired with uidSend and uidTarget; nothing here keeps them in step with the
     * ids, so the code that fills one must fill the other.
     */
    private String nicknameSend;
    private String nicknameTarget;
    public long getCommentId() {
        return commentId;
    }
    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public long getCreateTime() {
        return createTime;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public long getUidSend() {
        return uidSend;
    }
    public void setUidSend(long uidSend) {
        this.uidSend = uidSend;
    }
    public long getUidTarget() {
        return uidTarget;
    }
    public void setUidTarget(long uidTarget) {
        this.uidTarget = uidTarget;
    }
    public String getNicknameSend() {
        return nicknameSend;
    }
    public void setNicknameSend(String nicknameSend) {
        this.nicknameSend = nicknameSend;
    }
    public String getNicknameTarget() {
        return nicknameTarget;
    }
    public void setNicknameTarget(String nicknameTarget) {
        this.nicknameTarget = nicknameTarget;
    }

    /**
     * Shows only content, e.g. Comment [content=hi]; a null content prints as null, and ids, times
     * and names are left out.
     */
    @Override
    public String toString() {
        return "Comment [content=" + content + "]";
    }
}
