/*
 * Public String fields for one news item, counts and times included, so callers must parse numbers
 * themselves.
 */
package cn.solrafen.application.domain;

/**
 * 头条类
 */
public class NearbyService {
    public String avatar;
    public String uid;
    public String news_id;
    public String type;
    public String create_time;
    public String read_num;//浏览量
    public String praise_num;
    public String url;
    public String title;
    public String image;
    public String nickname;
}
