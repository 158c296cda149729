/*
 * Downloads a URL through Apache Commons HttpClient, following redirects itself, and fills a
 * DownloadedData with the status, headers, cookies, body and per-phase timings. Each public
 * download method ends in download(DownloadUrl), which calls download1 once per hop, asks
 * getRedirectFromRespHead for the next address, and asks the listener whether to follow it.
 * download1 builds a new GET or POST from the instance's timeout, encoding, headers, credentials
 * and proxy settings, runs it on the shared m_client, and reads the body within the length limits.
 * Once the request is sent, download1 closes the connection and calls collectTime, which turns the
 * thread's TimeCollector points and DataCollector byte counts into durations. m_client keeps its
 * cookie state across calls, and the getters read what m_method and m_client hold from the last
 * request.
 */
package com.pt.http.download;

import com.pt.http.DataCollector;
import com.pt.http.GSocketFactory;
import com.pt.http.TimeCollector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.EncodingUtil;

public class HttpDownLoaderImpl
	extends HttpDownLoader
{
	/**
	 * Registration changes the process-wide protocol table, so every HttpClient in the JVM, not
	 * only this class, uses GSocketFactory once this class is loaded.
	 */
	static
	{
		// 所有连接都经过记录时间点和字节数的套接字
		Protocol.registerProtocol("http", new Protocol("http", new GSocketFactory(), 80));
		Protocol.registerProtocol("https", new Protocol("https", new GSocketFactory.Secure(), 443));
	}

	public HttpDownLoaderImpl()
	{
		// The true argument makes the manager close its connection each time it is released, so
		// sockets are not reused between downloads; close() also shuts the manager down after each
		// request.
		m_client.setHttpConnectionManager(new SimpleHttpConnectionManager(true));

		m_method = null;
		m_oldCookie = null;
		
		//设置连接参数
		HttpUtil.setStandardClientParam(m_client.getParams());
	}

	/**
	 * Repeats the whole download, redirects included, for the DownloadUrl kept from the previous
	 * call, and throws if none was set.
	 */
	public DownloadedData download()
		throws Exception
	{
		if ( m_url==null )
			throw new Exception("download url can't be null!");

		return download(m_url);
	}


	/**
	 * Only the address of the kept DownloadUrl is replaced, so its method, parameters, ETag and
	 * other fields from the previous call are reused.
	 */
	public DownloadedData download(String url)
		throws Exception
	{
		m_url.setUrl(url);
		return download();
	}

	
	/**
	 * Body bytes counted for the current hop, reset to 0 by download1 and capped at m_maxLen;
	 * transient keeps it out of Java serialization.
	 */
	transient long m_downloadedBytes;

	public DownloadedData download(DownloadUrl url)
		throws Exception
	{
		if ( url==null )
			throw new Exception("download url can't be null!");

		// Kept so download() can repeat this call and so download1 can read the starting host when
		// it sets credentials.
		m_url = url;
		
		m_data = new DownloadedData();
		m_data.setUrl(url);
		m_data.setStartTime(System.currentTimeMillis());

		String dirUrl;
		try
		{
			// 处理重定向
			DownloadUrl downUrl = new DownloadUrl();
			// The fields are copied into a separate DownloadUrl so each hop can rewrite them while
			// the caller's object stays recorded as m_data's URL.
			downUrl.setETag(url.getETag());
			downUrl.setLastModifiedTime(url.getLastModifiedTime());
			downUrl.setRef(url.getRef());
			downUrl.setUrl(url.getUrl());
			downUrl.setMethod(url.getMethod());
			downUrl.setParams(url.getParams());
			downUrl.setAppendData(url.getAppendData());
			downUrl.setUserObj(url.getUserObj());

			List<String> redirectUrls = m_data.getRedirectUrls();

			TimeCollector.addTimePoint("download.start");
			// Byte counts start at 0, so a connection that never opens reports none.
			DataCollector.getInstance().addData("stream.input", 0L);
			DataCollector.getInstance().addData("stream.output", 0L);
			TimeCollector.addTimePoint("download.redirect.start");
			// The loop runs m_maxRedirectTimes + 1 times. With 3, k passes the test at 3, 2, 1 and
			// 0 and fails at -1, which allows one first request plus three redirects. If the
			// budget runs out, the last response's data is returned.
			for (int k = m_maxRedirectTimes; k-- >= 0;)
			{
				m_data.reset();

				redirectUrls.add(downUrl.getUrl());
				download1(downUrl);

				// With auto-redirect off, the first response is final whatever its status.
				if ( !m_isAutoRedirect )
				{
					if ( m_listener!=null )
						m_listener.complete(m_data);
					
					break;
				}

				dirUrl = getRedirectFromRespHead(downUrl);
				if ( m_listener!=null && dirUrl == null )
					m_listener.complete(m_data);

				if ( dirUrl == null )
					break;

				// Each later hop is a plain GET. Conditional headers, form parameters and body are
				// dropped, and the previous address becomes the Referer, so a POST answered by 302
				// is followed by a GET to the Location.
				downUrl.setETag(null);
				downUrl.setLastModifiedTime(null);
				downUrl.setRef(downUrl.getUrl());
				downUrl.setUrl(dirUrl);
				downUrl.setAppendData(null);
				downUrl.setParams(null);
				downUrl.setMethod(EnumHttpRequestMethod.Get);

				// A listener returning false stops the loop and leaves m_data holding the redirect
				// response itself.
				if ( m_listener==null || m_listener.redirect(downUrl) )
					TimeCollector.addTimePoint("download.redirect.end");
				else
					break;

			}

			return m_data;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	private DownloadedData download1(DownloadUrl downUrl)
		throws Exception
	{
		m_downloadedBytes = 0L;
		
		m_data.setLastUrl(downUrl);
		
		EnumHttpRequestMethod methodType = downUrl.getMethod();
		// Only GET and POST are built, and other method types fail here. Failures before the try
		// below, such as this one, a null URL or a bad URI, skip both the close and collectTime.
		if ( methodType == EnumHttpRequestMethod.Get )
			m_method = new GetMethod();
		else if ( methodType == EnumHttpRequestMethod.Post )
			m_method = new PostMethod();
		else
			throw new Exception("not implemented request method(" + downUrl.getMethod() + ").");

		if ( downUrl.getUrl()==null )
		{
			throw new Exception("url can't be null!");
		}

		String reqUrl = downUrl.getUrl();
		try
		{
			// This sets a process-wide default in HttpClient's URI class, so other URI objects are
			// affected too. A failure is ignored and the previous default stays.
			URI.setDefaultProtocolCharset(m_urlEncoding);
		}
		catch (Exception e)
		{
			// do nothing
		}
		reqUrl = HttpUtil.urlEncoding(reqUrl, m_urlEncoding);
		// The true flag makes URI take the string as already escaped, which is why it is encoded
		// first.
		URI uri = new URI(reqUrl, true);
		m_method.setURI(uri);

		HttpClientParams clientParams = m_client.getParams();
		// The same m_timeout serves as the connect timeout and the read timeout, on both the
		// client and the connection manager parameters.
		clientParams.setSoTimeout(m_timeout);
		
		HttpConnectionParams httpParams = m_client.getHttpConnectionManager().getParams();
		httpParams.setTcpNoDelay(true);
		httpParams.setConnectionTimeout(m_timeout);
		// A linger of 0 makes a closing socket drop at once without waiting for unsent data.
		httpParams.setLinger(0);
		httpParams.setSoTimeout(m_timeout);
		httpParams.setStaleCheckingEnabled(false);
		
		// 设置接受的内容，这边统一设置下
		HttpUtil.setAcceptInfo(m_method);

		// 设置是否自动重定向，这边由自已处理
		m_method.setFollowRedirects(false);
		
		// 设置请求参数
		NameValuePair[] params = downUrl.getParams();
		// Parameters go into the query string for GET and into a form-encoded body for POST, both
		// using m_urlEncoding.
		if ( params != null )
		{
			if ( methodType == EnumHttpRequestMethod.Get || methodType == EnumHttpRequestMethod.Delete
				|| methodType == EnumHttpRequestMethod.Head || methodType == EnumHttpRequestMethod.Options
				|| methodType == EnumHttpRequestMethod.Put
			)
			{
				m_method.setQueryString(EncodingUtil.formUrlEncode(params, m_urlEncoding));
			}
			else if ( methodType == EnumHttpRequestMethod.Post )
			{
				PostMethod postMethod = (PostMethod) m_method;
				postMethod.setRequestBody(params);
			}
		}

		// 设置重试句柄
		HttpMethodRetryHandlerImpl retryHandler = new HttpMethodRetryHandlerImpl();
		// Only m_retryTimes is passed, and m_retryInterval stays 0, so retries follow at once. The
		// handler is set on the client parameters, where each new method picks it up.
		retryHandler.m_retryTimes = m_retryTimes;
		m_client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);

		if ( m_reqestParams != null )
		{
			// Headers saved by setRequestHeadParam are applied to every request, redirects
			// included. setRequestHeader replaces an earlier header of the same name, so the last
			// value added for a name wins.
			for (NameValuePair nv : m_reqestParams)
			{
				m_method.setRequestHeader(nv.getName(), nv.getValue());
			}
		}

		// 设置ETag,Last-Modified和referer: on this request only, over the headers set above
		if ( downUrl.getETag() != null )
			m_method.setRequestHeader("If-None-Match", downUrl.getETag());

		if ( downUrl.getLastModifiedTime() != null )
			m_method.setRequestHeader("If-Modified-Since", downUrl.getLastModifiedTime());

		if ( downUrl.getRef() != null )
			m_method.setRequestHeader("Referer", downUrl.getRef());
		
		byte[] appendData = downUrl.getAppendData();
		if ( appendData != null )
		{
			// 设置追加数据
			if ( methodType == EnumHttpRequestMethod.Post || methodType == EnumHttpRequestMethod.Put )
			{
				EntityEnclosingMethod enMethod = (EntityEnclosingMethod) m_method;
				enMethod.setRequestEntity(new ByteArrayRequestEntity(appendData));
			}
		}

		// 设置用户相关
		if ( m_user!=null )
		{
			// These credentials apply to any realm, but only on the host and port that the download
			// started with, not on a host reached through a redirect.
			URL start = new URL(m_url.getUrl());
			m_client.getState().setCredentials(
				new AuthScope(start.getHost(), start.getPort() < 0 ? start.getDefaultPort() : start.getPort(), AuthScope.ANY_REALM),
				new UsernamePasswordCredentials(m_user, m_psd)
			);
		}

		// 设置代理服务器
		if ( m_proxyHost != null)
		{
			// The proxy stays on m_client's host configuration for later downloads, and proxy
			// credentials apply to any proxy host, port and realm.
			m_client.getHostConfiguration().setProxy(m_proxyHost, m_proxyPort);

			if ( m_proxyUserName != null )
			{
				m_client.getState().setProxyCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
					new UsernamePasswordCredentials(m_proxyUserName, m_proxyUserPsd)
				);
			}
		}

		// 设置文档编码
		m_client.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, m_urlEncoding);
		m_client.getParams().setParameter(HttpMethodParams.HTTP_ELEMENT_CHARSET, m_urlEncoding);

		// 为处理重定向时进行COOKIE对比准备
		m_oldCookie = m_client.getState().getCookies();
		
		// 下载
		Exception excp = null;
		// From here on, failures are held in excp so the finally block can close the connection
		// and collect timings before the exception is rethrown.
		try
		{
			m_client.executeMethod(m_method);

			// Status, cookies and all response headers are recorded before the status checks, so
			// they are present for 304 and error responses too.
			m_data.setStatusCode(m_method.getStatusCode());
			m_data.setCookie(HttpUtil.toCookie(m_client.getState().getCookies()));
			for (Header h : m_method.getResponseHeaders())
			{
				m_data.addRespHeader(h.getName(), h.getValue());
			}

			m_data.setActualUrl(getActualUrl(downUrl));

			// For 304 and for status 400 or above, the body is not read. The type, raw data and
			// length stay as reset; the timing is still collected in the finally block below.
			if ( m_method.getStatusCode() == 304 )
			{
				TimeCollector.addTimePoint("download.end");
				close();
				return m_data;
			}

			if ( m_method.getStatusCode() >= 400 )
			{
				TimeCollector.addTimePoint("download.end");
				close();
				return m_data;
			}
			

			// dataType stays null when there is no Content-Type header, and the listener's start
			// sees that null.
			EnumDataType dataType = null;
			Header type = m_method.getResponseHeader("Content-Type");
			if ( type!=null )
				dataType = HttpUtil.getDataType(type.getValue());
			
			m_data.setType(dataType);
			boolean dataNotDownloadComplete = false;

			byte[] dataIn = null;

			// start runs before the first read. receive gets each whole chunk before it is trimmed
			// to m_maxLen, so a listener can see bytes past the limit.
			if ( m_listener!=null )
				m_listener.start(m_data, dataType);

			InputStream in = m_method.getResponseBodyAsStream();
			if (in != null)
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 10];
				int num = 0;

				long readedNum = 0;
				long keepNum = 0;
				
				// The loop stops once m_maxLen bytes are counted. For example, with m_maxLen 25000
				// and 10240-byte reads, the third read is cut to 4520 bytes and
				// dataNotDownloadComplete is set. A body of exactly m_maxLen bytes still counts as
				// complete; one with a byte left after the limit does not.
				while ((readedNum < m_maxLen) && (num = in.read(buffer)) > 0)
				{
					if ( m_listener!=null )
						m_listener.receive(m_data, buffer, num);

					// 如果下载的字节数大于限制,则丢弃后面的
					if (readedNum + num > m_maxLen)
					{
						num = (int) (m_maxLen - readedNum);
						dataNotDownloadComplete = true;
					}
					
					// 如果存储的量小于设定的值,则保存
					if ( keepNum < m_maxKeepByteLen)
					{
						// Storage has its own cap, m_maxKeepByteLen, which can be lower than
						// m_maxLen. With a 15000-byte keep limit and 10240-byte reads, the second
						// read keeps 4760 bytes, and later reads are counted but not stored.
						int newNum = num;
						if (keepNum + newNum > m_maxKeepByteLen)
							newNum = (int)(m_maxKeepByteLen - keepNum);
						data.write(buffer, 0, newNum);
						keepNum += newNum;
					}
						
					readedNum += num;
					m_downloadedBytes = readedNum;
				}
				// The one-byte probe runs only when the counting limit was reached. Any byte found
				// marks the data incomplete and is discarded.
				if ( readedNum >= m_maxLen && in.read() >= 0 )
					dataNotDownloadComplete = true;
				in.close();

				// When the body stream is null, raw data stays null and the full length stays 0.
				dataIn = data.toByteArray();
			}
			
			TimeCollector.addTimePoint("download.end");
			
			m_data.setRawData(dataIn);
			// Integrity reflects only the m_maxLen cut. A body trimmed only by m_maxKeepByteLen is
			// still marked complete, and the full length is the counted bytes, not the kept ones.
			m_data.setDataIntegrity(!dataNotDownloadComplete);
			m_data.setFullDataLen(m_downloadedBytes);
		}
		catch (Exception e)
		{
			excp = e;
		}
		finally
		{
			close();
			// Timing is recorded on every way out, even when the request failed, and then the
			// failure is rethrown.
			collectTime(Thread.currentThread().getId(), m_data);
		}

		if ( excp != null )
			throw excp;

		return m_data;
	}
	
	/**
	 * A point older than the thread's download.start belongs to an earlier download, so it counts
	 * as missing (-1), like a point never set.
	 */
	private static long getDownloadTimePoint(long threadId, String key)
	{
		long pt = TimeCollector.getTimePoint(threadId, key);
		return pt < TimeCollector.getTimePoint(threadId, "download.start") ? -1 : pt;
	}

	/**
	 * Each duration is end minus start, plus 900000, divided by 1000000, so a remainder of 100000
	 * or more rounds up: a difference of 2100000 gives 3, and one of 2050000 gives 2. A duration
	 * is set only when its end point is later than its start point.
	 */
	public static void collectTime(long threadId, DownloadedData data)
	{
		long pt1, pt2;
		
		pt1 = getDownloadTimePoint(threadId, "download.dns.start");
		pt2 = getDownloadTimePoint(threadId, "download.dns.end");
		if ( pt2 > pt1 )
			data.setDnsTime((pt2-pt1+900000L)/1000000L);

		// 连接
		pt2 = getDownloadTimePoint(threadId, "download.conn.end");
		pt1 = getDownloadTimePoint(threadId, "download.conn.start");
		if ( pt2 > pt1 )
			data.setConnTime((pt2-pt1+900000L)/1000000L);

		// SSL shake
		pt2 = getDownloadTimePoint(threadId, "download.ssl.shake.end");
		pt1 = getDownloadTimePoint(threadId, "download.ssl.shake.start");
		if ( pt2 > pt1 )
			data.setSslShakeTime((pt2-pt1+900000L)/1000000L);

		// client request(send part)
		pt2 = getDownloadTimePoint(threadId, "download.req.sent.end");
		pt1 = getDownloadTimePoint(threadId, "download.req.sent.start");
		if ( pt2 > pt1 )
			data.setReqSentTime((pt2-pt1+900000L)/1000000L);

		// server response(TTFB)
		long pt3 = getDownloadTimePoint(threadId, "download.rsp.recv.start");
		// Time to first byte runs from the end of sending the request to the first response byte;
		// pt2 still holds req.sent.end here.
		if ( pt3 > pt2 )
			data.setRespFirstTime((pt3-pt2+900000L)/1000000L);

		// client response(receive body)
		long pt4 = getDownloadTimePoint(threadId, "download.end");
		// The body phase runs from the first response byte to download.end.
		if ( pt4 > pt3 )
			data.setRespRestTime((pt4 - pt3 + 900000L) / 1000000L);

		// TOTAL
		pt2 = getDownloadTimePoint(threadId, "download.start");
		if ( pt4 > pt2 )
			data.setTotalTime((pt4-pt2+900000L)/1000000L);

		// Redirect
		pt1 = getDownloadTimePoint(threadId, "download.redirect.end");
		pt2 = getDownloadTimePoint(threadId, "download.redirect.start");
		// Redirect time runs from download.redirect.start to download.redirect.end, which
		// download() records each time a redirect is followed.
		if ( pt1 > pt2 )
			data.setRedirectTime((pt1-pt2+900000L)/1000000L);

		// try to close conn
		pt1 = getDownloadTimePoint(threadId, "download.close.conn.end");
		pt2 = getDownloadTimePoint(threadId, "download.close.conn.start");
		if ( pt1 > pt2 )
			data.setCloseConnTime((pt1-pt2+900000L)/1000000L);

		// Points above 0 are also stored as absolute values; a missing point is -1 and is skipped.
		if ( pt4 > 0 )
			data.setEndTimePoint(pt4);

		if ( pt3 > 0 )
			data.setFirstBytesTimePoint(pt3);

		// The byte counts default to the 0 stored at download.start. The values must be Long, or
		// the casts throw.
		Object obj = DataCollector.getInstance().getData(threadId, "stream.input");
		if ( obj != null )
			data.setSocketInputBytes((Long) obj);

		obj = DataCollector.getInstance().getData(threadId, "stream.output");
		if ( obj != null )
			data.setSocketOutputBytes((Long) obj);
	}

	private void close()
	{
		// Releasing and then shutting down the manager closes the socket even when the body was
		// not fully read, as after the m_maxLen cut. closeIdleConnections then closes anything
		// idle longer than 1 ms.
		m_method.releaseConnection();

		HttpConnectionManager hcm = m_client.getHttpConnectionManager();
		if ( hcm instanceof SimpleHttpConnectionManager )
		{
			SimpleHttpConnectionManager m = (SimpleHttpConnectionManager) hcm;
			m.shutdown();
		}

		hcm.closeIdleConnections(1);
	}
	
	private String getRedirectFromRespHead(DownloadUrl url)
	{
		String ret = null;

		if ( m_method instanceof GetMethod || m_method instanceof PostMethod
				|| m_method instanceof HeadMethod )
		{
			int status = m_method.getStatusCode();
			if ( status == 301 || status == 302
				|| status == 307 )
			{
				Header locationHeader = m_method.getResponseHeader("Location");
				if ( locationHeader != null )
				{
					String location = locationHeader.getValue();
					
					if ( location == null )
						return ret;
					
					try
					{
						URL original = new URL(url.getUrl());
						URL target = new URL(original, location);	// Resolve location relative to original URL					
						ret = target.toExternalForm();
					}
					catch (Exception e)
					{
						// 无效的跳转地址,不进行重定向
					}
				}
			}
		}
		
		return ret;
	}

	/** 获取请求头字段 */
	public String getRequestHeadParam(String name)
	{
		String ret = null;
		// Reads the header from the last built request; the result is null before any download or
		// when the header is absent.
		if ( m_method != null && m_method.getRequestHeader(name)!=null )
			ret = m_method.getRequestHeader(name).getValue();

		return ret;
	}


	/** 获取新的Cookies */
	public Cookie[] getResponseCookies()
	{
		Cookie[] ret = null;
		
		// A cookie counts as new only when that same object was not in the snapshot taken before
		// the last request; the comparison is by reference, not by name or value. The result is
		// null when nothing is new, and all current cookies when there was no snapshot.
		Cookie[] newCookies = m_client.getState().getCookies();
		if ( m_oldCookie==null || newCookies==null )
		{
			ret = newCookies;
		}
		else
		{
			List<Cookie> li = new ArrayList<Cookie>();
			for (int i = 0; i < newCookies.length; i++)
			{
				Cookie n = newCookies[i];
				boolean isNew = true;
				for (int j = 0; j < m_oldCookie.length; j++)
				{
					if ( n == m_oldCookie[j] )
					{
						isNew = false;
						break;
					}
				}
				
				if ( isNew )
					li.add(n);
			}

			if ( li.size() > 0 )
			{
				int len = li.size();
				ret = new Cookie[len];
				for (int i = 0; i < len; i++)
					ret[i] = li.get(i);
			}
			else
			{
				ret = null;
			}
		}

		return ret;
	}

	/** 获取返回头字段 */
	public String getResponseHeadParam(String name)
	{
		String ret = null;
		if ( m_method != null && m_method.getResponseHeader(name)!=null )
			ret = m_method.getResponseHeader(name).getValue();

		return ret;
	}

	public NameValuePair[] getResponseHeadParams()
	{
		NameValuePair[] ret = null;
		
		// Null before any download; otherwise the last response's headers in order, with
		// duplicates kept.
		if ( m_method != null )
		{
			Header[] hs = m_method.getResponseHeaders();
			int len = hs.length;
			ret = new NameValuePair[len];
			for (int i = 0; i < len; i++)
			{
				ret[i] = new NameValuePair(hs[i].getName(), hs[i].getValue());
			}
		}

		return ret;
	}

	/** 设置COOKIES */
	public void setRequestCookies(Cookie[] cookies)
	{
		// Replaces the client's whole cookie state instead of merging into it, and that state is
		// sent on every later request and redirect.
		m_client.getState().clearCookies();
		m_client.getState().addCookies(cookies);
	}
	
	/** 设置头字段 */
	public void setRequestHeadParam(String name, String value)
	{
		// Entries are kept for every later request, and this class never removes them.
		if ( m_reqestParams==null )
			m_reqestParams = new ArrayList<NameValuePair>();
		
		m_reqestParams.add(new NameValuePair(name, value));
	}

	public Cookie[] getAllCookies()
	{
		// Includes cookies from earlier downloads and from setRequestCookies, since the client's
		// state persists.
		return m_client.getState().getCookies();
	}

	class HttpMethodRetryHandlerImpl
		implements HttpMethodRetryHandler
	{
		int m_retryTimes = 0;
		int m_retryInterval = 0;

		/**
		 * A retry is allowed while executionCount is at most m_retryTimes. With 2, the first and
		 * second failures are retried and the third ends it, three tries in all. Only the listed
		 * socket and protocol exception types and their subclasses are retried, after sleeping
		 * m_retryInterval milliseconds.
		 */
		public boolean retryMethod(HttpMethod method, IOException exception, int executionCount)
		{
			if ( executionCount > m_retryTimes  )
				return false;

			boolean ret = false;
			if ( ConnectException.class.isInstance(exception)
				|| HttpRetryException.class.isInstance(exception)
				|| NoRouteToHostException.class.isInstance(exception)
				|| ProtocolException.class.isInstance(exception)
				|| SocketException.class.isInstance(exception)
				|| SocketTimeoutException.class.isInstance(exception)
			)
			{
				ret = true;
			}

			if ( !ret )
				return false;

			try
			{
				Thread.sleep(m_retryInterval);
			}
			catch (Exception e)
			{
				// ignore ..
			}

			return true;
		}
	}
	
	/**
	 * Compares the method's URI string, with any fragment appended, to the requested address,
	 * ignoring case. If encoding changed the address, the method's form is returned; otherwise the
	 * requested string is. The result is null when no request was built or reading the URI fails.
	 */
	public String getActualUrl(DownloadUrl url)
	{
		if ( m_method !=null )
		{
			try
			{
				URI now = m_method.getURI();
				String strNow = now.toString();
				String fragment = now.getFragment();

				if ( fragment != null && fragment.length()>0 )
					strNow += "#" + fragment;

				
				if ( !strNow.equalsIgnoreCase(url.getUrl()) )
					return strNow;
				else
					return url.getUrl();
			}
			catch (Exception e)
			{
				// ignore ..
				return null;
			}
		}
		else
			return null;
	}
	
	/**
	 * Call only after a download has built m_method; the status is that of the last hop.
	 */
	public int getStatus()
	{
		return m_method.getStatusCode();
	}
	
	public String getStatusText()
	{
		return m_method.getStatusText();
	}

	/**
	 * Counts only the last hop, so after redirects it covers the final response.
	 */
	public long getDownloadedBytes()
	{
		return m_downloadedBytes;
	}
	
	

	/**
	 * One client per instance, so cookie state, credentials and proxy settings carry over from one
	 * download to the next.
	 */
	HttpClient m_client = new HttpClient();	
	/**
	 * The request of the most recent hop, kept after close so the status and header getters can
	 * still read it.
	 */
	HttpMethodBase m_method;
	/**
	 * Cookie snapshot taken just before the last request, used by getResponseCookies.
	 */
	Cookie[] m_oldCookie;

	List<NameValuePair> m_reqestParams;
}
