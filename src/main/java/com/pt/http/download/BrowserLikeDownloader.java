/*
 * Queues download requests and runs each on its own worker thread, capping workers overall and per
 * host. download() only appends to a pending list. A dispatcher thread started by the constructor
 * scans that list every 10 ms, starts a worker when the limits allow, and answers a URL string
 * seen before with its stored result. The pending list's monitor also guards the counters and the
 * result map, while a second lock guards the per-worker records that stop() uses to kill and
 * report workers.
 */
package com.pt.http.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 模拟浏览器下载
 * 
 * 
 */
public class BrowserLikeDownloader {

	private String proxyHost;
	private int proxyPort;

	private String httpUserName;
	private String httpPwd;

	private List<NameValuePair> headParams = new ArrayList<NameValuePair>();

	/**
	 * Passed to each worker as its redirect cap; automatic redirects are always switched on.
	 */
	private int maxRedirectNum = 1;

	private long maxKeepBytes = Integer.MAX_VALUE;

	/**
	 * Handed unchanged to each worker's setTimeOut.
	 */
	private int timeOut = 1000 * 60;

	private int retryTimes = 3;

	/**
	 * Pairs a request with the caller's listener, which may be null.
	 */
	private static class DownUrlInfo {
		DownloadUrl Url;
		IHttpDownloadEventListener Listener;
	}

	/**
	 * 同一个主机级别最大下载线程
	 */
	private int eachHostThreadLimit = 2;

	/**
	 * 同时下载的线程数
	 */
	private int totalThreadLimit = 10;

	/**
	 * Maps a host to its counted workers; a host is removed when its count reaches zero, so a
	 * missing key means zero.
	 */
	Map<String, Integer> hostThreadCount = new HashMap<String, Integer>();

	int threadCount = 0;

	/**
	 * Holds requests waiting for a slot; its monitor is also the lock for hostThreadCount,
	 * threadCount and downloaded.
	 */
	List<DownUrlInfo> needDownloadUrls = new LinkedList<DownUrlInfo>();
	/**
	 * Maps a URL string to its result; a key mapped to null marks a download in progress, so later
	 * requests for that URL wait instead of starting another.
	 */
	Map<String, DownloadedData> downloaded = new HashMap<String, DownloadedData>();

	/**
	 * These three lists grow together, one entry per worker, so one index names a worker's thread,
	 * downloader and listener; _startedThreadData's monitor guards all three.
	 */
	List<Thread> _startedThreads = new ArrayList<Thread>();
	List<HttpDownLoaderImpl> _startedThreadData = new ArrayList<HttpDownLoaderImpl>();
	List<IHttpDownloadEventListener> _startedThreadListener = new ArrayList<IHttpDownloadEventListener>();

	Thread downThread;
	Set<Thread> runningThreads = new HashSet<Thread>();

	/**
	 * Declared volatile because the dispatcher and workers read it while stop() sets it from
	 * another thread.
	 */
	volatile boolean needStop = false;

	/**
	 * The total limit comes first, then the per-host limit.
	 */
	public BrowserLikeDownloader(int totalThreardLimit, int eachHostThreadLimit) {
		this.eachHostThreadLimit = eachHostThreadLimit;
		this.totalThreadLimit = totalThreardLimit;
		this.initial();
	}

	public BrowserLikeDownloader() {

		this.initial();
	}

