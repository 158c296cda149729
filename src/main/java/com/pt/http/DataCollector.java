/*
 * Stores named values per thread in one process-wide map keyed by thread id. Each thread's values
 * sit in a map sorted by name. Callers add values from their own thread and read them back by
 * passing a thread id. Reads and writes go through synchronized methods of the single instance.
 */
package com.pt.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 采集各个线程产生的数据
 */
public class DataCollector {
	
	static int MAX_CACHE_SIZE = 1024;
	static Map<Long, Map<String, Object>> threadData =
		new LinkedHashMap<Long, Map<String,Object>>() {		
			@Override
			protected boolean removeEldestEntry(java.util.Map.Entry<Long, Map<String, Object>> eldest) {
				// The map keeps insertion order, so the thread added first is evicted first: with
				// a limit of 1024, adding a 1025th thread drops the oldest one's values.
				if (size() > MAX_CACHE_SIZE) {
					return true;
				}
				return false;
			}
		};
	
	static DataCollector me = null;
	private DataCollector() {
	}
	
	public static DataCollector getInstance() {
		if (me == null) me = new DataCollector();
		return me;
	}
	
	public void setMaxCacheThread(int count) {
		MAX_CACHE_SIZE = count;
	}
	
	public synchronized void reset() {
		threadData.clear();
	}
	
	public synchronized void addData(String name, Object obj) {
		long threadId = Thread.currentThread().getId();
		addData(threadId, name, obj);
	}
	private synchronized void addData(long threadId, String name, Object obj) {
		if (!threadData.containsKey(threadId)) {
			threadData.put(threadId, new TreeMap<String, Object>());
		}
		threadData.get(threadId).put(name,obj);
	}
	
	public synchronized Object getData(long threadId, String name) {
		Map<String, Object> m = threadData.get(threadId);
		if (m != null) return m.get(name);
		return null;
	}
	
}
