/*
 * Names string keys for per-download records: the download.* values mark stages of a request, and
 * the stream.* values name byte counts. GOutputStreamWrap stores its written total in
 * DataCollector under DATA_STREAM_OUTPUT.
 */
package com.pt.http;

/**
 * Each download.* value here equals the constant of the same name in DownloadTimeName, so either
 * class reaches the same map entry, because keys are compared by string content.
 */
public class DataNameDefine {

	/**
	 * Has no end counterpart here; DOWNLOAD_END below is the key that closes the sequence.
	 */
	public final static String DOWNLOAD_START = "download.start";
	
	//dns解析开始
	public final static String DOWNLOAD_DNS_START = "download.dns.start";
	//dns解析完成
	public final static String DOWNLOAD_DNS_END = "download.dns.end";
	//tcp握手开始
	public final static String DOWNLOAD_CONN_START = "download.conn.start";
	//tcp连接握手结束
	public final static String DOWNLOAD_CONN_END = "download.conn.end";
	//ssl握手开始
	public final static String DOWNLOAD_SSL_SHAKE_START = "download.ssl.shake.start";
	//ssl握手结束
	public final static String DOWNLOAD_SSL_SHAKE_END = "download.ssl.shake.end";
	//重定向开始
	public final static String DOWNLOAD_REDIRECT_START = "download.redirect.start";
	//重定向结束
	public final static String DOWNLOAD_REDIRECT_END = "download.redirect.end";
	//请求发送开始
	public final static String DOWNLOAD_REQ_SENT_START = "download.req.sent.start";
	//请求发送结束
	public final static String DOWNLOAD_REQ_SENT_END = "download.req.sent.end";
	//请求响应开始
	public final static String DOWNLOAD_RSP_RECV_START = "download.rsp.recv.start";
	//请求响应包体接收完毕，即链接关闭下
	public final static String DOWNLOAD_CLOSE_CONN_START = "download.close.conn.start";
	//请求包体接收完毕，即链接关闭上
	public final static String DOWNLOAD_CLOSE_CONN_END = "download.close.conn.end";
	//请求结束
	public final static String DOWNLOAD_END = "download.end";
	//产生的数据量,GOutputStreamWrap
	public final static String DATA_STREAM_OUTPUT = "stream.output";
	//下载的数据量
	public final static String DATA_STREAM_INPUT = "stream.input";
}
