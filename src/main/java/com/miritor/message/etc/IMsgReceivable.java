/*
 * Contract for objects that expose a message Handler and a string id.
 */
package com.miritor.message.etc;

import android.os.Handler;

public interface IMsgReceivable {
	Handler getHandler();
	String getId();
}
