package tw.com.ixvatia.net.http;

import java.nio.charset.StandardCharsets;

/**
 * Reads the status line and header lines of an HTTP response.
 */
public final class ResponseParser {

	/**
	 * Reads from offset up to and including the blank line (CR LF CR LF) that ends the header.
	 * Without it the result is failed, text holds the rest of the data and next is its length.
	 */
	public static ParseResult parse(byte[] data, int offset) {
		ParseResult result = new ParseResult();
		int end = data.length;
		for (int i = offset; i + 3 < data.length; i++) {
			if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
				end = i + 4;
				result.complete = true;
				break;
			}
		}
		result.failed = !result.complete;
		result.text = new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
		result.next = end;
		return result;
	}
}
