/*
 * Records System.nanoTime readings per thread under string keys, so a stage duration is the
 * difference of two readings. A thread is registered on its first point, and an absent thread or
 * key reads as -1. Readers and writers synchronize on the class.
 */
package com.pt.http;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 收集时间点
 *
 */
public class TimeCollector {
	
	static Map<Long, Map<String,Long>> threadTimes = new TreeMap<Long, Map<String,Long>>();
	static Map<Long,Thread> idToThread = new TreeMap<Long, Thread>();
	static int maxThreadCount = 1024;
	public synchronized static void reset() {
		threadTimes.clear();
		idToThread.clear();
	}

	public synchronized static long getTimePoint(long threadId, String key) {
		long ret = -1;
		if (!threadTimes.containsKey(threadId)) return ret;
		Map<String,Long> keyTime = threadTimes.get(threadId);
		if (keyTime.containsKey(key)) ret = keyTime.get(key);
		return ret;
	}
	
	public synchronized static long getTimePoint(String key) {
		long threadId = Thread.currentThread().getId();
		return getTimePoint(threadId, key);
	}
	
	public synchronized static void addTimePoint(Thread thread, String key) {
		long id = thread.getId();
		if (!threadTimes.containsKey(id)) {
			checkThreadCount();
			idToThread.put(id, thread);
			threadTimes.put(id, new TreeMap<String, Long>());
		}
		long point = System.nanoTime();
		// A repeated key overwrites the earlier reading for this thread.
		threadTimes.get(id).put(key, point);
	}
	
	public synchronized static void addTimePoint(String key) {
		Thread curThread = Thread.currentThread();
		addTimePoint(curThread, key);
	}
	
	public void setMaxCacheThread(int count) {
		maxThreadCount = count;
	}
	private static void checkThreadCount() {
		// Pruning starts once the new thread would reach the limit. With a limit of 1024, 1022
		// entries returns early, while 1023 entries scans them and drops each thread no longer
		// alive. Live threads are kept, so the map can still exceed the limit.
		if (threadTimes.size() + 1 < maxThreadCount) return;
		Iterator<Map.Entry<Long, Map<String, Long>>> iter = threadTimes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, Map<String, Long>> en = iter.next();
			Thread t = idToThread.get(en.getKey());
			if (!t.isAlive()) {
				idToThread.remove(en.getKey());
				iter.remove();
			}
		}
	}
}
