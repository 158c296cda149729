/*
 * Exercises HttpDownLoaderImpl against one local HttpServer shared by every test. The handler
 * counts hits and keeps the last request's URI, method, headers and body in static fields. It
 * answers by path with redirects, a redirect loop, 304, 404, a 1000-byte body, cookies and a
 * Basic-auth context. These fields hold only the last request, so assertions read them right after
 * the download that set them.
 */
package com.pt.http.download;

import static com.pt.http.download.TestServers.reply;
import static org.junit.Assert.*;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.NameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class HttpDownLoaderImplTest {
	static HttpServer server;
	/**
	 * volatile because the server thread writes these and the test thread reads them.
	 */
	static volatile URI uri;
	static volatile String method;
	static volatile Headers headers;
	static volatile String body;
	static final AtomicInteger hits = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServers.http(ex -> {
			hits.incrementAndGet();
			uri = ex.getRequestURI();
			method = ex.getRequestMethod();
			headers = ex.getRequestHeaders();
			// The body is read fully before the reply, so the POST test can compare it.
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = uri.getPath();
			// getPath is decoded, so a request for "/a b/中文" sent as %XX bytes matches here.
			if (path.startsWith("/a b/"))
				reply(ex, 200, "你好", "Content-Type", "text/html; charset=utf-8", "X-Test", "yes", "Set-Cookie", "a=1; Path=/");
			else if (path.equals("/r1"))
				reply(ex, 302, "", "Location", "r2");
			else if (path.equals("/r2"))
				reply(ex, 302, "", "Location", "/end");
			else if (path.equals("/away"))
				reply(ex, 302, "", "Location", "http://localhost:" + server.getAddress().getPort() + "/auth");
			else if (path.equals("/loop"))
				reply(ex, 302, "", "Location", "/loop");
			else if (path.equals("/cond"))
				reply(ex, 304, "");
			else if (path.equals("/missing"))
				reply(ex, 404, "not found");
			else if (path.equals("/big"))
				reply(ex, 200, "x".repeat(1000));
			else if (path.equals("/cookie"))
				reply(ex, 200, "c", "Set-Cookie", "b=2; Path=/");
			else
				reply(ex, 200, "ok");
		});
		// A separate context: /auth needs Basic credentials u and p, and any other credentials get
		// 401.
		server.createContext("/auth", ex -> reply(ex, 200, "in")).setAuthenticator(new BasicAuthenticator("r") {
			public boolean checkCredentials(String user, String pwd) {
				return user.equals("u") && pwd.equals("p");
			}
		});
	}

	static String url(String path) {
		return TestServers.url(server, path);
	}

	@Test
	public void getGivesStatusHeaderBodyTypeAndCookieForAnEncodedUrl() throws Exception {
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		// With UTF-8 escaping, the space and Chinese characters in path and query go out as %XX
		// bytes and come back decoded in the server's URI.
		down.setUrlEncoding("UTF-8");
		DownloadedData d = down.download(new DownloadUrl(url("/a b/中文?q=中 文")));
		assertEquals(200, d.getStatusCode());
		assertEquals("yes", d.getRespHeaderNoCase("x-test"));
		assertEquals("你好", d.getStrData().StrData);
		assertEquals(EnumDataType.TextHtml, d.getType());
		// Only name=value of the Set-Cookie is reported; the Path attribute is dropped.
		assertEquals("a=1", d.getCookie());
		assertEquals("/a b/中文", uri.getPath());
		assertEquals("q=中 文", uri.getQuery());
	}

	@Test
	public void postSendsFormParamsOrARawBody() throws Exception {
		DownloadUrl u = new DownloadUrl(url("/post"));
		u.setMethod(HttpDownLoader.EnumHttpRequestMethod.Post);
		u.setParams(new NameValuePair[] { new NameValuePair("k", "v 1") });
		new HttpDownLoaderImpl().download(u);
		assertEquals("POST", method);
		// Form params are URL-encoded, so the space in "v 1" arrives as '+'.
		assertEquals("k=v+1", body);

		// With no params, the appended bytes are sent as the body unchanged.
		u.setParams(null);
		u.setAppendData("raw".getBytes());
		new HttpDownLoaderImpl().download(u);
		assertEquals("raw", body);
	}

	@Test
	public void redirectsFollowRelativeLocationsWithinTheLimitAndTheListener() throws Exception {
		DownloadedData d = new HttpDownLoaderImpl().download(new DownloadUrl(url("/r1")));
		// /r1 points to the relative "r2", resolved to /r2, which points to /end; every hop, the
		// first included, is listed.
		assertEquals(Arrays.asList(url("/r1"), url("/r2"), url("/end")), d.getRedirectUrls());
		assertEquals(url("/end"), d.getActualUrl());

		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		down.setMaxRedirectTimes(1);
		hits.set(0);
		// With one redirect allowed, /loop is fetched twice, the original and one hop, and the
		// last 302 is returned as is.
		assertEquals(302, down.download(new DownloadUrl(url("/loop"))).getStatusCode());
		assertEquals(2, hits.get());

		down = new HttpDownLoaderImpl();
		TestServers.Recorder r = new TestServers.Recorder();
		// A listener refusing redirects stops the chain after the first request.
		r.allowRedirect = false;
		down.setDownloadEventListener(r);
		hits.set(0);
		down.download(new DownloadUrl(url("/loop")));
		assertEquals(1, hits.get());
	}

	@Test
	public void validatorsAreSentAnd304IsModifiedAnd404IsAnError() throws Exception {
		DownloadUrl u = new DownloadUrl(url("/cond"));
		u.setETag("\"e1\"");
		u.setLastModifiedTime("Sat, 01 Aug 2026 00:00:00 GMT");
		// Both validators go out as conditional headers, and the server's 304 still yields
		// isModified() true.
		assertTrue(new HttpDownLoaderImpl().download(u).isModified());
		assertEquals("\"e1\"", headers.getFirst("If-None-Match"));
		assertEquals("Sat, 01 Aug 2026 00:00:00 GMT", headers.getFirst("If-Modified-Since"));

		u = new DownloadUrl(url("/r2"));
		u.setETag("\"e1\"");
		assertEquals(200, new HttpDownLoaderImpl().download(u).getStatusCode());
		// headers holds the followed /end request, which carries no If-None-Match, so the ETag is
		// not resent after a redirect.
		assertNull(headers.getFirst("If-None-Match"));

		DownloadedData d = new HttpDownLoaderImpl().download(new DownloadUrl(url("/missing")));
		// A 404 counts as a download error and leaves no body.
		assertTrue(d.isDownloadError());
		assertNull(d.getRawData());
	}

	@Test
	public void sizeLimitsCutTheBodyOrKeepOnlyItsStart() throws Exception {
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		// Reading stops at 100 bytes, so the data is incomplete; setMaxKeepByteLen below keeps 10
		// bytes but reads all 1000, so the full length is known and integrity holds.
		down.setMaxDownDataLen(100);
		DownloadedData d = down.download(new DownloadUrl(url("/big")));
		assertEquals(100, d.getRawData().length);
		assertFalse(d.isDataIntegrity());

		down = new HttpDownLoaderImpl();
		down.setMaxKeepByteLen(10);
		d = down.download(new DownloadUrl(url("/big")));
		assertEquals(10, d.getRawData().length);
		assertEquals(1000, d.getFullDataLen());
		assertTrue(d.isDataIntegrity());
	}

	@Test
	public void listenerHearsStartReceiveComplete() throws Exception {
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		TestServers.Recorder r = new TestServers.Recorder();
		down.setDownloadEventListener(r);
		down.download(url("/big"));
		// The 1000-byte body gives a single receive event here.
		assertEquals(Arrays.asList("start", "receive", "complete"), r.events);
	}

	@Test
	public void requestCookiesAreSentAndOnlyNewOnesAreReturned() throws Exception {
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		// The old cookie is sent alone, and getResponseCookies returns only b, set by this
		// response.
		down.setRequestCookies(new Cookie[] { new Cookie("127.0.0.1", "old", "v", "/", null, false) });
		down.download(new DownloadUrl(url("/cookie")));
		assertEquals("old=v", headers.getFirst("Cookie"));
		Cookie[] fresh = down.getResponseCookies();
		assertEquals(1, fresh.length);
		assertEquals("b", fresh[0].getName());
	}

	@Test
	public void anUnansweredRequestIsRetriedThenThrows() throws Exception {
		// The server accepts but never answers, so each try times out after 300 ms; two retries
		// make three connections.
		TestServers.Raw silent = new TestServers.Raw(null, 0, true);
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		down.setTimeOut(300);
		down.setMaxRetryTimes(2);
		assertThrows(Exception.class, () -> down.download(new DownloadUrl("http://127.0.0.1:" + silent.port() + "/")));
		assertEquals(3, silent.accepted.size());
	}

	@Test
	public void basicAuthAndProxyAreUsed() throws Exception {
		HttpDownLoaderImpl down = new HttpDownLoaderImpl();
		down.setUserAuthentication("u", "p");
		assertEquals(200, down.download(new DownloadUrl(url("/auth"))).getStatusCode());
		assertEquals(401, down.download(new DownloadUrl(url("/away"))).getStatusCode());

		down = new HttpDownLoaderImpl();
		// The test server acts as the proxy, so the request line carries the absolute URI and the
		// .invalid host is never resolved.
		down.setProxy("127.0.0.1", server.getAddress().getPort());
		assertEquals(200, down.download(new DownloadUrl("http://proxied.invalid/p")).getStatusCode());
		assertEquals("http://proxied.invalid/p", uri.toString());
	}
}
