package cn.solrafen.application.domain;

/**
 * 版本信息
 */
public class Version {

    /** 版本号 */
    private String num;
    /** 版本名称 */
    private String name;
    /** 更新说明 */
    private String comment;
    /** 下载地址 */
    private String appurl;

    public Version() {
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAppurl() {
        return appurl;
    }

    public void setAppurl(String appurl) {
        this.appurl = appurl;
    }

}
