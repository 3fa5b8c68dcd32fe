package cn.solrafen.application.domain;

/**
 * 订阅号
 */
public class PublicNumber {

    /** uid */
    private long uid;
    /** 昵称 */
    private String nickname;
    /** 最新标题 */
    private String title;
    /** 头像 */
    private String avatar;
    /** 拼音首字母 */
    private String sortLetters;

    public PublicNumber() {
    }

    public PublicNumber(String nickname, String sortLetters) {
        this.nickname = nickname;
        this.sortLetters = sortLetters;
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

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

}
