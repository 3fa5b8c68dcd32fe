package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 房屋信息
 */
public class House implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 房屋id */
    private long id;
    /** 业主uid */
    private long uid;
    /** 昵称 */
    private String nickname;
    /** 头像 */
    private String avatar;
    /** 授权时间(秒) */
    private long powerTime;
    /** 所在区域 */
    private String area;
    /** 小区名称 */
    private String unit;
    /** 户型 */
    private String type;
    /** 面积 */
    private String square;
    /** 预算 */
    private String budget;
    /** 人数(索引) */
    private String members;
    /** 风格(索引) */
    private String style;
    /** 细分风格(索引,逗号分隔) */
    private String styleSmall;
    /** 户型图(;分隔) */
    private String imgBig;

    public House() {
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

    public long getPowerTime() {
        return powerTime;
    }

    public void setPowerTime(long powerTime) {
        this.powerTime = powerTime;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSquare() {
        return square;
    }

    public void setSquare(String square) {
        this.square = square;
    }

    public String getBudget() {
        return budget;
    }

    public void setBudget(String budget) {
        this.budget = budget;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyleSmall() {
        return styleSmall;
    }

    public void setStyleSmall(String styleSmall) {
        this.styleSmall = styleSmall;
    }

    public String getImgBig() {
        return imgBig;
    }

    public void setImgBig(String imgBig) {
        this.imgBig = imgBig;
    }

}
