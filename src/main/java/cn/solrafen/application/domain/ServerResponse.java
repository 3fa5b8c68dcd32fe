package cn.solrafen.application.domain;

/**
 * 服务器返回
 */
public class ServerResponse {

    /** 返回码 */
    private String returnCode;
    /** 版本信息 */
    private Version version;

    public ServerResponse() {
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

}
