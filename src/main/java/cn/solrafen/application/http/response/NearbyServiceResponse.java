/*
 * Response carrying a dataList of NearbyService items beside the inherited ReturnCode and
 * ReturnMsg.
 */
package cn.solrafen.application.http.response;

import cn.solrafen.application.domain.NearbyService;

import java.util.List;

/**
 * 周边商铺服务
 */

public class NearbyServiceResponse extends BaseResponse {

    public List<NearbyService> dataList;

}
