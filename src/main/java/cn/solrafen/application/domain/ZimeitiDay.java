package cn.solrafen.application.domain;

import java.util.List;

/**
 * 自媒体某天的文章; list 为文章JSON数组文本, zimeitiNews 为解析结果
 */
public class ZimeitiDay {

    /** 日期 */
    private String date;
    /** 文章JSON */
    private String list;
    /** 文章 */
    private List<ZimeitiNews> zimeitiNews;

    public ZimeitiDay() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public List<ZimeitiNews> getZimeitiNews() {
        return zimeitiNews;
    }

    public void setZimeitiNews(List<ZimeitiNews> zimeitiNews) {
        this.zimeitiNews = zimeitiNews;
    }

}
