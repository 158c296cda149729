package com.pt.http.download;

import java.nio.charset.Charset;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.NameValuePair;

/**
 * 网页下载器的模板
 * 
 */
public abstract class HttpDownLoader {

	/**
	 * http方法
	 * 
	 */
	public enum EnumHttpRequestMethod {
		/**
		 * Get方法
		 */
		Get,
		/**
		 * Post方法
		 */
		Post,
		/**
		 * Head
		 */
		Head,
		/**
		 * Delete
		 */
		Delete,
		/**
		 * Options
		 */
		Options,
		/**
		 * Put
		 */
		Put
	}

	/**
	 * 待下载的地址对象
	 */
	protected DownloadUrl m_url = new DownloadUrl();

	/**
	 * 最大下载数据长度，默认是无限长
	 */
	protected long m_maxLen = Long.MAX_VALUE;

	/**
	 * 最大保持的数据字节长度，默认是无限长
	 */
	protected long m_maxKeepByteLen = Long.MAX_VALUE;

	/**
	 * 地址编码，默认使用系统环境设置
	 */
	protected String m_urlEncoding = Charset.defaultCharset().name();

	/**
	 * 是否在发生重定向时自动重定向
	 */
	protected boolean m_isAutoRedirect = true;

	/**
	 * 代理服务器名称
	 */
	protected String m_proxyHost;

	/**
	 * 代理服务器端口
	 */
	protected int m_proxyPort;

	/**
	 * 代理服务器用户名称
	 */
	protected String m_proxyUserName;

	/**
	 * 代理用户密码
	 */
	protected String m_proxyUserPsd;

	/**
	 * 最大重试次数，默认为3次
	 */
	protected int m_retryTimes = 3;

	/**
	 * 最大跟踪重定向次数，默认为3次
	 */
	protected int m_maxRedirectTimes = 3;

	/**
	 * 访问用户名，在目标服务器需要授权时设置
	 */
	protected String m_user;

	/**
	 * 访问密码，在目标服务器需要授权时设置
	 */
	protected String m_psd;

	/**
	 * 过程超时时间
	 */
	protected int m_timeout = 60000;

	/**
	 * 已经下载完成的数据
	 */
	protected DownloadedData m_data;

	/**
	 * 下载过程事件监视器接口
	 */
	protected IHttpDownloadEventListener m_listener;

	/**
	 * 设置请求方法
	 * 
	 * @param method
	 */
	public void setRequestMethod(EnumHttpRequestMethod method) {
		m_url.setMethod(method);
	}

	/**
	 * 获取请求方法
	 * 
	 * @return
	 */
	public EnumHttpRequestMethod getRequestMethod() {
		return this.m_url.getMethod();
	}

	/**
	 * 设置附加请求的数据
	 * 
	 * @param data
	 */
	public void setRequestAppendData(byte[] data) {
		this.m_url.setAppendData(data);
	}

	/**
	 * 获取最大缓存字节数，默认为无限长
	 * 
	 * @return
	 */
	public long getMaxKeepByteLen() {
		return m_maxKeepByteLen;
	}

	/**
	 * 设置最大缓存字节数
	 * 
	 * @param len
	 */
	public void setMaxKeepByteLen(long len) {
		this.m_maxKeepByteLen = len;
	}

	/**
	 * 获取最大重试次数，默认为3
	 * 
	 * @return
	 */
	public int getMaxRetryTimes() {
		return this.m_retryTimes;
	}

	/**
	 * 设置最大重试次数，默认为3次
	 * 
	 * @param times
	 */
	public void setMaxRetryTimes(int times) {
		this.m_retryTimes = times;
	}

	/**
	 * 获取最大重定向次数
	 * 
	 * @return
	 */
	public int getMaxRedirectTimes() {
		return this.m_maxRedirectTimes;
	}

	/**
	 * 设置最大重定向次数
	 * 
	 * @param times
	 */
	public void setMaxRedirectTimes(int times) {
		this.m_maxRedirectTimes = times;
	}

	/**
	 * 获取已下载的数据对象
	 * 
	 * @return
	 */
	public DownloadedData getData() {
		return this.m_data;
	}

	/**
	 * 获取最大允许下载的数据字节长度，单位：字节，默认为无限长
	 * 
	 * @return
	 */
	public long getMaxDownDataLen() {
		return this.m_maxLen;
	}

	/**
	 * 设置最大允许下载的数据字节长度，单位：字节
	 * 
	 * @param len
	 */
	public void setMaxDownDataLen(long len) {
		this.m_maxLen = len;
	}

	/**
	 * 获取是否在发生重定向时自动重定向
	 * 
	 * @return
	 */
	public boolean getIsAutoRedirect() {
		return this.m_isAutoRedirect;
	}

	/**
	 * 设置是否在发生重定向时自动重定向
	 * 
	 * @param b
	 */
	public void setIsAutoRedirect(boolean b) {
		this.m_isAutoRedirect = b;
	}

	/**
	 * 获取所有Cookies
	 * 
	 * @return
	 */
	public abstract Cookie[] getAllCookies();

