/*
 * Represents one session message: a header holding type and flag, plus a JSON body. On the wire it
 * is an 8-byte header (type short, flag short, body length int) followed by the UTF-8 body. The
 * type packs a code with a request/response digit, and "type-flag" keys pair a request with its
 * response. A request may carry a Handler and/or a SesMonitor. startTimer arms a timeout that
 * removes the request from SesManager and delivers a synthetic response with RT set to
 * Errors.SES_TIMEOUT to both. release cancels that timer and wakes monitor waiters.
 */
package com.miritor.cmn.ses;

import android.os.Handler;
import android.os.Message;

import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrUtil;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SesData implements ISendData, IRecvData, ISesData, Serializable {

    private static final long serialVersionUID = -4069252882676295509L;
    /**
     * TOT_LEN is 2+2+4, the bytes toByteBuffer writes; code and gbn are never written because they
     * are derived from type.
     */
    static class Header {
        public static final int TOT_LEN = 8;

        short type;
        short code;
        short gbn;

        // key in response
        short flag;

        int bodyLen;

        Header(short type) {
            this.setType(type);
        }

        /**
         * Splits off the last decimal digit: type 123 gives code 12 and gbn 3.
         */
        void setType(short type) {
            this.type = type;
            this.code = (short) (type / 10);
            this.gbn = (short) (type - this.code * 10);
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("type=").append(this.type);
            buf.append(", flag=").append(this.flag);
            buf.append(", bodylen=").append(this.bodyLen);

            return buf.toString();
        }
    }

    public static class SesMonitor {
        public SesData response;
    }

    private Header header;
    private JSONObject body;
    private Handler handler;
    private SesMonitor monitor;

    private Timer timer;

    /**
     * Zero means no timeout, and startTimer then arms nothing.
     */
    private long timeoutMsec = 0;

    public SesData(short type) {
        this.header = new Header(type);
    }
    public SesData(int type) {
        this((short) type);
    }

    @Override
    public short getType() {
        return this.header.type;
    }

    public short getFlag() {
        return this.header.flag;
    }

    public void setFlag(short flag) {
        this.header.flag = flag;
    }

    public void setFlag(int flag) {
        this.setFlag((short) flag);
    }

    public int getBodyLen() {
        return this.header.bodyLen;
    }

    public void setBodyLen(int bodyLen) {
        this.header.bodyLen = bodyLen;
    }

    public String getBodyText() {
        return this.body != null ? this.body.toString() : null;
    }

    /**
     * When parsing fails the exception is logged and the previous body is kept.
     */
    public void setBodyText(String bodyText) {
        try {
            this.body = new JSONObject(bodyText);
        } catch (Exception e) {
            FdrUtil.log(e);
        }
    }

    public Object getBodyVal(String key) {
        return this.body != null ? this.body.opt(key) : null;
    }

    /**
     * Returns false when JSONObject.put throws, for example for a NaN double.
     */
    public boolean putBodyVal(String key, Object value) {
        if(this.body == null) {
            this.body = new JSONObject();
        }

        boolean ret = false;
        try {
            this.body.put(key, value);
            ret = true;
        } catch (Exception e) {
            FdrUtil.log(e);
        }

        return ret;
    }

    public void putBodyArray(String key, List<?> valList) {
        if(this.body == null) {
            this.body = new JSONObject();
        }

        try {
            JSONArray json = new JSONArray(valList);
            this.body.put(key, json);
        } catch (Exception e) {
            FdrUtil.log(e);
        }
    }

    public void putBodyArray(String key, String[] values) {
        this.putBodyArray(key, Arrays.asList(values));
    }

    /**
     * Passing null as the fallback makes an absent key return null rather than an empty string.
     */
    public String getBodyString(String key) {

        return this.body != null ? this.body.optString(key, null) : null;
    }

    public int getBodyInt(String key) {
        return this.body != null ? this.body.optInt(key) : 0;
    }

    /**
     * Yields RT_NONE (-1) both without a body and without an RT key.
     */
    public int getRT() {
        return this.body != null ? this.body.optInt("RT", SesConst.RT_NONE) : SesConst.RT_NONE;
    }

    public JSONArray getBodyArray(String key) {
        return this.body != null ? this.body.optJSONArray(key) : null;
    }

    public JSONObject getBody() {
        return this.body;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public SesMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(SesMonitor monitor) {
        this.monitor = monitor;
    }

    public boolean isRequest() {
        return this.header.gbn == SesConst.GBN_REQ;
    }

    public boolean isResponse() {
        return this.header.gbn == SesConst.GBN_RES;
    }

    public boolean has(String key) {

        return this.body != null ? this.body.has(key) : false;
    }
    
    public String getKey(){
        return genKey(this.header.type, this.header.flag);
    }

    /**
     * Request 121 (code 12, gbn 1) pairs with 122, and 122 pairs with 121; any digit other than 1
     * maps to a request, so 125 also gives 121.
     */
    public short guessPairType() {
        short gbnPair;
        if (this.header.gbn == SesConst.GBN_REQ) {
            gbnPair = SesConst.GBN_RES;
        } else {
            gbnPair = SesConst.GBN_REQ;
        }

        return (short) (this.header.code * 10 + gbnPair);
    }
    
    /**
     * For request 121 with flag 7 this gives "122-7", the same key the matching response produces
     * through getKey.
     */
    public String guessPairKey() {
        return genKey(this.guessPairType(), this.header.flag);
    }

    /**
     * bodyLen is refreshed only when the body encodes. A buffer is allocated with exact size only
     * when none is passed; a passed buffer that is too small throws BufferOverflowException. The
     * final flip leaves position 0 and limit equal to the bytes written, so body {"a":1} gives
     * limit 15.
     */
    public ByteBuffer toByteBuffer(ByteBuffer buffer) {
        String body = this.getBodyText();
        byte[] bodyBytes = null;
        
        if (body != null) {
            try {
                bodyBytes = body.getBytes(SesConst.ENCODING);
                this.header.bodyLen = bodyBytes.length;
            } catch (Exception e) {
            	FdrUtil.log(e);
            }
        }

        if(buffer == null) {
            buffer = ByteBuffer.allocate(this.header.bodyLen + Header.TOT_LEN);
        }
        ((Buffer) buffer).clear();

        buffer.putShort(this.header.type);
        buffer.putShort(this.header.flag);
        buffer.putInt(this.header.bodyLen);

        if(this.header.bodyLen > 0 ) {
            buffer.put(bodyBytes);
        }

        ((Buffer) buffer).flip();
        return buffer;
    }

    @Override
    public void release() {
        this.releaseTimer();

        this.releaseMonitor();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{").append(this.header).append("}");
        buf.append(", body=").append(this.body);

        if (this.timeoutMsec > 0) {
            buf.append(", timeoutMsec=").append(this.timeoutMsec);
        }
        return buf.toString();
    }

    public String toShortString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{").append(this.header).append("}");
        return buf.toString();
    }

    /**
     * Type 121 with flag 7 gives "121-7".
     */
    public static String genKey(short type, short flag) {
        return new StringBuilder().append(type).append("-").append(flag).toString();
    }

    /**
     * Non-positive values are ignored, so a timeout once set cannot be cleared through this
     * method.
     */
    public void setTimeoutMsec(long msec) {
        if (msec > 0) {
            this.timeoutMsec = msec;
        }
    }

    public long getTimeoutMsec() {
        return this.timeoutMsec;
    }

    /**
     * Re-arming cancels the previous timer first; the timer is a one-shot daemon.
     */
    public void startTimer() {
        if (this.timer != null) {
            this.releaseTimer();
        }

        if (this.timeoutMsec > 0) {
            this.timer = new Timer(true);
            final SesData request = this;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FdrUtil.log("SesData: timeout occured: " + String.valueOf(request));

                    // The request is taken out of SesManager before the synthetic response is
                    // delivered.
                    SesManager.removeFromSes(request);

                    SesData rdata;
                    rdata = new SesData(request.guessPairType());
                    rdata.setFlag(request.getFlag());
                    // The response shares the request's JSONObject, so adding RT below also
                    // changes the request's body.
                    rdata.body = request.body;
                    // 타임아웃 응답 코드
                    rdata.putBodyVal("RT", Errors.SES_TIMEOUT);

                    // handler
                    if (request.handler != null) {
                        Message message = request.handler.obtainMessage();
                        message.what = rdata.getType();
                        message.obj = rdata;
                        handler.sendMessage(message);
                    }

                    // monitor
                    if (request.monitor != null) {
                        // notify needs the monitor's lock; one waiter wakes and finds response
                        // already set.
                        synchronized (request.monitor) {
                            request.monitor.response = rdata;
                            request.monitor.notify();
                        }
                    }
                }
            }, this.timeoutMsec);
        }
    }

    public void releaseTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Waiters are woken without response being set, so they see whatever response was delivered
     * earlier, or null.
     */
    private void releaseMonitor() {
        if (this.monitor != null) {
            synchronized (this.monitor) {
                this.monitor.notifyAll();
            }
        }
    }

    /**
     * The title is "type|flag", so "121|7" gives type 121 and flag 7, and msg becomes the body. A
     * missing part or a non-number returns null. Invalid JSON in msg still returns a message, only
     * without a body.
     */
    public static SesData parseC2dm(String title, String msg) {

        SesData data = null;
        try {

            String[] keys = title.split("\\|");

            short type = Short.parseShort(keys[0].trim());
            short flag = Short.parseShort(keys[1].trim());

            data = new SesData(type);
            data.setFlag(flag);
            data.setBodyText(msg.trim());
        } catch (Exception e) {
        	FdrUtil.log(e);
        	data = null;
        }

        return data;
    }
}
