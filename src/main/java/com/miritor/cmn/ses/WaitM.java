/*
 * Maps keys to pending session data so a reply or cancel can pull its entry; release() releases
 * every pending entry and drops the map.
 */
package com.miritor.cmn.ses;

import java.util.HashMap;

public class WaitM {
    HashMap<String, ISesData> waitM = null;

    public WaitM() {
        waitM = new HashMap<String, ISesData>();
    }

    public void put(ISesData data) {
        if(data != null)
            waitM.put(data.getKey(), data);
    }

    public ISesData pull(String key) {
        // Returns null when the key has no entry.
        return waitM.remove(key);
    }

    public void release() {
        for(ISesData data : waitM.values()) {
            data.release();
        }
        waitM.clear();
        waitM = null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        for(String key : waitM.keySet()) {
            sb.append(key).append(", ");
        }
        sb.append("}");

        return sb.toString();
    }
}
