/*
 * Members shared by sent and received session messages, including the Handler and monitor that a
 * matched response is delivered to.
 */
package com.miritor.cmn.ses;

import android.os.Handler;

public interface ISesData {
    
    public void release();

    public short getType();
    public boolean isRequest();
    public boolean isResponse();
    public String getKey();
    public Handler getHandler();
    public SesData.SesMonitor getMonitor();
    
}
