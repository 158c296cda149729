/*
 * Describes one request: the URL string, the method (Get by default), ETag and last-modified
 * strings, referrer, parameters, POST body and a caller object. The string is parsed lazily into a
 * java.net.URL, which is cached for host and protocol lookups.
 */
package com.pt.http.download;

import java.io.Serializable;
import java.net.URL;

import org.apache.commons.httpclient.NameValuePair;

public class DownloadUrl implements Serializable {

	private static final long serialVersionUID = 1L;
	private HttpDownLoader.EnumHttpRequestMethod method = HttpDownLoader.EnumHttpRequestMethod.Get;
	private String url = null;

	private String eTag;
	private String lastModifiedTime;
	private String ref;
	private NameValuePair[] params;
	private byte[] appendData; // 传递post数据
	// 用户对象
	private Object userObj = null;

	public DownloadUrl() {

	}

	public DownloadUrl(String url) {
		this.url = url;
	}

	/**
	 * BrowserLikeDownloader uses this raw string as the key for reusing finished downloads.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
		// Clearing the parsed form makes the next host or protocol lookup parse the new string.
		_url = null;
	}

	public Object getUserObj() {
		return userObj;
	}

	public void setUserObj(Object userObj) {
		this.userObj = userObj;
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String etag) {
		eTag = etag;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * Returns null when the string is null or fails to parse; BrowserLikeDownloader then groups
	 * such requests under a null host key.
	 */
	public String getHost() {
		_initialUrl();
		if (_url != null) {
			return _url.getHost();
		}

		return null;
	}

	public String getProcotol() {
		_initialUrl();
		if (_url != null) {
			return _url.getProtocol();
		}

		return null;
	}

	/**
	 * Returns the raw string, or null when none was set.
	 */
	public String toString() {
		return url;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 * Parses once and caches the result until setUrl changes the string. A malformed string
	 * leaves _url null, so each later call tries again.
	 */
	private void _initialUrl() {
		if (_url == null) {
			try {
				_url = new URL(url);
			} catch (Exception e) {

			}
		}
	}

	private URL _url = null;

	public HttpDownLoader.EnumHttpRequestMethod getMethod() {
		return method;
	}

	public void setMethod(HttpDownLoader.EnumHttpRequestMethod method) {
		this.method = method;
	}

	public NameValuePair[] getParams() {
		return params;
	}

	public void setParams(NameValuePair[] params) {
		this.params = params;
	}

	public byte[] getAppendData() {
		return appendData;
	}

	public void setAppendData(byte[] appendData) {
		this.appendData = appendData;
	}

}
