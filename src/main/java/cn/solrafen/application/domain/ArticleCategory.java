/*
 * Serializable category with id, parent id and name. Being Serializable, a list of these can
 * travel as an Intent extra, as DecorateNewsListActivity reads it under "List_domain".
 */
package cn.solrafen.application.domain;

import java.io.Serializable;

/**
 * 资讯分类 (academy/category); pid为上级分类
 */
public class ArticleCategory implements Serializable {

    /**
     * A fixed id means the serialized form does not depend on a hash computed from the class's
     * shape.
     */
    private static final long serialVersionUID = 1L;

    /** 分类id */
    private int id;
    /** 上级分类id */
    private int pid;
    /** 分类名称 */
    private String name;

    public ArticleCategory() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
