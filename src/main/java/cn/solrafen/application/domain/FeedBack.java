/*
 * Serializable bean for one feedback entry: a feedback id as an int, the user's uid as a long, the
 * text, and a creation time in seconds.
 */
package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 意见反馈
 */
public class FeedBack implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 反馈id */
    private int id;
    /** 用户uid */
    private long uid;
    /** 内容 */
    private String content;
    /** 创建时间(秒) */
    private long createTime;

    public FeedBack() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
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
        // The value is in seconds; multiply by 1000 for millisecond APIs.
        this.createTime = createTime;
    }

}
