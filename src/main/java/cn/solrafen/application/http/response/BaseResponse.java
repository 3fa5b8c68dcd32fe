/*
 * Status code and message pair shared by responses that report ReturnCode and ReturnMsg.
 */
package cn.solrafen.application.http.response;

/**
 * 上传的基础信息类
 */

public class BaseResponse {

    public int ReturnCode;  //0表示失败，1表示成功

    public String ReturnMsg;

}
