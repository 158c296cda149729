/*
 * Holds the outcome of one HTTP download: the raw body, response headers, status, error, redirect
 * list, and per-phase timings and byte counts. Callers fill these in through setters and
 * addRespHeader. The body is decoded lazily: getRealData inflates gzip or deflate content
 * according to the Content-Encoding header and caches the bytes. getStrData then passes those
 * bytes, with the Content-Type header, to HtmlEncodingAnalyzer and caches the string result.
 * clearAllTempData drops both caches so they are rebuilt on the next call, and reset clears most
 * fields so the same object can be reused.
 */
package com.pt.http.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * 表示已下载的数据类
 * 
 */
public class DownloadedData implements Serializable {
	private final static long serialVersionUID = 1;

	/**
	 * Body bytes exactly as received, still compressed when the response used a Content-Encoding;
	 * getRealData reads from here.
	 */
	byte[] m_binaryData;
	/**
	 * Decoded copy of the body built by getRealData; null means it has not been computed yet, and
	 * it may be the same array as the raw body when no decoding applies.
	 */
	byte[] m_realData;
	long m_dataLen;
	List<String> m_redirectUrls = new ArrayList<String>();
	Map<String, String> m_respHeaders = new TreeMap<String, String>();
	/**
	 * Same headers keyed by the upper-cased name, so getRespHeaderNoCase can match any spelling;
	 * addRespHeader keeps this map in step with m_respHeaders.
	 */
	Map<String, String> m_respHeadersUpperCase = new TreeMap<String, String>();
	/**
	 * Headers as "Name: value\r\n" lines in the order they were added, duplicates included, unlike
	 * the two maps.
	 */
	StringBuilder m_respHeadersStr = new StringBuilder();
	EnumDataType m_type;
	String m_actualUrl;
	DownloadUrl m_url;
	DownloadUrl m_lastUrl;
	int m_statusCode;
	String m_cookie;
	Exception m_error;
	/**
	 * Cached result of getStrData, rebuilt only after clearAllTempData or reset sets it back to
	 * null.
	 */
	HtmlEncodingAnalyzer.BinaryToStrResult m_strData;
	boolean m_isDataIntegrity = true;

	long m_startTime;
	long m_endTimePoint;
	long m_firstBytesTimePoint;
	long m_dnsTime;
	long m_connTime;
	long m_sslShakeTime;
	long m_reqSentTime;
	long m_respFirstTime;
	long m_respRestTime;
	long m_closeConnTime;// 关闭连接的时间
	long m_totalTime;
	long m_redirectTime;
	long m_socketInputBytes;
	long m_socketOutputBytes;

	/**
	 * Leaves the redirect list, the request and last URLs, and the start time as they are;
	 * everything else read by the getters below returns to its initial value.
	 */
	public void reset() {
		m_realData = null;
		m_binaryData = null;
		m_dataLen = 0;
		m_respHeaders.clear();
		m_respHeadersUpperCase.clear();
		m_type = null;
		m_actualUrl = null;
		m_statusCode = 0;
		m_cookie = null;
		this.m_error = null;
		this.m_strData = null;
		this.m_isDataIntegrity = true;
		this.m_redirectTime = 0;
		this.m_totalTime = 0;
		this.m_closeConnTime = 0;
		this.m_respRestTime = 0;
		this.m_respFirstTime = 0;
		this.m_reqSentTime = 0;
		this.m_sslShakeTime = 0;
		this.m_connTime = 0;
		this.m_dnsTime = 0;
		this.m_firstBytesTimePoint = 0;
		this.m_endTimePoint = 0;
		this.m_socketOutputBytes = 0;
		this.m_socketInputBytes = 0;
		this.m_respHeadersStr = new StringBuilder();
	}

	/**
	 * 已经跟踪的重定向次数
	 * 
	 * @return
	 */
	public int getRedirectTimes() {
		// With the list holding three URLs this gives 2; an empty list gives -1.
		return this.m_redirectUrls.size() - 1;
	}

	/**
	 * 重定向时间
	 * 
	 * @return 单位：毫秒
	 */
	public long getRedirectTime() {
		return m_redirectTime;
	}

	public void setRedirectTime(long t) {
		this.m_redirectTime = t;
	}

	/**
	 * 获取原始数据，有可能被gzip压缩了
	 * 
	 * @return
	 */
	public byte[] getRawData() {
		return m_binaryData;
	}

	/**
	 * 原始数据设值
	 * 
	 * @param datas
	 */
	public void setRawData(byte[] datas) {
		this.m_binaryData = datas;
	}

	/**
	 * 获取原始总字节数，有可能被gzip压缩了
	 * 
	 * @return
	 */
	public long getFullDataLen() {
		return m_dataLen;
	}

	public void setFullDataLen(long len) {
		this.m_dataLen = len;
	}

