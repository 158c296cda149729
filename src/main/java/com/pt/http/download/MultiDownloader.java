/*
 * Queues download URLs per host and hands them to a fixed pool of worker threads that the
 * constructor starts, which poll once a second until stop is called. download appends a URL to its
 * host's queue and updates a sorted set of (pending count, host) pairs. Each worker, under the
 * lock on hostToDownloadUrls, walks that set from its greatest element to find a host below the
 * per-host thread limit, takes one URL and raises that host's thread count. It then downloads
 * outside the lock, forwards events to the listener, and releases the host's thread count.
 */
package com.pt.http.download;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lotusroots.algorithms.common.Pair;

public class MultiDownloader {
	int maxThreadCount ;
	int maxThreadForEachHost ;
	String host;
	int port;
	
	/**
	 * A host key exists only while its list is non-empty; this map's monitor also guards
	 * hostThreadCounts and hostNeedDownloadCount.
	 */
	Map<String, List<DownloadUrl>> hostToDownloadUrls = new HashMap<String, List<DownloadUrl>>();
	Map<String, Integer> hostThreadCounts = new HashMap<String, Integer>();
	/**
	 * Holds one (pending count, host) pair per host with queued URLs, and that count must equal
	 * the size of the host's list.
	 */
	TreeSet<Pair<Integer, String>> hostNeedDownloadCount = new TreeSet<Pair<Integer, String>>();
	List<Thread> runningThreads = new LinkedList<Thread>();
	
	IHttpDownloadEventListener listener ;
	
	/**
	 * Volatile so that worker threads see the flag set by stop.
	 */
	volatile boolean isNeedStop = false;
	
	public MultiDownloader(int maxThreadCount, int maxThreadForEachHost, IHttpDownloadEventListener listener){
		this.maxThreadCount = maxThreadCount;
		this.maxThreadForEachHost = maxThreadForEachHost;
		this.listener = listener;
		
		// Workers start here, so a proxy set later applies only to downloads that begin
		// afterwards.
		start();
	}
	
	public void setProxy(String host, int port){
		this.host = host;
		this.port = port;
	}
	
	public boolean download(DownloadUrl url) {
		String host = url.getHost();
		if(host == null){
			return false;
		}
		synchronized (hostToDownloadUrls) {
			if(!hostToDownloadUrls.containsKey(host)){
				hostToDownloadUrls.put(host, new LinkedList<DownloadUrl>());
			}
			List<DownloadUrl> us = hostToDownloadUrls.get(host);
			us.add(url);
			// Swaps the host's old pair for one with the new size: a queue growing from 2 to 3
			// replaces (2, host) with (3, host), and for a new host the removal of (0, host) finds
			// nothing.
			hostNeedDownloadCount.remove(new Pair<Integer, String> (us.size() - 1, host));
			hostNeedDownloadCount.add(new Pair<Integer, String> (us.size(), host));
		}
		
		return true;
	}
	
	private void start(){
		for(int idx = 0; idx < maxThreadCount; ++idx){
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					while(!isNeedStop){
						try {
							DownloadUrl url = null;
							
							// take a url from the host with the most pending urls that still has free threads
							synchronized (hostToDownloadUrls) {
								Iterator<Pair<Integer, String>> iter = hostNeedDownloadCount.descendingIterator();
								while(iter.hasNext()){
									Pair<Integer, String> val = iter.next();
									int count = val.getKey();
									String host = val.getValue();
									Integer threadCount = hostThreadCounts.get(host);
									if(null == threadCount || threadCount < maxThreadForEachHost){
										List<DownloadUrl> us = hostToDownloadUrls.get(host);
										url = us.remove(0);
										if(us.isEmpty()){
											hostToDownloadUrls.remove(host);
										}
										
										hostNeedDownloadCount.remove(val);
										// Drops the host's pair once its last URL is taken,
										// matching the map removal above.
										if(--count > 0){
											hostNeedDownloadCount.add(new Pair<Integer,String>(count, host));
										}
										
										if(threadCount == null){
											hostThreadCounts.put(host, 1);
										}else{
											hostThreadCounts.put(host, threadCount + 1);
										}
										
										break;
									}
								}
							}
							
							if(url != null){
								HttpDownLoaderImpl down = new HttpDownLoaderImpl();
								HttpUtil.mockFireFox(down);
								down.setIsAutoRedirect(true);
								down.setMaxRedirectTimes(3);
								down.setMaxKeepByteLen(500000L);
								down.setTimeOut(30000);
								down.setMaxRetryTimes(1);
								// host here is the proxy host field set by setProxy, because the
								// loop's local host is out of scope.
								if(host != null){
									down.setProxy(host, port);
								}
								
								down.setDownloadEventListener(new IHttpDownloadEventListener() {
									@Override
									public void complete(DownloadedData data) {
										if(listener != null){
											listener.complete(data);
										}
									}
									
									@Override
									public void error(DownloadedData data, String hint) {
										if(listener != null){
											listener.error(data, hint);
										}
									}
									
									@Override
									public void receive(DownloadedData data, byte[] buffer, int count) {
										if(listener != null){
											listener.receive(data, buffer, count);
										}										
									}
									
									@Override
									public void start(DownloadedData data, EnumDataType dataType) {
										if(listener != null){
											listener.start(data, dataType);
										}											
									}
									@Override
									public boolean redirect(DownloadUrl url) {
										if(listener != null){
											return listener.redirect(url);
										}
										return true;
									}
								});
								
								try {
									down.download(url);
								} catch (Exception e) {
									e.printStackTrace();
									if(listener != null){
										listener.error(down.getData(), e.getLocalizedMessage());
									}
								}
	
								// Gives back the slot taken when the URL was picked and removes
								// the entry at zero, so a missing key means no threads.
								synchronized (hostToDownloadUrls) {
									String host = url.getHost();
									int count = hostThreadCounts.get(host) - 1;
									if(count > 0){
										hostThreadCounts.put(host, count);
									}else {
										hostThreadCounts.remove(host);
									}
								}
							}							
							
							// Every pass sleeps one second, even right after a download.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			t.start();
			runningThreads.add(t);
		}
	}
	
	/**
	 * Checks only queued URLs, so it can return true while taken downloads are still running.
	 */
	public boolean isComplete(){
		synchronized (hostToDownloadUrls) {
			if(!hostToDownloadUrls.isEmpty()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * After stop this falls as each thread finishes its current pass and sleep.
	 */
	public int runningThreadCount(){
		int ret = 0;
		for(Thread t : runningThreads){
			if(t.isAlive())
				++ret;
		}
		return ret;
	}
	
	public void stop(){
		isNeedStop = true;
	}
}
