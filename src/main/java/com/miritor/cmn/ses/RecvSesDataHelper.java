/*
 * Frames and dispatches session messages for RecvQ and records sent requests. parse reads a header
 * of type, flag and body length, then the body as text in SesConst.ENCODING. afterSend stores each
 * request in waitM. afterRecv routes the listed types to their handlers and matches any other
 * response to its request in waitM, delivering it through that request's Handler and monitor.
 * setWaitM must be called before a request is sent or a response arrives.
 */
package com.miritor.cmn.ses;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.miritor.call.CallManager;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.message.etc.ChatManager;

import java.nio.ByteBuffer;

public class RecvSesDataHelper implements IRecvDataHelper {
	
	WaitM waitM;
	
	public void setWaitM(WaitM waitM){
		this.waitM=waitM;
	}

	@Override
	public void beforeSend(ISendData data, int netType) {
		SesData sdata=(SesData)data;
		// 1021일때 wf옵션: netType이 1이면 1, 아니면 0.
		if(sdata.getType() == 1021){
			sdata.putBodyVal("WF", (netType==SesConst.NET_TYPE_WIFI? 1 : 0));
		}
	}

	@Override
	public void afterSend(ISendData data) {
		FdrUtil.log("after_SEND="+data);
		if(data.isRequest()){
			waitM.put(data);	
		}
	}
	
	@Override
	public void afterRecv(IRecvData data) {
		SesData rdata=(SesData)data;
		FdrUtil.log("RecvSesDataHelper.afterRecv="+rdata);

		short rtype=rdata.getType();
		short rflag=rdata.getFlag();
		// Type 0 is ignored, and any type that is not listed and is not a response is dropped.
		if(rtype == 0){
			
		}
		// 9991에 대한 ack응답 전송.
		else if(rtype == 9991){
			SesData d9992=new SesData(9992);
			// The ack echoes the received flag.
			d9992.setFlag(rflag);
			SesManager.send(d9992);
		}
		else if(rtype == 4011){
			ChatManager.handle4011RecvedAsync(rdata);
		}
		else if(rtype == 4041){
			ChatManager.handle4041RecvedAsync(rdata);
		}
		else if(rtype == 4061){
			ChatManager.handle4061RecvedAsync(rdata);
		}
		else if(rtype == 3001){
			Context context=FdrManager.getAppContext();
			CallManager.handle3001RecvedAsync(rdata, context);
		}
		else if(rdata.isResponse()){
			// Looks up the waiting request by the key derived from this response; a response with
			// no match is dropped.
			final String pairKey=rdata.guessPairKey();
			SesData reqData=((SesData)waitM.pull(pairKey));
			if(reqData!=null){
				reqData.releaseTimer();
				Handler handler=reqData.getHandler();
				if(handler!=null){
					Message message=handler.obtainMessage();
					message.what=rtype;
					message.obj=rdata;
					handler.sendMessage(message);
				}
				
				SesData.SesMonitor monitor=reqData.getMonitor();
				if(monitor!=null){
					// Sets the response before notify, so a thread waiting on the monitor finds it
					// when it wakes.
					synchronized(monitor){
						monitor.response=rdata;
						monitor.notify();
					}
				}
			}
		}
		
	}
	
	@Override
	public IRecvData parse(ByteBuffer remainedbytbuf) throws Exception {
		// Returns null when the header or body is incomplete. The header may already have been
		// consumed at that point, and RecvQ restores the position. With a body length of 20 and
		// only 12 bytes after the header, nothing is built.
		if(remainedbytbuf.remaining() < SesData.Header.TOT_LEN) return null;
        short type=remainedbytbuf.getShort();
        short flag=remainedbytbuf.getShort();
        int bodyLen=remainedbytbuf.getInt();
        
        if(remainedbytbuf.remaining() < bodyLen) return null;
        
        String bodyStr=null;
        // A length of 0 or less yields a message with no body text.
        if(bodyLen > 0){
        	byte[] bodyBytes=new byte[bodyLen];
        	remainedbytbuf.get(bodyBytes, 0, bodyLen);
	        bodyStr=new String(bodyBytes, 0, bodyLen, SesConst.ENCODING);
        }
        
        SesData data=new SesData(type);
        data.setFlag(flag);
        data.setBodyLen(bodyLen);
        if(bodyStr!=null)  data.setBodyText(bodyStr);
        return data;
	}
	
}
