/*
 * Group bean with id, name and avatar. @NoAutoIncrement tells the xUtils database layer to use id
 * as a primary key it does not generate, so the server id is stored as the key.
 */
package cn.solrafen.application.domain;

import com.lidroid.xutils.db.annotation.NoAutoIncrement;

/**
 * 群组 (服务器id即本地主键)
 */
public class ChatGroup {

    /** 群组id: 服务器id, 同时是本地表的主键(不自增) */
    @NoAutoIncrement
    private long id;
    /** 群名称 */
    private String name;
    /** 群头像 */
    private String avatar;

    public ChatGroup() {
    }

    public long getId() {
        return id;
    }

    /**
     * This must be set before saving, because the table does not assign an id itself.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
