/*
 * Picks a character set for a response body and decodes the body to a string, returned with the
 * chosen name in a BinaryToStrResult. analyse tries, in order, the charset in the Content-Type
 * value, a byte-order mark, a charset= or encoding= declaration in the body, the caller's hint,
 * and getDefault. The chosen name is lower-cased and passed through promoteEncoding, which widens
 * GB2312 and GBK to a larger set when the JVM supports one.
 */
package com.pt.http.download;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分析检测网页的编码
 * 
 */
public class HtmlEncodingAnalyzer {
    /**
     * GB18030 编码
     */
    final static String GB18030 = "gb18030";

    /**
     * GBK 编码
     */
    final static String GBK = "gbk";

    /**
     * GB2312 编码
     */
    final static String GB2312 = "gb2312";

    /**
     * Group 1 is the name after charset=, so "text/html; charset=UTF-8" gives "UTF-8"; this
     * pattern is used on both the header and the body.
     */
    static Pattern m_pattern = Pattern.compile("charset\\s{0,100}=\\s{0,100}([0-9a-zA-Z\\-\\.\\:\\_]{1,100})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches an XML declaration such as encoding="utf-8", with the quotes optional.
     */
    static Pattern m_xmlpattern = Pattern.compile("encoding\\s{0,100}=\\s{0,100}\"?([0-9a-zA-Z\\-\\.\\:\\_]{1,100})\"?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Both fields stay null when the data is not text or no charset could decode it.
     */
    public static class BinaryToStrResult {
        public String StrData;
        public String Encoding;
    }

    public static BinaryToStrResult analyse(byte[] data, String contentType, String knownEncodingString) {
        assert (data != null);

        BinaryToStrResult ret = new BinaryToStrResult();

        String encoding = null;
        if (contentType == null)
            contentType = "";
        EnumDataType dataType = HttpUtil.getDataType(contentType);
        // Types other than Undefined whose names lack "Text", such as Image or App, return an
        // empty result without decoding.
        if (dataType != EnumDataType.Undefined && dataType.name().indexOf("Text") < 0) {
            return ret;
        }

        String se1 = null, se2 = null;
        Matcher m;
        int bomLen = 0;

        // For scripts and style sheets neither the header charset nor the body is examined; only
        // the hint or getDefault decides.
        if (dataType == EnumDataType.TextJs || dataType == EnumDataType.TextCSS) {
            encoding = knownEncodingString;
        } else {
            m = m_pattern.matcher(contentType);
            if (m.find())
                se1 = m.group(1);

            // 按BOM判断编码；utf-16的BOM由解码器自行处理，不跳过
            if (data.length >= 4 && (data[0] == 0 && data[1] == 0 && data[2] == -2 && data[3] == -1 || data[0] == -1 && data[1] == -2 && data[2] == 0 && data[3] == 0)) {
                // The four-byte marks are tested before the two-byte UTF-16 one because the
                // little-endian UTF-32 mark begins with the same two bytes.
                se2 = data[0] == 0 ? "utf-32" : "utf-32le";
                bomLen += 4;
            } else if (data.length >= 3 && data[0] == -17 && data[1] == -69 && data[2] == -65) {
                se2 = "utf-8";
                bomLen += 3;
            } else if (data.length >= 2 && (data[0] == -2 && data[1] == -1 || data[1] == -2 && data[0] == -1)) {
                se2 = "utf-16";
            }
            if (se2 == null) {
                try {
                    // ISO-8859-1 maps each byte to one char, so the scan never fails on invalid
                    // bytes.
                    String tmp = new String(data, "ISO-8859-1");
                    m = m_pattern.matcher(tmp);
                    if (m.find()) {
                        se2 = m.group(1);
                    } else {
                        m = m_xmlpattern.matcher(tmp);
                        if (m.find()) {
                            se2 = m.group(1);
                        }
                    }
                } catch (Exception e) {
                    se2 = null;
                }
            }
        }

        if (se1 != null) {
            encoding = se1;
        } else if (se2 != null) {
            encoding = se2;
        } else if (knownEncodingString != null && knownEncodingString.length() > 0) {
            encoding = knownEncodingString;
        } else {
            encoding = getDefault();
        }

        encoding = promoteEncoding(encoding.toLowerCase());
        try {
            // bomLen skips a UTF-8 or UTF-32 mark, while a UTF-16 mark is left for the decoder. An
            // unsupported name throws here and the body is decoded with getDefault instead; if
            // that also fails, both fields stay null.
            ret.StrData = new String(data, bomLen, data.length - bomLen, encoding);
            ret.Encoding = encoding;
        } catch (Exception e) {
            encoding = getDefault();
            try {
                ret.StrData = new String(data, bomLen, data.length - bomLen, encoding);
                ret.Encoding = encoding;
            } catch (Exception e1) {
            }
        }

        return ret;
    }

    private static String getDefault() {

        if (Charset.isSupported(GB18030)) {
            return GB18030;
        }
        if (Charset.isSupported(GBK)) {
            return GBK;
        }
        if (Charset.isSupported(GB2312)) {
            return GB2312;
        }
        return Charset.defaultCharset().displayName();
    }

    /**
     * Uses substring tests, so "gb2312" becomes "gb18030" when supported, otherwise "gbk".
     */
    private static String promoteEncoding(String se) {
        if (se.indexOf(GB2312) >= 0) {
            if (Charset.isSupported(GB18030)) {
                return GB18030;
            } else if (Charset.isSupported(GBK)) {
                return GBK;
            } else {
                return se;
            }
        }

        if (se.indexOf(GBK) >= 0) {
            if (Charset.isSupported(GB18030)) {
                return GB18030;
            }
            return se;
        }
        return se;
    }
}
