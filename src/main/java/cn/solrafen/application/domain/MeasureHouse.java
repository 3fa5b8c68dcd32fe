package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 量房记录
 */
public class MeasureHouse implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 量房id */
    private String progressHouseId;
    /** 小区 */
    private String unit;
    /** 地址 */
    private String address;
    /** 楼栋单元室 */
    private String floor;
    /** 图片JSON */
    private String images;
    /** 图片(逗号分隔,第一张为封面) */
    private String image;
    /** 昵称 */
    private String nickname;
    /** 用户类型 */
    private String userType;
    /** 内容 */
    private String content;
    /** 头像 */
    private String avatar;
    /** 创建时间(秒) */
    private String createTime;

    public MeasureHouse() {
    }

    public String getProgressHouseId() {
        return progressHouseId;
    }

    public void setProgressHouseId(String progressHouseId) {
        this.progressHouseId = progressHouseId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

}
