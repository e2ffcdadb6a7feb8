/*
 * Turns raw byte chunks into messages on two daemon threads. offerBytes queues a chunk in bytesQ,
 * RecvBytesQW appends it to an 8 KB buffer and cuts out every complete message with helper.parse,
 * and RecvDataQW hands each queued message to helper.afterRecv. initAndStart must run before
 * offerBytes, because the queues are created there. stopAndRelease clears the flags that keep both
 * loops running, so each thread ends after its current poll of up to one second, and it releases
 * any messages still queued.
 */
package com.miritor.cmn.ses;

import com.miritor.cmn.FdrUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecvQ {

	IRecvDataHelper helper=null;
	
	LinkedBlockingQueue<byte[]> bytesQ=null;
	RecvBytesQW bytesQW=null;
	
	LinkedBlockingQueue<IRecvData> dataQ=null;
	RecvDataQW dataQW=null;
	
	/**
	 * Guards start and stop so the threads and queues are created and torn down as one step.
	 */
	Object lock=new Object();
	
	RecvQ(IRecvDataHelper helper){
		this.helper=helper;
	}

	private void init(){
		bytesQ=new LinkedBlockingQueue<byte[]>();
		bytesQW=new RecvBytesQW();
		dataQ=new LinkedBlockingQueue<IRecvData>();
		dataQW=new RecvDataQW();
	}
	
	void initAndStart() {
		synchronized(lock){
			init();
			if(bytesQW!=null){
				bytesQW.setDaemon(true);
				bytesQW.start();
			}
			if(dataQW!=null){
				dataQW.setDaemon(true);
				dataQW.start();
			}
		}
	}
	
	private void release(){
		
		if(bytesQ!=null){
			bytesQ.clear();
			bytesQ=null;
		}
		if(dataQ!=null){
			// Messages that never reached afterRecv are released here.
			for(IRecvData data : dataQ){
				data.release();
			}
			dataQ.clear();
			dataQ=null;
		}
	}
	
	void stopAndRelease() {
		synchronized(lock){
			if(bytesQW!=null){
				bytesQW.release();
				bytesQW=null;
			}
			if(dataQW!=null){
				dataQW.release();
				dataQW=null;
			}
			release();
		}
	}

	/**
	 * Returns false for null without queuing anything.
	 */
	public boolean offerBytes(byte[] bytes) {
		boolean r=false;
		if(bytes!=null){
			r=bytesQ.offer(bytes);
		}
		return r;
	}
	
	class RecvBytesQW extends Thread {
		private boolean goOn=true;
		/**
		 * Holds the unparsed tail between chunks, up to 8192 bytes. It stays in write mode except
		 * while a chunk is being parsed.
		 */
		private ByteBuffer remainedbytbuf=ByteBuffer.allocate(1024*8);
		private byte[] tmparybuf=new byte[1024*8];
		private int ppos;
		private int plim;
		/**
		 * True once the buffer has been flipped for reading in this round; reset and adjustBuf do
		 * nothing otherwise.
		 */
		boolean isFlipped;
		
	    public RecvBytesQW(){
	    	remainedbytbuf.order(ByteOrder.BIG_ENDIAN);
	    	remainedbytbuf.clear();
	    }
	    
	    @Override
	    public void run(){
	    	final int hashcode=this.hashCode();
	        while(goOn){
	            try{
	            	isFlipped=false;
	        		// The one-second timeout lets the loop notice goOn turning false.
	        		byte[] bytes=bytesQ.poll(1000, TimeUnit.MILLISECONDS);
	                if(bytes==null || bytes.length==0) continue;
	                // A chunk that would push the held bytes past 8192 makes put throw before
	                // anything changes. The catch logs it and, with isFlipped still false, the
	                // held bytes stay as they were and that chunk is lost.
	                remainedbytbuf.put(bytes);
	                remainedbytbuf.flip();
	                isFlipped=true;
	                while(true){
	                	// parse may read a header and then return null for an incomplete body, so
	                	// the position is saved before each try.
	                	mark();
	            		IRecvData rdata=helper.parse(remainedbytbuf);
	                    if(rdata==null) break;
	                    // type 1022 is handled right away instead of being queued
	    				if(rdata.getType() == 1022){
	    					helper.afterRecv(rdata);
	    					continue;
	    				}
	                    dataQ.offer(rdata);
	                }
	                // Rewinds to the start of the incomplete message so its bytes are kept for the
	                // next chunk.
	                reset();
	            }
	            catch (Exception e) {
	            	// Keeps the bytes from the start of the message that failed.
	            	reset();
	            	FdrUtil.log(e);
	            }
	            finally{
	            	// Runs on every path, including continue. It moves the unread bytes to the
	            	// front and leaves the buffer ready for the next put: if 5 bytes of a message
	            	// are left, they move to positions 0-4 and the next chunk follows them.
	            	adjustBuf();
	            }
	        }
	        FdrUtil.log("RecvBytesQW end ["+hashcode+"]");
	    }
	    
	    private void mark(){
	    	ppos=remainedbytbuf.position();
	        plim=remainedbytbuf.limit();
	    }
	    
	    private void reset(){
	    	if(!isFlipped) return;
	    	remainedbytbuf.position(ppos);
	        remainedbytbuf.limit(plim);
	    }
	    
	    private void adjustBuf(){
	    	if(!isFlipped) return;
            int remain=remainedbytbuf.remaining();
            if(remain>0){
                remainedbytbuf.get(tmparybuf, 0, remain);
                remainedbytbuf.clear();
                remainedbytbuf.put(tmparybuf, 0, remain);
            }
            else{
                remainedbytbuf.clear();
	        }
	    }
	    
	    void release(){
	    	FdrUtil.log("RecvByteQW.release()...");
	    	goOn=false;
	    }

	}

	class RecvDataQW extends Thread {
		private boolean goOn=true;
		
		@Override
	    public void run(){
	    	final int hashcode=this.hashCode();
	        FdrUtil.log("RecvDataQW started ["+hashcode+"]");
	        while(goOn){
	            try{
	        		IRecvData rdata=dataQ.poll(1000, TimeUnit.MILLISECONDS);
	        		if(rdata!=null)
	        		helper.afterRecv(rdata);
	            }
	            catch (Exception e) {
	            	FdrUtil.log(e);
	            }
	        }
	        FdrUtil.log("RecvDataQW end ["+hashcode+"]");
	    }
	    
	    void release(){
	    	FdrUtil.log("RecvDataQW.release()...");
	    	goOn=false;
	    }
		
	}
	
}
