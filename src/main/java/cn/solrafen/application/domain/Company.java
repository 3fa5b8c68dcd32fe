/*
 * Bean for a company: a numeric uid held as a long, a display name kept in nickname, and an
 * avatar.
 */
package cn.solrafen.application.domain;

/**
 * 公司
 */
public class Company {

    /** 公司uid */
    private long uid;
    /** 名称 */
    private String nickname;
    /** 头像 */
    private String avatar;

    public Company() {
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
