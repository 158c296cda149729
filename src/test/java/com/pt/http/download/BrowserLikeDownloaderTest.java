package com.pt.http.download;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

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
		assertTrue(most.get() <= 2);

		downloader.stop();
		TestServers.Recorder late = new TestServers.Recorder();
		downloader.download("http://127.0.0.1:" + port + "/", null, late);
		assertEquals(Collections.singletonList("error:downloader stoped!"), late.events);
		server.stop(0);
	}
}
