package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 图库项/分类
 */
public class PictureInner implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 图集id */
    private int group_id;
    /** 分类id */
    private int typeid;
    /** 分类名称 */
    private String typename;
    /** 标题 */
    private String title;
    /** 封面 */
    private String cover_img;
    /** 分享地址 */
    private String share_url;
    /** 图片JSON */
    private String picture_data;
    /** 昵称 */
    private String nickname;
    /** 头像 */
    private String avatar;
    /** 创建时间 */
    private String created_at;
    /** 标签JSON */
    private String tag_name;

    public PictureInner() {
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getTypeid() {
        return typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover_img() {
        return cover_img;
    }

    public void setCover_img(String cover_img) {
        this.cover_img = cover_img;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getPicture_data() {
        return picture_data;
    }

    public void setPicture_data(String picture_data) {
        this.picture_data = picture_data;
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

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getTag_name() {
        return tag_name;
    }

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

}
