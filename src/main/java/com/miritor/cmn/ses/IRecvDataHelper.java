/*
 * Hooks that RecvQ calls to cut messages out of received bytes and to handle each one, plus hooks
 * around sending.
 */
package com.miritor.cmn.ses;

import java.nio.ByteBuffer;

public interface IRecvDataHelper {

	public void afterRecv(IRecvData rdata) throws Exception;

	public IRecvData parse(ByteBuffer remainedbytbuf) throws Exception;
	
	public void beforeSend(ISendData data, int netType) throws Exception;
	public void afterSend(ISendData data) throws Exception;
	
}
