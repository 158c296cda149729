package com.pt.http.download;

/**
 * 下载事件监控接口
 * <p>
 * 用于监控各种下载事件
 *
 */
public interface IHttpDownloadEventListener
{
	/**
	 * 在第一个数据包到达，开始接收数据前被调用
	 *
	 * @param data
	 *            下载数据类，包含已经下载的额数据，可以根据实际情况修改
	 * @param type
	 *            数据的类型(text/binary)，如果没有找到，就为null
	 */
	public void start(DownloadedData data, EnumDataType type);

	/**
	 * 在接收到一个数据包时调用此方法
	 *
	 * @param data
	 *            下载数据类，包含已经下载的额数据，可以根据实际情况修改
	 * @param buffer
	 *            数据缓冲区
	 * @param len
	 *            实际返回的缓冲区长度
	 */
	public void receive(DownloadedData data, byte[] buffer, int len);

	/**
	 * 在数据接收完成时进行调用
	 *
	 * @param data
	 */
	public void complete(DownloadedData data);

	/**
	 * 在数据接收过程中发现错误时调用
	 *
	 * @param data
	 * @param err
	 *            错误信息
	 */
	public void error(DownloadedData data, String err);

	/**
	 * 用于判断是否需要重定向
	 *
	 * @param url
	 *            返回的待重定向的地址
	 * @return true是HttpDownLoader会自动生成新的DownloadUrl,并进行重定向<br>
	 *         false不会自动生成新的DownloadUrl，需要自已使用setUrl()进行重定向工作
	 */
	public boolean redirect(DownloadUrl url);
}
