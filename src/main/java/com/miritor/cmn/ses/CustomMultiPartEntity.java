/*
 * Multipart request body that counts the bytes it writes, so the amount written so far can be read
 * through getTransLen while writeTo runs.
 */
package com.miritor.cmn.ses;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
	
	ProgressOutputStream pos;
	
	public CustomMultiPartEntity() {}
	
	public CustomMultiPartEntity(final HttpMultipartMode mode,
			final String boundary, final Charset charset) {
		super(mode, boundary, charset);
	}
	
	public CustomMultiPartEntity(final HttpMultipartMode mode) {
		super(mode);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Each writeTo starts a new counter from zero, so writing the entity again does not add to
		// the old count.
		pos=new ProgressOutputStream(outstream);
		super.writeTo(pos);
	}
	
	public long getTransLen(){
		// Returns 0 before the first writeTo.
		return pos!=null? pos.transLen : 0L;
	}
	
	public static class ProgressOutputStream extends FilterOutputStream {
		public long transLen=0L;
		
		public ProgressOutputStream(OutputStream out) {
			super(out);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			// Passes the whole chunk on in one call instead of FilterOutputStream's byte-by-byte
			// default, and counts its length once.
			out.write(buffer, offset, length);
			transLen+=length;
		}
		
		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			transLen+=1;
		}
	}

}
