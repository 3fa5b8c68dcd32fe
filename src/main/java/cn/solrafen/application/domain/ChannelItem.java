/*
 * Tab descriptor whose fields are set only in the constructor. Only id and name have getters;
 * orderId and selected are not read in this class.
 */
package cn.solrafen.application.domain;

/**
 * 栏目项 (tab)
 */
public class ChannelItem {

    /** 栏目id */
    private int id;
    /** 栏目名称 */
    private String name;
    /** 排序 */
    private int orderId;
    /** 是否选中 0/1 */
    private int selected;

    public ChannelItem(int id, String name, int orderId, int selected) {
        this.id = id;
        this.name = name;
        this.orderId = orderId;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
