package cn.solrafen.application.domain;

/**
 * 作品
 */
public class Works {

    /** 作品id */
    private int workId;
    /** 标题 */
    private String title;
    /** 内容 */
    private String content;
    /** 图片(逗号分隔) */
    private String image;
    /** 创建时间(秒) */
    private long createTime;
    /** 昵称 */
    private String nickname;
    /** 用户类型 */
    private int type;
    /** 头像 */
    private String avatar;

    public Works() {
    }

    public int getWorkId() {
        return workId;
    }

    public void setWorkId(int workId) {
        this.workId = workId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
