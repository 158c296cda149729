/*
 * Runs MultiDownloader against a local server. A string without a host is refused at once with
 * false, while three valid URLs are accepted, and the test waits until the recorder holds three
 * complete events.
 */
package com.pt.http.download;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MultiDownloaderTest {

	@Test
	public void everyQueuedUrlCompletesAndAUrlWithoutHostIsRefused() throws Exception {
		HttpServer server = TestServers.http(ex -> TestServers.reply(ex, 200, "ok"));
		TestServers.Recorder r = new TestServers.Recorder();
		MultiDownloader downloader = new MultiDownloader(2, 1, r);
		assertFalse(downloader.download(new DownloadUrl("no host")));
		for (int i = 0; i < 3; i++)
			assertTrue(downloader.download(new DownloadUrl(TestServers.url(server, "/?" + i))));
		TestServers.waitFor(() -> Collections.frequency(r.events, "complete") == 3);
		downloader.stop();
		server.stop(0);
	}
}
