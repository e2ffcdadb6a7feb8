/*
 * Integer what codes for handler messages across the app; the values must stay distinct so a
 * handler can switch on them, and START and FINISH sit far above the grouped codes.
 */
package com.miritor.cmn;

/*
 * handlersMessage에서 사용되는 what값을 정의해놓은 interface다.
 */
public interface Whats {
    static final int START = 888888888;
    static final int FINISH = 999999999;
    
    static final int DB_CLEAR = 301;
    static final int CONNECTOR_STATUS = 401;
    static final int NETWORK_CHANGED = 501;
    static final int MSG_RECVED = 601;
    static final int INFO1 = 701;
    static final int INFO2 = 702;
    static final int SYNC_FRIENDS = 801;
    static final int CALL_HEALTHY = 901;
    static final int CLOSE_IN_CALL = 1001;
    static final int CALL_BUSY = 1002;
    static final int LOAD_FRIENDS_LIST = 1101;
    
}
