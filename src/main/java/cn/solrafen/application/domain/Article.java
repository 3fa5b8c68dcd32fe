/*
 * Plain bean for an article: id, title, an HTML-capable summary, HTML body, thumbnail and share
 * link. Each field is reached only through a get/set pair named after it, including the underscore
 * name share_url.
 */
package cn.solrafen.application.domain;

/**
 * 资讯文章 (academy/list, academy/show)
 */
public class Article {

    /** 文章id */
    private int id;
    /** 标题 */
    private String title;
    /** 摘要(可含HTML) */
    private String description;
    /** 正文HTML */
    private String content;
    /** 缩略图地址 */
    private String thumb;
    /** 分享地址 */
    private String share_url;

    /**
     * A no-argument constructor lets the object be created reflectively and then filled through
     * its setters.
     */
    public Article() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

}
