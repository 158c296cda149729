/*
 * Static helpers that make HttpClient requests look like a browser's and prepare their data: a
 * fixed User-Agent and Accept headers, browser-compatible cookie settings, percent-escaping of a
 * URL in a chosen charset, joining cookies into one header value, and mapping a Content-Type to an
 * EnumDataType. None keeps state, so they can be called in any order.
 */
package com.pt.http.download;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * 下载器共用的工具方法
 * 
 */
public class HttpUtil {

	/**
	 * 已转义的地址中可以原样保留的ASCII字符（字母数字之外）：保留字符、非保留符号和片段分隔符
	 */
	final static String URI_CHARS = ";/?:@&=+$,-_.!~*'()#[]%";

	/**
	 * 以Firefox的身份发送请求
	 * 
	 * @param down
	 */
	public static void mockFireFox(HttpDownLoader down) {
		down.setRequestHeadParam("User-Agent",
				"Mozilla/5.0 (Windows NT 6.1; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
	}

	/**
	 * 设置像浏览器一样的连接参数：兼容浏览器的cookie处理，所有cookie放在一个Cookie头中
	 * 
	 * @param params
	 */
	public static void setStandardClientParam(HttpClientParams params) {
		params.setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		params.setBooleanParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, true);
	}

	/**
	 * 设置接受的内容、语言和压缩方式
	 * 
	 * @param method
	 */
	public static void setAcceptInfo(HttpMethodBase method) {
		method.setRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		method.setRequestHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
		method.setRequestHeader("Accept-Encoding", "gzip, deflate");
	}

	/**
	 * 按给定编码转义地址中不能出现在已转义地址里的字符，保留字符和已有的%XX转义不变
	 * 
	 * @param url
	 * @param encoding
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String urlEncoding(String url, String encoding) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length();) {
			int c = url.codePointAt(i);
			int n = Character.charCount(c);
			// The c < 128 test is needed because Character.isLetterOrDigit also passes non-ASCII
			// letters such as '中', which must be escaped.
			boolean keep = c < 128 && (Character.isLetterOrDigit(c) || URI_CHARS.indexOf(c) >= 0);
			// A '%' is kept only when two hex digits follow, so "%4G" or a trailing "%" is escaped
			// to %25.
			if (c == '%')
				keep = url.length() > i + 2 && Character.digit(url.charAt(i + 1), 16) >= 0
						&& Character.digit(url.charAt(i + 2), 16) >= 0;
			if (keep) {
				sb.append((char) c);
			} else {
				// The whole code point is encoded, so '中' in UTF-8 becomes %E4%B8%AD and a space
				// becomes %20; b & 0xff keeps bytes above 0x7F from printing as negative.
				for (byte b : url.substring(i, i + n).getBytes(encoding))
					sb.append(String.format("%%%02X", b & 0xff));
			}
			// Stepping by charCount keeps the low half of a surrogate pair from being visited on
			// its own.
			i += n;
		}
		return sb.toString();
	}

	/**
	 * 把cookie拼成一个Cookie头的值：name=value，以"; "分隔
	 * 
	 * @param cookies
	 * @return
	 */
	public static String toCookie(Cookie[] cookies) {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : cookies) {
			// The separator goes only between pairs, so an empty array gives "" and cookie
			// attributes such as Path are never included.
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		return sb.toString();
	}

	/**
	 * 根据Content-Type判断数据类型，忽略参数和大小写
	 * 
	 * @param contentType
	 * @return
	 */
	public static EnumDataType getDataType(String contentType) {
		// Only the part before the first ';' counts, trimmed and lower-cased, so "Text/HTML;
		// charset=utf-8" gives TextHtml and "; charset=x" gives Undefined.
		String t = contentType.split(";")[0].trim().toLowerCase();
		if (t.length() == 0)
			return EnumDataType.Undefined;
		if (t.equals("text/css"))
			return EnumDataType.TextCSS;
		if (t.equals("text/html"))
			return EnumDataType.TextHtml;
		// The order matters: image/svg+xml and application/rss+xml are caught here before the
		// generic prefixes below.
		if (t.endsWith("/xml") || t.endsWith("+xml"))
			return EnumDataType.TextXML;
		// application/javascript and text/ecmascript also land here before the generic text/ and
		// application/ checks.
		if (t.indexOf("javascript") >= 0 || t.indexOf("ecmascript") >= 0)
			return EnumDataType.TextJs;
		if (t.startsWith("text/"))
			return EnumDataType.TextUnknown;
		if (t.startsWith("image/"))
			return EnumDataType.Image;
		if (t.startsWith("audio/"))
			return EnumDataType.Audio;
		if (t.startsWith("video/"))
			return EnumDataType.Video;
		if (t.startsWith("application/"))
			return EnumDataType.App;
		if (t.startsWith("message/"))
			return EnumDataType.Mes;
		return EnumDataType.Unknown;
	}
}
