/*
 * Checks how the two per-thread collectors bound the number of threads they keep. Each recording
 * runs on its own thread, so threads are added in a known order, and the limit is raised again
 * before asserting.
 */
package com.pt.http;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollectorsTest {

	/**
	 * Joining makes each thread's record land, and that thread die, before the caller goes on.
	 */
	static Thread run(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
		return t;
	}

	@Test
	public void dataCollectorDropsItsEldestThreadPastTheLimit() throws Exception {
		DataCollector collector = DataCollector.getInstance();
		collector.reset();
		collector.setMaxCacheThread(2);
		Thread first = run(() -> collector.addData("k", 1L));
		run(() -> collector.addData("k", 2L));
		Thread last = run(() -> collector.addData("k", 3L));
		collector.setMaxCacheThread(1024);
		assertNull(collector.getData(first.getId(), "k"));
		assertEquals(3L, collector.getData(last.getId(), "k"));
	}

	@Test
	public void timeCollectorRemovesDeadThreadsButNotLiveOnesAtTheLimit() throws Exception {
		TimeCollector.reset();
		new TimeCollector().setMaxCacheThread(3);
		Thread dead = run(() -> TimeCollector.addTimePoint("k"));
		TimeCollector.addTimePoint("k");
		Thread last = run(() -> TimeCollector.addTimePoint("k"));
		new TimeCollector().setMaxCacheThread(1024);
		assertEquals(-1, TimeCollector.getTimePoint(dead.getId(), "k"));
		assertTrue(TimeCollector.getTimePoint("k") > 0);
		assertTrue(TimeCollector.getTimePoint(last.getId(), "k") > 0);
	}
}
