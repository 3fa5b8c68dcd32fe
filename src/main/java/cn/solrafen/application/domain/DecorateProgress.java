/*
 * Serializable summary of one owner's renovation progress: a progress id given as text, the
 * owner's uid, nickname, image, and the authorization time. Being Serializable, it can be passed
 * between screens as an Intent extra.
 */
package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 装修进度
 */
public class DecorateProgress implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 进度id */
    private String progressId;
    /** 业主uid */
    private long owerUid;
    /** 昵称 */
    private String nickname;
    /** 图片 */
    private String image;
    /** 授权时间(秒) */
    private long powerTime;

    public DecorateProgress() {
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public long getOwerUid() {
        return owerUid;
    }

    public void setOwerUid(long owerUid) {
        this.owerUid = owerUid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getPowerTime() {
        // The value is in seconds; multiply by 1000 for millisecond APIs.
        return powerTime;
    }

    public void setPowerTime(long powerTime) {
        this.powerTime = powerTime;
    }

}
