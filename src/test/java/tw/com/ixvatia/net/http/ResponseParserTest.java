/*
 * Checks ResponseParser on the HTTP header that opens a DVR session: parse returns whether the
 * header ended, whether it failed, the header text, and the offset where the bytes after it begin.
 */
package tw.com.ixvatia.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The HTTP header that starts a DVR session, read as PacketDecoder reads it.
 */
public class ResponseParserTest {

	@Test
	public void headerEndsAtBlankLineAndPacketsFollow() {
		// "HCM" stands for the first bytes of the packet that follows the blank line, so next must
		// point at it: data.length - 3.
		byte[] data = "HTTP/1.1 200 OK\r\nServer: DVR\r\n\r\nHCM".getBytes(StandardCharsets.ISO_8859_1);
		ParseResult result = ResponseParser.parse(data, 0);
		assertTrue(result.complete);
		assertFalse(result.failed);
		assertEquals("HTTP/1.1 200 OK\r\nServer: DVR\r\n\r\n", result.text);
		assertEquals(data.length - 3, result.next);
	}

	@Test
	public void headerSplitBeforeBlankLineFails() {
		// The header stops before its blank line, so it is both incomplete and failed. The status
		// text is still returned, and next is the end of the data.
		byte[] data = "HTTP/1.1 401 Unauthorized\r\n".getBytes(StandardCharsets.ISO_8859_1);
		ParseResult result = ResponseParser.parse(data, 0);
		assertFalse(result.complete);
		assertTrue(result.failed);
		assertTrue(result.text.contains("401 Unauthorized"));
		assertEquals(data.length, result.next);
	}
}