	private void initial() {
		downThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (needStop == false) {
					synchronized (needDownloadUrls) {
						if (!needDownloadUrls.isEmpty()) {
							Iterator<DownUrlInfo> iter = needDownloadUrls
									.iterator();
							while (iter.hasNext()) {
								DownUrlInfo info = iter.next();
								// Example: the queue holds URL A twice. The first A starts and
								// marks A in progress. The second finds null, stays queued and is
								// rechecked each pass until the first stores its data, then gets
								// complete with that same data.
								if (downloaded.containsKey(info.Url.getUrl())) {
									DownloadedData data = downloaded
											.get(info.Url.getUrl());
									if (data != null) {
										if (info.Listener != null)
											info.Listener.complete(data);
										iter.remove();
									}
									continue;
								}

								if (checkIfCanDownload(info) == true) {
									// The placeholder goes in before the worker starts, so a
									// duplicate later in this same scan already sees the URL as in
									// progress.
									downloaded.put(info.Url.getUrl(), null);
									download(info);
									iter.remove();
								}
							}

						}
					}

					try {
						// The pause sets how often the queue is rescanned, so a new request may
						// wait up to about 10 ms before it starts.
						Thread.sleep(10);
					} catch (Exception e) {
					}

				}
			}
		});
		downThread.start();
	}

	public void download(String url, String ref,
			IHttpDownloadEventListener listener) {
		DownloadUrl du = new DownloadUrl(url);
		du.setRef(ref);
		download(du, listener);
	}

	/**
	 * After stop() a request is refused at once: the listener, if any, gets error with a new
	 * DownloadedData holding just this URL, and nothing is queued.
	 */
	public void download(DownloadUrl url, IHttpDownloadEventListener listener) {
		if (needStop) {
			if (listener != null) {
				DownloadedData d = new DownloadedData();
				d.setUrl(url);
				listener.error(d, "downloader stoped!");
			}
			return;
		}

		DownUrlInfo info = new DownUrlInfo();
		info.Url = url;
		info.Listener = listener;

		synchronized (needDownloadUrls) {
			needDownloadUrls.add(info);
		}
	}

	/**
	 * 停止所有下载线程
	 */
	public void stop() {
		needStop = true;

		// 统计花费时间
		synchronized (_startedThreadData) {
			// Only workers still alive are killed and reported here.
			for (int idx = 0; idx < _startedThreads.size(); ++idx) {
				Thread t = _startedThreads.get(idx);
				if (!t.isAlive())
					continue;

				// 结束线程，
				t.stop();

				// 记录花费时间
				// Time points recorded so far are collected for the killed thread before its
				// listener hears about it.
				DownloadedData data = _startedThreadData.get(idx).getData();

				HttpDownLoaderImpl.collectTime(t.getId(), data);

				// 杀死后会进行回调
				if (_startedThreadListener.get(idx) != null)
					_startedThreadListener.get(idx).error(data, "killed");
			}
			_startedThreads.clear();
			_startedThreadListener.clear();
			_startedThreadData.clear();
		}

		// Workers check needStop before releasing their slots, so these cleared counters are not
		// decremented afterwards.
		synchronized (needDownloadUrls) {
			hostThreadCount.clear();
			needDownloadUrls.clear();
			downloaded.clear();
			threadCount = 0;
		}
		synchronized (runningThreads) {
			runningThreads.clear();
		}
	}

	/**
	 * True only when nothing is queued and no worker is counted; a worker stays counted until
	 * after its listener callbacks return.
	 */
	public boolean isComplete() {
		boolean ret = false;
		synchronized (needDownloadUrls) {
			if (needDownloadUrls.isEmpty() && threadCount == 0)
				ret = true;
		}
		return ret;
	}

	public int getWaitingTaskCount() {
		int ret = 0;
		synchronized (needDownloadUrls) {
			ret = needDownloadUrls.size();
		}
		return ret;
	}

	public String getHttpUserName() {
		return httpUserName;
	}

	public void setHttpUserName(String httpUserName) {
		this.httpUserName = httpUserName;
	}

	public String getHttpPwd() {
		return httpPwd;
	}

	public void setHttpPwd(String httpPwd) {
		this.httpPwd = httpPwd;
	}

	/**
	 * Returns the live list; each worker reads it when it starts, so headers added later reach
	 * only later workers.
	 */
	public List<NameValuePair> getHeadParams() {
		return headParams;
	}

	public void addHeadParam(String name, String value) {
		headParams.add(new NameValuePair(name, value));
	}

	public int getMaxRedirectNum() {
		return maxRedirectNum;
	}

	public void setMaxRedirectNum(int maxRedirectNum) {
		this.maxRedirectNum = maxRedirectNum;
	}

	public int getEachHostThreadLimit() {
		return eachHostThreadLimit;
	}

	public void setEachHostThreadLimit(int eachHostThreadLimit) {
		this.eachHostThreadLimit = eachHostThreadLimit;
	}

	public int getTotalThreadLimit() {
		return totalThreadLimit;
	}

	public void setTotalThreadLimit(int totalThreadLimit) {
		this.totalThreadLimit = totalThreadLimit;
	}

	public long getMaxKeepBytes() {
		return maxKeepBytes;
	}

	public void setMaxKeepBytes(long maxKeepBytes) {
		this.maxKeepBytes = maxKeepBytes;
	}

	public void setTimeout(int timeout) {
		this.timeOut = timeout;
	}

	/**
	 * Runs on the dispatcher under the pending list's lock. Example with limits 10 and 2: nine
	 * workers, two on this host, gives false; nine workers, none on this host, gives true; ten
	 * workers gives false for any host.
	 */
	private boolean checkIfCanDownload(DownUrlInfo info) {
		if (threadCount >= totalThreadLimit)
			return false;
		String host = info.Url.getHost();
		if (hostThreadCount.containsKey(host)) {
			if (hostThreadCount.get(host) >= eachHostThreadLimit)
				return false;
			return true;
		} else {
			return true;
		}
	}

	/**
	 * The caller holds the pending list's lock, so the counter increments below happen together
	 * with the limit check that allowed them.
	 */
	private void download(final DownUrlInfo info) {
		Thread cur = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (runningThreads) {
					runningThreads.add(Thread.currentThread());
				}

				DownloadUrl url = info.Url;
				HttpDownLoaderImpl down = new HttpDownLoaderImpl();
				synchronized (_startedThreadData) {
					// 记录该线程下载数据，以备停止时进行时间统计
					_startedThreadData.add(down);
					_startedThreadListener.add(info.Listener);
					_startedThreads.add(Thread.currentThread());
				}
				// Settings are read when the worker runs, so later setter calls affect only
				// workers started afterwards.
				HttpUtil.mockFireFox(down);
				down.setProxy(proxyHost, proxyPort);
				down.setUserAuthentication(httpUserName, httpPwd);
				for (NameValuePair nv : headParams) {
					down.setRequestHeadParam(nv.getName(), nv.getValue());
				}

				down.setIsAutoRedirect(true);
				down.setMaxRedirectTimes(maxRedirectNum);
				down.setMaxKeepByteLen(maxKeepBytes);
				down.setTimeOut(timeOut);
				down.setMaxRetryTimes(retryTimes);

				down.setDownloadEventListener(new IHttpDownloadEventListener() {

					@Override
					public boolean redirect(DownloadUrl url) {
						// With no caller listener, the redirect question is answered with true.
						if (info.Listener != null)
							return info.Listener.redirect(url);
						return true;
					}

					@Override
					public void complete(DownloadedData data) {
						if (info.Listener != null)
							info.Listener.complete(data);
						synchronized (needDownloadUrls) {
							// Replacing the in-progress null lets the dispatcher answer queued
							// duplicates of this URL.
							downloaded.put(data.getUrl().getUrl(), data);
						}
					}

					@Override
					public void error(DownloadedData data, String hint) {
						if (info.Listener != null)
							info.Listener.error(data, hint);

					}

					@Override
					public void receive(DownloadedData data, byte[] buffer,
							int count) {
						if (info.Listener != null)
							info.Listener.receive(data, buffer, count);
					}

					@Override
					public void start(DownloadedData data, EnumDataType dataType) {
						if (info.Listener != null)
							info.Listener.start(data, dataType);

					}
				});

				try {
					down.download(url);
				} catch (Exception e) {
					System.out.println(url);
					e.printStackTrace();
					// On a thrown exception the listener gets the downloader's current data, and
					// that data is stored for the URL so queued duplicates stop waiting.
					if (info.Listener != null)
						info.Listener.error(down.getData(),
								e.getLocalizedMessage());
					synchronized (needDownloadUrls) {
						downloaded.put(down.getData().getUrl().getUrl(),
								down.getData());
					}
				}

				synchronized (runningThreads) {
					runningThreads.remove(Thread.currentThread());
				}
				// Releases this thread's slots. The host entry exists because download() created
				// it before starting the thread, unless stop() has already reset every count.
				String host = url.getHost();
				synchronized (needDownloadUrls) {
					// After stop() the counters are already cleared, so returning here leaves them
					// untouched.
					if (needStop)
						return;
					--threadCount;
					// Example: two workers on a host give a count of 2; the first to finish stores
					// 1, the second removes the host.
					int count = hostThreadCount.get(host).intValue() - 1;
					if (count <= 0) {
						hostThreadCount.remove(host);
					} else {
						hostThreadCount.put(host, count);
					}
				}
			}
		});

		// The counts rise before the thread starts, so a worker's decrement always follows its own
		// increment.
		String host = info.Url.getHost();
		if (!hostThreadCount.containsKey(host)) {
			hostThreadCount.put(host, 1);
		} else {
			hostThreadCount.put(host, hostThreadCount.get(host) + 1);
		}

		++threadCount;

		cur.start();
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
}
