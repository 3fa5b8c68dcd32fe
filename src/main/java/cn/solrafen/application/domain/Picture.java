/*
 * Serializable holder for one named picture group: two raw strings, typelist and list, beside two
 * lists of PictureInner. No code here parses the strings into the lists, so whoever fills them
 * must keep them consistent. Setters store the given list reference, and getters return that same
 * reference.
 */
package cn.solrafen.application.domain;

import java.io.Serializable;
import java.util.List;

public class Picture implements Serializable {
    // 序列化id
    private static final long serialVersionUID = -7364971700339129999L;
    private String name;
    private String typelist;
    private String list;
    /** typelist的集合*/
    private List<PictureInner> typeLists;
    /** 每个图片详细信息*/
    private List<PictureInner> picLists;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getTypelist() {
        return typelist;
    }
    public void setTypelist(String typelist) {
        this.typelist = typelist;
    }
    public String getList() {
        return list;
    }
    public void setList(String list) {
        this.list = list;
    }
    public List<PictureInner> getTypeLists() {
        return typeLists;
    }
    public void setTypeLists(List<PictureInner> typeLists) {
        this.typeLists = typeLists;
    }
    public List<PictureInner> getPicLists() {
        return picLists;
    }
    public void setPicLists(List<PictureInner> picLists) {
        this.picLists = picLists;
    }
}
