/*
 * Checks BrowserLikeDownloader's queueing against local servers. It covers the cap on parallel
 * requests per host, refusal after stop, one stored result shared by identical URLs, and killing a
 * running download on stop. Listeners are TestServers.Recorder instances, whose event lists are
 * asserted after waiting for the downloader.
 */
package com.pt.http.download;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.pt.http.TimeCollector;

import com.sun.net.httpserver.HttpServer;

public class BrowserLikeDownloaderTest {

	@Test
	public void queuedUrlsAllCompleteWithinTheHostLimitAndStopRefusesMore() throws Exception {
		Map<String, AtomicInteger> running = new ConcurrentHashMap<String, AtomicInteger>();
		AtomicInteger most = new AtomicInteger();
		HttpServer server = TestServers.http(ex -> {
			AtomicInteger n = running.computeIfAbsent(ex.getRequestHeaders().getFirst("Host"), h -> new AtomicInteger());
			most.accumulateAndGet(n.incrementAndGet(), Math::max);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			n.decrementAndGet();
			TestServers.reply(ex, 200, "ok");
		});
		BrowserLikeDownloader downloader = new BrowserLikeDownloader(3, 2);
		TestServers.Recorder r = new TestServers.Recorder();
		int port = server.getAddress().getPort();
		for (int i = 0; i < 8; i++)
			downloader.download("http://" + (i % 2 == 0 ? "127.0.0.1" : "localhost") + ":" + port + "/?" + i, null, r);
		TestServers.waitFor(downloader::isComplete);
		assertEquals(8, Collections.frequency(r.events, "complete"));
		// Each request sleeps 100 ms, so the four requests per host would overlap without a limit;
		// at most two were ever seen at once.
		assertTrue(most.get() <= 2);

		downloader.stop();
		TestServers.Recorder late = new TestServers.Recorder();
		downloader.download("http://127.0.0.1:" + port + "/", null, late);
		// The message must match the downloader's text exactly, spelling included.
		assertEquals(Collections.singletonList("error:downloader stoped!"), late.events);
		server.stop(0);
	}

	@Test
	public void aUrlQueuedAgainWaitsForTheStoredResult() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = TestServers.http(ex -> {
			hits.incrementAndGet();
			TestServers.reply(ex, 200, "ok");
		});
		BrowserLikeDownloader downloader = new BrowserLikeDownloader();
		TestServers.Recorder first = new TestServers.Recorder(), second = new TestServers.Recorder();
		String url = TestServers.url(server, "/once");
		downloader.download(url, null, first);
		downloader.download(url, null, second);
		// The same URL is queued three times, once with no listener, yet the server is hit once;
		// the second listener gets only "complete", with the very DownloadedData object the first
		// got.
		downloader.download(url, null, null);
		TestServers.waitFor(downloader::isComplete);
		assertEquals(1, hits.get());
		assertEquals(Collections.singletonList("complete"), second.events);
		assertSame(first.data, second.data);
		downloader.stop();
		server.stop(0);
	}

	@Test
	public void stopKillsARunningDownloadAndHandsOnItsTimes() throws Exception {
		// The header promises 1000 bytes but the response text holds only 10, so the download
		// stays in receive until stop kills it.
		TestServers.Raw held = new TestServers.Raw("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789", 0, true);
		BrowserLikeDownloader downloader = new BrowserLikeDownloader();
		TestServers.Recorder r = new TestServers.Recorder();
		downloader.download("http://127.0.0.1:" + held.port() + "/", null, r);
		TestServers.waitFor(() -> r.events.contains("receive"));
		downloader.stop();
		assertEquals("error:killed", r.events.get(r.events.size() - 1));
		// The first-byte point is read by the recorder's thread id; it survives the kill and
		// equals the time handed to the data.
		long firstByte = TimeCollector.getTimePoint(r.thread, "download.rsp.recv.start");
		assertTrue(firstByte > 0);
		assertEquals(firstByte, r.data.getFirstBytesTimePoint());
		for (java.net.Socket s : held.accepted)
			s.close();
	}
}