	/**
	 * 清理所有临时数据，一是字符串，二是解压缩数据
	 */
	public void clearAllTempData() {
		m_realData = null;
		m_strData = null;
	}

	/**
	 * 获取gzip解压缩后的数据
	 * 
	 * @return
	 */
	public byte[] getRealData() {
		// Decoding runs once; later calls return the cached array until clearAllTempData or reset
		// clears it.
		if (m_realData == null) {
			String contentEncoding = this.getRespHeaderNoCase("Content-Encoding");
			if (contentEncoding != null && m_binaryData != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Inflater inflater = null;
				try {
					InputStream is = null;
					// The header is matched by substring with gzip tested first, so a value such
					// as "deflate, gzip" takes the gzip path.
					if (contentEncoding.indexOf("gzip") >= 0) {
						is = new GZIPInputStream(new ByteArrayInputStream(m_binaryData));
					} else if (contentEncoding.indexOf("deflate") >= 0) {
						// A zlib header (compression method 8, first two bytes a multiple of 31) marks
						// wrapped deflate; without one the data is raw deflate.
						boolean zlib = m_binaryData.length > 1 && (m_binaryData[0] & 0x0f) == 8
								&& ((m_binaryData[0] & 0xff) << 8 | (m_binaryData[1] & 0xff)) % 31 == 0;
						is = new InflaterInputStream(new ByteArrayInputStream(m_binaryData), inflater = new Inflater(!zlib));
					}
					if (is != null) {
						byte[] bt = new byte[1024];
						int len = 0;
						// Copies 1 KB at a time until read returns -1 (or 0).
						while ((len = is.read(bt)) > 0) {
							os.write(bt, 0, len);
						}
						is.close();
						m_realData = os.toByteArray();
					} else {
						// Any other encoding name leaves the raw bytes unchanged.
						m_realData = m_binaryData;
					}
				} catch (Exception e) {
					// A cut or malformed body keeps what was decoded before the error.
					m_error = e;
					// Storing the exception makes isDownloadError report true from now on, even
					// with a 200 status.
					m_realData = os.toByteArray();
				} finally {
					// InflaterInputStream.close does not end an Inflater it was given.
					if (inflater != null)
						inflater.end();
				}
			} else {
				// With no Content-Encoding header, or no body, the raw array is used as is; if it
				// is null, the result is recomputed on each call.
				m_realData = m_binaryData;
			}
		}
		return m_realData;
	}

	/**
	 * 获取转码后的字符串数据，使用传入的编码作为提示
	 * 
	 * @param forceEncoding
	 * @return
	 */
	public HtmlEncodingAnalyzer.BinaryToStrResult getStrData(String forceEncoding) {
		// The first call fixes the result, so a different forceEncoding on a later call is ignored
		// until the cache is cleared; with no raw body this returns null.
		if (m_strData == null && m_binaryData != null)
			m_strData = HtmlEncodingAnalyzer.analyse(this.getRealData(), this.getRespHeaderNoCase("Content-Type"), forceEncoding);
		return m_strData;
	}

	/**
	 * 获取转码后的字符串数据
	 * 
	 * @return
	 */
	public HtmlEncodingAnalyzer.BinaryToStrResult getStrData() {
		return this.getStrData(null);
	}

	/**
	 * 返回信头
	 * 
	 * @return
	 */
	public Map<String, String> getRespHeaders() {
		return m_respHeaders;
	}

	/**
	 * 返回信头
	 * 
	 * @return
	 */
	public String getRespHeader(String headerName) {
		return m_respHeaders.get(headerName);
	}

	public String getRespHeaderStr() {
		return m_respHeadersStr.toString();
	}

	/**
	 * 返回信头
	 * 
	 * @return
	 */
	public String getRespHeaderNoCase(String headerName) {
		// Upper-casing the query matches the keys stored by addRespHeader, so "content-type" finds
		// a header added as "Content-Type".
		return m_respHeadersUpperCase.get(headerName.toUpperCase());
	}

	/**
	 * A repeated name overwrites the earlier value in both maps, while the text form keeps every
	 * line.
	 */
	public void addRespHeader(String headerName, String headValue) {
		m_respHeaders.put(headerName, headValue);
		m_respHeadersUpperCase.put(headerName.toUpperCase(), headValue);
		m_respHeadersStr.append(headerName).append(": ").append(headValue).append("\r\n");
	}

	public boolean isDataIntegrity() {
		return this.m_isDataIntegrity;
	}

	public void setDataIntegrity(boolean isDataIntegrity) {
		m_isDataIntegrity = isDataIntegrity;
	}

	public boolean isModified() {
		// True only for status 304.
		if (m_statusCode == 304)
			return true;
		return false;
	}

	public boolean isDownloadError() {
		// Any status of 400 or more, or a stored exception, counts as an error; a decoding failure
		// in getRealData also stores such an exception.
		if (m_statusCode >= 400 || m_error != null)
			return true;
		return false;
	}

