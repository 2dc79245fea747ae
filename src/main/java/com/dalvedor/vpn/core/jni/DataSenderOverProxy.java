/*
 * Lazily created singleton; its send method logs each call at debug level and reports len as the
 * byte count, without reading or changing data.
 */
package com.dalvedor.vpn.core.jni;

import com.dalvedor.base.util.XLog;

public class DataSenderOverProxy {

    public static final String TAG = "DataSenderOverProxy";

    private static DataSenderOverProxy sInstance;

    private DataSenderOverProxy(){

    }

    public static DataSenderOverProxy getInstance(){
        if(sInstance == null){
            synchronized (DataSenderOverProxy.class){
                if(sInstance == null){
                    sInstance = new DataSenderOverProxy();
                }
            }
        }
        return sInstance;
    }

    /**
     * Example: send(buf, 512) returns 512 whatever buf holds.
     */
    public int send(byte[] data, int len){
        XLog.d(TAG, "SEND DATA WAS CALLED.");
        return len;
    }
}
