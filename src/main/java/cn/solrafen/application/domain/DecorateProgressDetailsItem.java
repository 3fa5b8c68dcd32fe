/*
 * Bean for one progress record: poster, avatar, optional start and end times, size, price, note
 * and text. images holds the raw JSON text of the pictures, and imagesList holds them parsed into
 * KeyAndValue objects. The two are set separately, and no method here converts one into the other.
 * All times are in seconds. Size and price are kept as text, so no arithmetic is done on them
 * here.
 */
package cn.solrafen.application.domain;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;

/**
 * 装修进度记录; images 为KeyAndValue的JSON数组文本, imagesList 为解析结果
 */
public class DecorateProgressDetailsItem {

    /** 记录id */
    private long detailId;
    /** 发布者uid */
    private long uid;
    /** 昵称 */
    private String nickname;
    /** 用户类型 */
    private int userType;
    /** 头像 */
    private String avatar;
    /** 图片JSON */
    private String images;
    /** 图片 */
    private List<KeyAndValue> imagesList;
    /** 创建时间(秒) */
    private long create_time;
    /** 开始时间(秒) */
    private long startTime;
    /** 结束时间(秒) */
    private long endTime;
    /** 规格 */
    private String size;
    /** 价格 */
    private String price;
    /** 备注 */
    private String comment;
    /** 内容 */
    private String content;

    public DecorateProgressDetailsItem() {
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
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

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        // Setting the raw JSON text does not refresh imagesList.
        this.images = images;
    }

    public List<KeyAndValue> getImagesList() {
        return imagesList;
    }

    public void setImagesList(List<KeyAndValue> imagesList) {
        this.imagesList = imagesList;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        // The underscore name makes the bean property create_time, the same as the getter and
        // setter.
        this.create_time = create_time;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Same list as setImagesList. */
    @JSONField(serialize = false, deserialize = false)
    public void setImageList(List<KeyAndValue> imagesList) {
        // fastjson skips this setter in both directions, so imagesList is mapped only through
        // getImagesList and setImagesList. Calling it replaces the list that getImagesList
        // returns.
        this.imagesList = imagesList;
    }

}
