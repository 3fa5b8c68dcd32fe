/*
 * Status pair of errorCode and msg, shared by responses such as ArticleCategoryResponse.
 */
package cn.solrafen.application.http.response;

/**
 * 上传的基础信息类
 */

public class BaseResponseWH {

    public int errorCode;

    public String msg;

}
