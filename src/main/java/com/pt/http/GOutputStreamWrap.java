/*
 * Passes each write through to the wrapped stream while summing the bytes written. On close it
 * publishes the total to DataCollector under the closing thread's id.
 */
package com.pt.http;

import java.io.IOException;
import java.io.OutputStream;

public class GOutputStreamWrap extends OutputStream {

	OutputStream out = null;
	long count = 0;
	
	public GOutputStreamWrap(OutputStream out) {
		this.out = out;
	}
	
	public long getOutputBytes() {
		return count;
	}
	
	@Override
	public void close() throws IOException {
		// The wrapped stream closes first, so if that throws, the total is never recorded.
		out.close();
		DataCollector.getInstance().addData(DataNameDefine.DATA_STREAM_OUTPUT, count);
	}
	
	@Override
	public void flush() throws IOException {
		out.flush();
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
		count += b.length;
	}
	
	@Override
	public void write(int b) throws IOException {
		out.write(b);
		++count;
	}
}
