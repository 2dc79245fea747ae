package com.dalvedor.vpn.core.bean;

/**
 * 服务端通用响应：statusCode、message 之外带业务数据 data。
 *
 * <p>data 由 Gson 按字段名填充；服务端未返回时为 null。
 *
 * @param <T> 业务数据类型
 */
public class BaseRespBean<T> extends GeneralResponseBean {

    private T data;

    public T getData() {
        return data;
    }
}
