package com.pt.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every read on to the wrapped stream and counts the bytes received through it.
 */
public class GInputStreamWrap extends InputStream {

	InputStream in = null;
	long count = 0;

	public GInputStreamWrap(InputStream in) {
		this.in = in;
	}

	@Override
	public void close() throws IOException {
		// As in GOutputStreamWrap, the count is recorded under stream.input after the inner close.
		in.close();
		DataCollector.getInstance().addData(DataNameDefine.DATA_STREAM_INPUT, count);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int num = in.read(b, off, len);
		if (num > 0)
			count += num;
		return num;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			++count;
		return b;
	}
}
