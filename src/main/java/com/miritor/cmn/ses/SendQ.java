/*
 * Holds outgoing messages in a concurrent queue, together with an auth message kept for reuse.
 */
package com.miritor.cmn.ses;

import com.miritor.cmn.FdrUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SendQ {

	ConcurrentLinkedQueue<ISendData> dataQ=null;
	
	SendQ(){
		dataQ=new ConcurrentLinkedQueue<ISendData>();
	}

	boolean offer(ISendData sdata){
		return dataQ.offer(sdata);
	}

	
	private SesData authObj=null;
	
	public SesData getAuthObj(){
		// Each call gives the shared auth object a new random flag before returning it.
		if(authObj!=null){
			authObj.setFlag(FdrUtil.getRandomFlag());
		}
		return authObj;
	}

	void setAuthObj(SesData authObj) {
		this.authObj=authObj;
	}

	/**
	 * Releases each unsent message and drops the queue.
	 */
	void release() {
		if(dataQ!=null){
			for(ISendData data : dataQ){
				data.release();
			}
			dataQ.clear();
			dataQ=null;
		}
	}
	
}
