package cn.solrafen.application.domain;

/**
 * 动态点赞
 */
public class FriendCirclePraise {

    /** 点赞者uid */
    private long uid;
    /** 点赞者昵称 */
    private String nickname;

    public FriendCirclePraise() {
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

}