	/**
	 * 设置待下载的地址
	 * 
	 * @param url
	 * @exception Exception
	 *                下载异常 抛出。
	 */
	public void setRequestUrl(DownloadUrl url) throws Exception {
		this.m_url = url;
	}

	/**
	 * 获取编码
	 * 
	 * @return
	 */
	public String getUrlEncoding() {
		return this.m_urlEncoding;
	}

	/**
	 * 设置编码
	 * 
	 * @param encoding
	 */
	public void setUrlEncoding(String encoding) {
		this.m_urlEncoding = encoding;
	}

	/**
	 * 获取请求地址
	 * 
	 * @return
	 */
	public DownloadUrl getRequestUrl() {
		return m_url;
	}

	/**
	 * 设置代理服务器
	 * 
	 * @param host
	 *            代理服务器地址
	 * @param port
	 *            代理服务器端口
	 */
	public void setProxy(String host, int port) {
		this.m_proxyHost = host;
		this.m_proxyPort = port;
	}

	/**
	 * 获取代理服务器
	 * 
	 * @return
	 */
	public String getProxyHost() {
		return this.m_proxyHost;
	}

	/**
	 * 获取代理服务器端口
	 * 
	 * @return
	 */
	public int getProxyPort() {
		return this.m_proxyPort;
	}

	/**
	 * 设置代理服务器的用户名和密码
	 * 
	 * @param user
	 *            用户名
	 * @param pwd
	 *            密码
	 */
	public void setProxyAuthentication(String user, String pwd) {
		this.m_proxyUserName = user;
		this.m_proxyUserPsd = pwd;
	}

	/**
	 * 获取代理服务器的用户名
	 * 
	 * @return
	 */
	public String getProxyUserName() {
		return this.m_proxyUserName;
	}

	/**
	 * 获取代理服务器的密码
	 * 
	 * @return
	 */
	public String getProxyUserPassword() {
		return this.m_proxyUserPsd;
	}

	/**
	 * 获取超时时间，毫秒数
	 * 
	 * @return
	 */
	public int getTimeOut() {
		return this.m_timeout;
	}

	/**
	 * 设置超时时间，为毫秒数
	 * 
	 * @param timeout
	 */
	public void setTimeOut(int timeout) {
		this.m_timeout = timeout;
	}

	/**
	 * 获取监听器接口
	 * 
	 * @return
	 */
	public IHttpDownloadEventListener getDownloadEventListener() {
		return m_listener;
	}

	/**
	 * 设置监听器接口。
	 * 
	 * @param handle
	 */
	public void setDownloadEventListener(IHttpDownloadEventListener handle) {
		m_listener = handle;
	}

	/**
	 * 获取服务器需要的用户名称
	 * 
	 * @return
	 */
	public String getUserName() {
		return this.m_user;
	}

	/**
	 * 设置目标服务器需要的用户名和密码
	 * 
	 * @param user
	 *            用户名
	 * @param pwd
	 *            密码
	 */
	public void setUserAuthentication(String user, String pwd) {
		this.m_user = user;
		this.m_psd = pwd;
	}

	/**
	 * 获取服务器需要的密码
	 * 
	 * @return
	 */
	public String getUserPassword() {
		return this.m_psd;
	}

	/**
	 * 获取已经下载的字节数
	 * 
	 * @return
	 */
	public abstract long getDownloadedBytes();

	/**
	 * 设置请求头参数
	 * 
	 * @param key
	 *            头参数名
	 * @param value
	 *            头参数值
	 */
	public abstract void setRequestHeadParam(String key, String value);

	/**
	 * 获取请求头参数
	 * 
	 * @param key
	 *            头名
	 * @return 请求头参数值
	 */
	public abstract String getRequestHeadParam(String key);

	/**
	 * 获取响应头信息
	 * 
	 * @param key
	 *            标头名称
	 * @return 响应标头的值
	 */
	public abstract String getResponseHeadParam(String key);

	/**
	 * 获取响应头信息列表
	 * 
	 * @return HTTP 响应标头
	 */
	public abstract NameValuePair[] getResponseHeadParams();

	/**
	 * 设置请求cookie
	 * 
	 * @param cookies
	 */
	public abstract void setRequestCookies(Cookie[] cookies);

	/**
	 * 获取请求后cookie集合
	 * 
	 * @return
	 */
	public abstract Cookie[] getResponseCookies();

	/**
	 * 获取下载过程状态码
	 * 
	 * @return http请求状态码
	 */
	public abstract int getStatus();

	/**
	 * 获取状态信息
	 * 
	 * @return
	 */
	public abstract String getStatusText();

	/**
	 * 发送 Http 请求
	 * 
	 * @return
	 * @exception Exception
	 *                下载异常 抛出。
	 */
	public abstract DownloadedData download() throws Exception;

	/**
	 * 用请求url下载数据
	 * 
	 * @return
	 * @param url
	 * @exception Exception
	 *                下载异常 抛出。
	 */
	public abstract DownloadedData download(String url) throws Exception;

	/**
	 * 用请求地址对象下载数据
	 * 
	 * @param url
	 * @return
	 * @exception Exception
	 *                下载异常 抛出。
	 */
	public abstract DownloadedData download(DownloadUrl url) throws Exception;
}
