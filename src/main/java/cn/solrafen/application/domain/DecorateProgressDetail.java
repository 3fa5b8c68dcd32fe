/*
 * Serializable node of a progress tree. child holds the raw JSON text of the sub-nodes, and list
 * holds them as parsed DecorateProgressDetail objects, each of which can have its own child and
 * list. The two are stored independently, so setting one does not update the other. Serializing a
 * node also serializes its whole list, so the list's runtime class must be Serializable.
 */
package cn.solrafen.application.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 装修进度节点; child 为子节点的JSON数组文本, list 由客户端解析child填入
 */
public class DecorateProgressDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 节点编码 */
    private String code;
    /** 节点标题 */
    private String ftitle;
    /** 子节点JSON */
    private String child;
    /** 子节点 */
    private List<DecorateProgressDetail> list;
    /** 记录条数 */
    private int detailCount;

    public DecorateProgressDetail() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFtitle() {
        return ftitle;
    }

    public void setFtitle(String ftitle) {
        this.ftitle = ftitle;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public List<DecorateProgressDetail> getList() {
        return list;
    }

    public void setList(List<DecorateProgressDetail> list) {
        // This only replaces the reference; child is left as it was.
        this.list = list;
    }

    public int getDetailCount() {
        return detailCount;
    }

    public void setDetailCount(int detailCount) {
        this.detailCount = detailCount;
    }

}
