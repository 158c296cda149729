package com.pt.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HttpClient socket factory for http. For the calling thread it records the time points of each
 * connection (DNS, connect, request sent, first response byte, close) in TimeCollector, and the
 * bytes sent and received in DataCollector. A host set in HostSetting is connected to its IP
 * without a DNS lookup.
 */
public class GSocketFactory implements ProtocolSocketFactory {

	public Socket createSocket(String host, int port) throws IOException {
		return createSocket(host, port, null, 0, null);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return createSocket(host, port, localAddress, localPort, null);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_DNS_START);
		String ip = HostSetting.get(host);
		InetAddress address = InetAddress.getByName(ip != null ? ip : host);
		TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_DNS_END);

		Socket socket = new GSocket();
		if (localAddress != null)
			socket.bind(new InetSocketAddress(localAddress, localPort));
		TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_CONN_START);
		socket.connect(new InetSocketAddress(address, port), params == null ? 0 : params.getConnectionTimeout());
		TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_CONN_END);
		return socket;
	}

	/**
	 * For https: TLS from the JVM's default SSL context, layered over the recording socket.
	 */
	public static class Secure extends GSocketFactory implements SecureProtocolSocketFactory {

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
				HttpConnectionParams params) throws IOException {
			return createSocket(super.createSocket(host, port, localAddress, localPort, params), host, port, true);
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_SSL_SHAKE_START);
			SSLSocket ssl;
			try {
				ssl = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, host, port, autoClose);
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			ssl.startHandshake();
			TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_SSL_SHAKE_END);
			// The handshake's bytes are not the request's or the response's.
			if (socket instanceof GSocket)
				((GSocket) socket).sent = ((GSocket) socket).received = false;
			return ssl;
		}
	}

	/**
	 * Socket whose output goes through GOutputStreamWrap and input through GInputStreamWrap. It
	 * marks the request's first byte written, the request's flush and the response's first byte
	 * read.
	 */
	static class GSocket extends Socket {
		OutputStream out;
		InputStream in;
		boolean sent;
		boolean received;

		void send() {
			if (!sent) {
				sent = true;
				TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_REQ_SENT_START);
			}
		}

		void receive(int num) {
			if (num > 0 && !received) {
				received = true;
				TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_RSP_RECV_START);
			}
		}

		@Override
		public synchronized OutputStream getOutputStream() throws IOException {
			if (out == null)
				out = new GOutputStreamWrap(super.getOutputStream()) {
					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						send();
						super.write(b, off, len);
					}

					@Override
					public void write(byte[] b) throws IOException {
						send();
						super.write(b);
					}

					@Override
					public void write(int b) throws IOException {
						send();
						super.write(b);
					}

					@Override
					public void flush() throws IOException {
						super.flush();
						// Flushes after the response began belong to closing, not to the request.
						if (!received)
							TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_REQ_SENT_END);
					}
				};
			return out;
		}

		@Override
		public synchronized InputStream getInputStream() throws IOException {
			if (in == null)
				in = new GInputStreamWrap(super.getInputStream()) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int num = super.read(b, off, len);
						receive(num);
						return num;
					}

					@Override
					public int read() throws IOException {
						int b = super.read();
						receive(b < 0 ? 0 : 1);
						return b;
					}
				};
			return in;
		}

		@Override
		public synchronized void close() throws IOException {
			// Closing a stream closes its socket again, which then returns here at once.
			if (isClosed())
				return;
			TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_CLOSE_CONN_START);
			super.close();
			TimeCollector.addTimePoint(DataNameDefine.DOWNLOAD_CLOSE_CONN_END);
			// Closed here too, since a TLS socket closes this one without closing its streams.
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}
	}
}
