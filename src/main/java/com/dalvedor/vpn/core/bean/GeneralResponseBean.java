/*
 * Plain holder for a status code, which defaults to 0, and a message.
 */
package com.dalvedor.vpn.core.bean;

public class GeneralResponseBean {

    public int statusCode = 0;

    public String message;

}
