package com.dalvedor.vpn.core.api

import com.dalvedor.vpn.core.bean.BaseRespBean
import com.dalvedor.vpn.core.bean.SplitRules
import com.dalvedor.vpn.core.bean.VPNClientConfig
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each call returns an Observable that sends its request only when subscribed. A null version
 * drops that query parameter, and disconnect sends sessionId in the query string even though it
 * uses POST.
 */
interface VPNServiceApi {
    /**
     * 获取IP地址
     * 涉及参数：
     * 无
     *
     * 返回参数：
     * BaseRespBean 对象，包含 VPNClientConfig 对象
     *
     */
    @GET("/api/dalvedor/get_vpn_client_config")
    fun getIPAddress(): Observable<BaseRespBean<VPNClientConfig>>

    /**
     * 获取直连网段规则
     * 涉及参数：
     * version：规则版本号
     *
     * @param version 规则版本号
     * @return BaseRespBean 对象，包含 SplitRules 对象
     */
    @GET("/api/dalvedor/vpn/split_rules")
    fun getSplitRules(@Query("version") version: String?): Observable<BaseRespBean<SplitRules>>

    /**
     * 关闭会话
     *
     * @param sessionId 会话 ID
     * @return BaseRespBean 对象
     */
    @POST("/api/dalvedor/vpn/disconnect")
    fun disconnect(@Query("sessionId") sessionId: String): Observable<BaseRespBean<String>>
}
