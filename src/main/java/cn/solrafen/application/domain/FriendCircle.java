/*
 * Bean for one circle post: author, content, share link, small and large image lists, publish
 * time, comments and likes. Comments and likes each come twice: as raw JSON text (commentList,
 * praiseList) and as parsed lists (listComment, listPraise). The setters store the value they are
 * given and never parse. Image fields are ';'-separated strings. user_type keeps an underscore
 * name while the other fields are camel case.
 */
package cn.solrafen.application.domain;

import java.util.List;

/**
 * 装修圈动态; commentList/praiseList 为JSON数组文本, listComment/listPraise 为解析结果
 */
public class FriendCircle {

    /** 动态id */
    private long id;
    /** 发布者uid */
    private long uid;
    /** 用户类型 */
    private int user_type;
    /** 昵称 */
    private String nickname;
    /** 头像 */
    private String avatar;
    /** 内容 */
    private String content;
    /** 分享地址 */
    private String shareUrl;
    /** 小图(;分隔) */
    private String imgSmall;
    /** 大图(;分隔) */
    private String imgBig;
    /** 发布时间(秒) */
    private long effectTime;
    /** 评论JSON */
    private String commentList;
    /** 点赞JSON */
    private String praiseList;
    /** 评论 */
    private List<FriendCircleComment> listComment;
    /** 点赞 */
    private List<FriendCirclePraise> listPraise;

    public FriendCircle() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getImgSmall() {
        return imgSmall;
    }

    public void setImgSmall(String imgSmall) {
        // Splitting on ";" turns "a.jpg;b.jpg" into two entries, but "" splits into one empty
        // entry.
        this.imgSmall = imgSmall;
    }

    public String getImgBig() {
        return imgBig;
    }

    public void setImgBig(String imgBig) {
        this.imgBig = imgBig;
    }

    public long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(long effectTime) {
        // The value is in seconds; multiply by 1000 for millisecond APIs.
        this.effectTime = effectTime;
    }

    public String getCommentList() {
        return commentList;
    }

    public void setCommentList(String commentList) {
        // Setting the raw comment JSON leaves listComment unchanged.
        this.commentList = commentList;
    }

    public String getPraiseList() {
        return praiseList;
    }

    public void setPraiseList(String praiseList) {
        this.praiseList = praiseList;
    }

    public List<FriendCircleComment> getListComment() {
        return listComment;
    }

    public void setListComment(List<FriendCircleComment> listComment) {
        this.listComment = listComment;
    }

    public List<FriendCirclePraise> getListPraise() {
        return listPraise;
    }

    public void setListPraise(List<FriendCirclePraise> listPraise) {
        this.listPraise = listPraise;
    }

}
