/*
 * Checks DownloadedData's body decoding without a network. A body and one response header are set
 * directly, and the test reads back the decompressed bytes or the decoded string with its charset.
 */
package com.pt.http.download;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class DownloadedDataTest {

	/**
	 * Only one header is set per object, so each case isolates Content-Encoding or Content-Type.
	 */
	static DownloadedData data(byte[] body, String name, String value) {
		DownloadedData d = new DownloadedData();
		d.setRawData(body);
		d.addRespHeader(name, value);
		return d;
	}

	static HtmlEncodingAnalyzer.BinaryToStrResult str(String contentType, byte[] body) {
		return data(body, "Content-Type", contentType).getStrData();
	}

	@Test
	public void gzipAndRawOrZlibDeflateBodiesAreDecodedAndACutBodyKeepsItsStart() throws Exception {
		byte[] text = "hello hello".getBytes();
		ByteArrayOutputStream gzip = new ByteArrayOutputStream(), deflate = new ByteArrayOutputStream(), zlib = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gzip)) {
			out.write(text);
		}
		// Deflater with nowrap set writes raw deflate with no zlib header, while the default
		// DeflaterOutputStream below writes zlib-wrapped data; both must decode under "deflate".
		try (OutputStream out = new DeflaterOutputStream(deflate, new Deflater(9, true))) {
			out.write(text);
		}
		assertArrayEquals(text, data(gzip.toByteArray(), "Content-Encoding", "gzip").getRealData());
		assertArrayEquals(text, data(deflate.toByteArray(), "Content-Encoding", "deflate").getRealData());
		try (OutputStream out = new DeflaterOutputStream(zlib)) {
			out.write(text);
		}
		assertArrayEquals(text, data(zlib.toByteArray(), "Content-Encoding", "deflate").getRealData());

		// Dropping the last 8 bytes removes the gzip trailer (CRC and length), so decoding records
		// an error yet keeps the whole text.
		DownloadedData cut = data(Arrays.copyOf(gzip.toByteArray(), gzip.size() - 8), "Content-Encoding", "gzip");
		assertArrayEquals(text, cut.getRealData());
		assertNotNull(cut.getError());
		assertEquals("hello hello", cut.getStrData().StrData);
	}

	@Test
	public void charsetComesFromHeaderBomMetaOrXmlDeclarationElseGb18030() throws Exception {
		assertEquals("utf-8", str("text/html; charset=UTF-8", "x".getBytes()).Encoding);
		// EF BB BF is the UTF-8 byte order mark, and it is left out of the decoded string.
		HtmlEncodingAnalyzer.BinaryToStrResult bom = str("text/html", new byte[] { -17, -69, -65, 'h', 'i' });
		assertEquals("utf-8", bom.Encoding);
		assertEquals("hi", bom.StrData);
		// FF FE 00 00 marks UTF-32 little-endian, with four bytes per letter.
		assertEquals("hi", str("text/html", new byte[] { -1, -2, 0, 0, 'h', 0, 0, 0, 'i', 0, 0, 0 }).StrData);
		assertEquals("big5", str("text/html", "<meta content=\"text/html; charset=big5\">".getBytes()).Encoding);
		assertEquals("iso-8859-2", str("text/xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?>".getBytes()).Encoding);
		HtmlEncodingAnalyzer.BinaryToStrResult gb = str("text/html", "中文".getBytes("GB18030"));
		assertEquals("gb18030", gb.Encoding);
		assertEquals("中文", gb.StrData);
		// gb2312 named in the header is reported as gb18030.
		assertEquals("gb18030", str("text/html; charset=gb2312", "x".getBytes()).Encoding);
		assertNull(str("image/png", "x".getBytes()).StrData);
	}
}
