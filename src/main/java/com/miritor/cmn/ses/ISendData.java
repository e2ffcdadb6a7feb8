/*
 * Outgoing session message that writes itself into a given ByteBuffer.
 */
package com.miritor.cmn.ses;

import java.nio.ByteBuffer;

public interface ISendData extends ISesData {

	public ByteBuffer toByteBuffer(ByteBuffer buffer);

}
