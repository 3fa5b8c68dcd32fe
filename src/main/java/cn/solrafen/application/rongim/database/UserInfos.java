/*
 * Plain data holder for one cached USER_INFOS row: a nullable local key plus four string columns
 * that UserInfosDao reads and writes.
 */
package cn.solrafen.application.rongim.database;

/**
 * 融云用户信息缓存实体 (greenDAO 实体, 表 USER_INFOS).
 * userid 为融云用户 id (即 App 的 uid), status: "0" 普通用户, "1" 好友.
 */
public class UserInfos {

    /** 本地主键 */
    private Long id;
    /** 融云用户 id */
    private String userid;
    /** 用户名(昵称) */
    private String username;
    /** 头像地址 */
    private String portrait;
    /** 状态 */
    private String status;

    public UserInfos() {
    }

    public UserInfos(Long id) {
        this.id = id;
    }

    /**
     * The argument order after id matches the column order USERID, USERNAME, PORTRAIT, STATUS that
     * UserInfosDao.readEntity passes in.
     */
    public UserInfos(Long id, String userid, String username, String portrait, String status) {
        this.id = id;
        this.userid = userid;
        this.username = username;
        this.portrait = portrait;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    /**
     * A null id lets SQLite assign the row id on insert, and UserInfosDao then writes that id back
     * through this setter.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
