package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 自媒体文章
 */
public class ZimeitiNews implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文章id */
    private int id;
    /** 标题 */
    private String title;
    /** 图片 */
    private String image;
    /** 创建时间(秒) */
    private long createTime;

    public ZimeitiNews() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

}
