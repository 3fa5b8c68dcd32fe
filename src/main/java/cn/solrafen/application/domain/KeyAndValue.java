package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 通用选项: id/name/isSelect 供选择列表使用; type/image 为图片列表项
 */
public class KeyAndValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 图片类型 */
    private int type;
    /** 图片地址 */
    private String image;
    public int id;
    public String name;
    public boolean isSelect;

    public KeyAndValue() {
    }

    public KeyAndValue(String name) {
        this.name = name;
    }

    public KeyAndValue(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public KeyAndValue(int id, String name, boolean isSelect) {
        this.id = id;
        this.name = name;
        this.isSelect = isSelect;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

}