	/**
	 * 实际下载的地址
	 * 
	 * @return
	 */
	public String getActualUrl() {
		return m_actualUrl;
	}

	public void setActualUrl(String url) {
		m_actualUrl = url;
	}

	/**
	 * 获取代码
	 * 
	 * @return
	 */
	public int getStatusCode() {
		return this.m_statusCode;
	}

	public void setStatusCode(int code) {
		m_statusCode = code;
	}

	/**
	 * 开始下载的时间，当前毫秒数
	 * 
	 * @return
	 */
	public long getStartTime() {
		return this.m_startTime;
	}

	public void setStartTime(long t) {
		m_startTime = t;
	}

	/**
	 * DNS解析用时，单位：毫秒
	 * 
	 * @return
	 */
	public long getDnsTime() {
		return this.m_dnsTime;
	}

	public void setDnsTime(long t) {
		m_dnsTime = t;
	}

	/**
	 * 连接时间
	 * 
	 * @return
	 */
	public long getConnTime() {
		return m_connTime;
	}

	public void setConnTime(long t) {
		m_connTime = t;
	}

	/**
	 * 获取SSL握手用时，单位：毫秒
	 * 
	 * @return
	 */
	public long getSslShakeTime() {
		return m_sslShakeTime;
	}

	public void setSslShakeTime(long t) {
		this.m_sslShakeTime = t;
	}

	public long getReqSentTime() {
		return m_reqSentTime;
	}

	public void setReqSentTime(long t) {
		m_reqSentTime = t;
	}

	/**
	 * 首字节到达时间
	 * 
	 * @return
	 */
	public long getRespFirstTime() {
		return m_respFirstTime;
	}

	public void setRespFirstTime(long t) {
		m_respFirstTime = t;
	}

	/**
	 * 主体内容到达时间
	 * 
	 * @return
	 */
	public long getRespRestTime() {
		return m_respRestTime;
	}

	public void setRespRestTime(long t) {
		m_respRestTime = t;
	}

	/**
	 * 下载整体服务用时
	 * 
	 * @return
	 */
	public long getTotalTime() {
		return m_totalTime;
	}

	public void setTotalTime(long t) {
		m_totalTime = t;
	}

	/**
	 * 获取请求地址
	 * 
	 * @return
	 */
	public DownloadUrl getUrl() {
		return m_url;
	}

	public void setUrl(DownloadUrl url) {
		this.m_url = url;
	}

	/**
	 * 重定向网址列表
	 * 
	 * @return
	 */
	public List<String> getRedirectUrls() {
		return this.m_redirectUrls;
	}

	public void setRedirectUrls(List<String> urls) {
		m_redirectUrls = urls;
	}

	/**
	 * 内容类型
	 * 
	 * @return
	 */
	public EnumDataType getType() {
		return this.m_type;
	}

	public void setType(EnumDataType t) {
		m_type = t;
	}

	/**
	 * 获取cookie
	 * 
	 * @return
	 */
	public String getCookie() {
		return this.m_cookie;
	}

	public void setCookie(String c) {
		m_cookie = c;
	}

	/**
	 * 关闭socket的时间
	 * 
	 * @return
	 */
	public long getCloseConnTime() {
		return m_closeConnTime;
	}

	public void setCloseConnTime(long t) {
		this.m_closeConnTime = t;
	}

	/**
	 * 结束下载的时间点
	 * 
	 * @return
	 */
	public long getEndTimePoint() {
		return m_endTimePoint;
	}

	public void setEndTimePoint(long c) {
		m_endTimePoint = c;
	}

	/**
	 * 开始接收首字节时间点
	 * 
	 * @return
	 */
	public long getFirstBytesTimePoint() {
		return m_firstBytesTimePoint;
	}

	public void setFirstBytesTimePoint(long c) {
		m_firstBytesTimePoint = c;
	}

	/**
	 * 获取错误对象
	 * 
	 * @return
	 */
	public Exception getError() {
		return m_error;
	}

	public void setError(Exception e) {
		m_error = e;
	}

	/**
	 * 服务器到客户端传输的字节数
	 * 
	 * @return
	 */
	public long getSocketInputBytes() {
		return m_socketInputBytes;
	}

	public void setSocketInputBytes(long s) {
		this.m_socketInputBytes = s;
	}

	/**
	 * 由客户端到服务器的字节数
	 * 
	 * @return
	 */
	public long getSocketOutputBytes() {
		return m_socketOutputBytes;
	}

	public void setSocketOutputBytes(long s) {
		this.m_socketOutputBytes = s;
	}

	/**
	 * 请求最终的地址
	 * 
	 * @return
	 */
	public DownloadUrl getLastUrl() {
		return m_lastUrl;
	}

	public void setLastUrl(DownloadUrl lastUrl) {
		this.m_lastUrl = lastUrl;
	}
}
