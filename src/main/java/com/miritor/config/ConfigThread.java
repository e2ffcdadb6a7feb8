/*
 * A Thread that either runs a Runnable or sends an SesData request through SesManager with the
 * handler attached. With a timeout, message 10 is posted to the handler after that delay. When
 * there is a handler but no data, message 10 is sent at once. With no handler, only the runnable
 * runs.
 */
package com.miritor.config;

import android.os.Handler;

import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

public class ConfigThread extends Thread
{
	protected SesData data = null;
	protected Runnable runnable = null;
	protected Handler handler = null;
	protected int timeout = 0;
	
	public ConfigThread(SesData data, Handler handler)
	{
		this.data = data;
		this.handler = handler;
	}
	
	public ConfigThread(SesData data, Handler handler, int milliSeconds)
	{
		this.data = data;
		this.handler = handler;
		this.timeout = milliSeconds;
	}
	
	public ConfigThread(Runnable runnable)
	{
		this.runnable = runnable;
	}
	
	public ConfigThread(Runnable runnable, Handler handler)
	{
		this.runnable = runnable;
		this.handler = handler;
	}
	
	public ConfigThread(Runnable runnable, Handler handler, int milliSeconds)
	{
		this.runnable = runnable;
		this.handler = handler;
		this.timeout = milliSeconds;
	}
	
	@Override
	public void run()
	{
		if( handler != null )
		{
			if( data != null )
			{
				if( this.timeout > 0 )
					handler.sendEmptyMessageDelayed(10, this.timeout);
				// When both data and a runnable are set, the runnable replaces the send, but the
				// delayed message is still queued.
				if( runnable != null )
					runnable.run();
				else
				{
					data.setHandler(handler);
					SesManager.send(data);
				}
			}
			else
			{
				handler.sendEmptyMessage(10);
			}
		} 
		else 
		{
			if( runnable != null )
				runnable.run();
		}
	}

}
