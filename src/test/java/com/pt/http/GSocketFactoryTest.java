/*
 * Runs real downloads through HttpDownLoaderImpl against local servers. It checks, on the test
 * thread, the time points and byte counts that the recording socket factory leaves in
 * TimeCollector and DownloadedData. The tests cover a plain http exchange followed by a refused
 * connection, a host mapped in HostSetting, and an https exchange. The https case uses a
 * keytool-made self-signed certificate installed as the JVM default SSL context.
 */
package com.pt.http;

import static com.pt.http.DataNameDefine.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import com.pt.http.download.DownloadUrl;
import com.pt.http.download.DownloadedData;
import com.pt.http.download.HttpDownLoaderImpl;
import com.pt.http.download.TestServers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GSocketFactoryTest {

	/**
	 * The first key must be set, and each later point must be no earlier than the one before;
	 * equal values pass, since phases can fall in the same millisecond.
	 */
	static void assertInOrder(String... keys) {
		assertTrue(keys[0], TimeCollector.getTimePoint(keys[0]) > 0);
		for (int i = 1; i < keys.length; i++)
			assertTrue(keys[i], TimeCollector.getTimePoint(keys[i - 1]) <= TimeCollector.getTimePoint(keys[i]));
	}

	@Test
	public void aDownloadRecordsItsPhasesInOrderAndItsSocketBytes() throws Exception {
		String response = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
		// The check below that the first-response time is at least 300 ms goes with the 300 passed
		// here.
		TestServers.Raw raw = new TestServers.Raw(response, 300, false);
		DownloadedData d = new HttpDownLoaderImpl().download(new DownloadUrl("http://127.0.0.1:" + raw.port() + "/"));
		assertInOrder(DOWNLOAD_DNS_START, DOWNLOAD_DNS_END, DOWNLOAD_CONN_START, DOWNLOAD_CONN_END,
				DOWNLOAD_REQ_SENT_START, DOWNLOAD_REQ_SENT_END, DOWNLOAD_RSP_RECV_START, DOWNLOAD_END);
		// Closing is checked on its own, as it is not required to come after DOWNLOAD_END.
		assertInOrder(DOWNLOAD_CLOSE_CONN_START, DOWNLOAD_CLOSE_CONN_END);
		assertEquals(TimeCollector.getTimePoint(DOWNLOAD_RSP_RECV_START), d.getFirstBytesTimePoint());
		assertEquals(raw.requestBytes, d.getSocketOutputBytes());
		// Bytes are counted on the socket, so the input count is the whole response text, status
		// line and headers included: 17 + 19 + 2 + 5 = 43.
		assertEquals(response.length(), d.getSocketInputBytes());
		assertTrue(d.getRespFirstTime() >= 300);

		// A later download on this thread whose connection is refused reports nothing of this one.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		down.setMaxRetryTimes(0);
		assertThrows(Exception.class, () -> down.download(new DownloadUrl("http://127.0.0.1:" + closed.getLocalPort() + "/")));
		d = down.getData();
		// The phase times summing to zero, the unset first-byte and end points and the zero byte
		// counts show that the earlier download on this thread is not carried into this one.
		assertEquals(0, d.getReqSentTime() + d.getRespFirstTime() + d.getRespRestTime());
		assertTrue(d.getFirstBytesTimePoint() <= 0 && d.getEndTimePoint() <= 0);
		assertEquals(0, d.getSocketInputBytes());
		assertEquals(0, d.getSocketOutputBytes());
	}

	@Test
	public void aPinnedHostIsReachedWithoutDns() throws Exception {
		TestServers.Raw raw = new TestServers.Raw("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", 0, false);
		// A .invalid name never resolves in DNS, so the download succeeds only if the pinned IP is
		// used.
		HostSetting.add("pinned.invalid", "127.0.0.1");
		try {
			DownloadedData d = new HttpDownLoaderImpl().download(new DownloadUrl("http://pinned.invalid:" + raw.port() + "/"));
			assertEquals("ok", new String(d.getRawData()));
		} finally {
			// Cleared in finally so the mapping cannot reach later tests.
			HostSetting.clear();
		}
	}

	@Test
	public void httpsHandshakesThroughTheDefaultContextBeforeTheRequest() throws Exception {
		File store = new File(Files.createTempDirectory("tls").toFile(), "test.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "test",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so the client accepts the self-signed certificate.
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Set as default because the secure socket factory takes its sockets from
		// SSLContext.getDefault(); it stays set for the rest of the JVM.
		SSLContext.setDefault(context);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", ex -> TestServers.reply(ex, 200, "secure"));
		server.start();
		DownloadedData d = new HttpDownLoaderImpl()
				.download(new DownloadUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/"));
		server.stop(0);
		assertEquals("secure", new String(d.getRawData()));
		assertInOrder(DOWNLOAD_CONN_END, DOWNLOAD_SSL_SHAKE_START, DOWNLOAD_SSL_SHAKE_END, DOWNLOAD_REQ_SENT_START,
				DOWNLOAD_REQ_SENT_END, DOWNLOAD_RSP_RECV_START);
		// The count is far above the six-byte body, since bytes are counted below the TLS layer.
		assertTrue(d.getSocketInputBytes() > 1000);

		TestServers.Raw raw = new TestServers.Raw("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", 0, false);
		d = new HttpDownLoaderImpl().download(new DownloadUrl("http://127.0.0.1:" + raw.port() + "/"));
		// A plain http download afterwards must report no handshake time, so the https download's
		// time points are not reused.
		assertEquals(0, d.getSslShakeTime());
	}
}
