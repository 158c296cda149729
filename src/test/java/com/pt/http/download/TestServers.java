/*
 * Runs local loopback servers for download tests and records listener callbacks. http starts the
 * JDK HttpServer with one handler for every path on a free port, url builds addresses for it, and
 * reply writes a whole response. Raw is a socket-level server on its own daemon thread that sends
 * a fixed reply after a delay, or nothing, and may keep connections open. Recorder collects
 * listener events, and waitFor polls a condition until it holds.
 */
package com.pt.http.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Local servers on 127.0.0.1 for the tests. */
public class TestServers {

	public static HttpServer http(HttpHandler handler) throws IOException {
		// Port 0 lets the system choose a free port, which url reads back from the server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends the status, headers given as name, value, ... and the body. */
	public static void reply(HttpExchange ex, int code, String body, String... headers) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < headers.length; i += 2)
			ex.getResponseHeaders().add(headers[i], headers[i + 1]);
		// In the JDK HttpServer a length of -1 means no body, while 0 would mean a chunked body of
		// unknown length.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Accepts connections and, for each, reads the request head, waits delay ms, writes response
	 * (nothing if it is null) and closes the connection unless hold is set.
	 */
	public static class Raw extends Thread {
		public final ServerSocket socket;
		/**
		 * Guarded by its own monitor, so readers on other threads should synchronize on the list
		 * too.
		 */
		public final List<Socket> accepted = new ArrayList<Socket>();
		public volatile int requestBytes;
		final String response;
		final long delay;
		final boolean hold;

		public Raw(String response, long delay, boolean hold) throws IOException {
			socket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
			this.response = response;
			this.delay = delay;
			this.hold = hold;
			setDaemon(true);
			start();
		}

		public int port() {
			return socket.getLocalPort();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket s = socket.accept();
					synchronized (accepted) {
						accepted.add(s);
					}
					// With a null response the request is never read and the socket stays open.
					if (response == null)
						continue;
					InputStream in = s.getInputStream();
					int n = 0, tail = 0, c;
					// tail holds the last four bytes read; the loop stops after CR LF CR LF, the
					// blank line ending an HTTP head, or at end of stream.
					while (tail != 0x0d0a0d0a && (c = in.read()) >= 0) {
						tail = (tail << 8) | c;
						n++;
					}
					requestBytes = n;
					Thread.sleep(delay);
					OutputStream out = s.getOutputStream();
					out.write(response.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					if (!hold)
						s.close();
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** Waits up to 10 s for the condition. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1000 tries of 10 ms give the 10 s limit; the condition is checked once more after the
		// loop.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Records the events it hears, a run of receives as one, and the last data. */
	public static class Recorder implements IHttpDownloadEventListener {
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public volatile DownloadedData data;
		public volatile long thread;
		public boolean allowRedirect = true;

		public void start(DownloadedData d, EnumDataType type) {
			events.add("start");
		}

		public void receive(DownloadedData d, byte[] buffer, int len) {
			thread = Thread.currentThread().getId();
			// Checks the whole list, so every receive after the first is dropped, not only those
			// in one run.
			if (!events.contains("receive"))
				events.add("receive");
		}

		public void complete(DownloadedData d) {
			data = d;
			events.add("complete");
		}

		public void error(DownloadedData d, String err) {
			data = d;
			events.add("error:" + err);
		}

		public boolean redirect(DownloadUrl url) {
			return allowRedirect;
		}
	}
}
