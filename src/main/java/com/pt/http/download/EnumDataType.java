package com.pt.http.download;

/**
 * 网页数据的类型
 * 
 */
public enum EnumDataType {
	/**
	 * 样式
	 */
	TextCSS,
	/**
	 * 普通html网页
	 */
	TextHtml,
	/**
	 * xml
	 */
	TextXML,
	/**
	 * 脚本类型
	 */
	TextJs,
	/**
	 * 未指定的文本类型
	 */
	TextUnknown,
	/**
	 * 图象
	 */
	Image,
	/**
	 * 音频
	 */
	Audio,
	/**
	 * 视频
	 */
	Video,
	/**
	 * 应用程序
	 */
	App,
	/**
	 * 消息
	 */
	Mes,
	/**
	 * 未定义
	 */
	Undefined,
	/**
	 * 未知
	 */
	Unknown
}
