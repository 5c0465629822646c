package tw.com.ixvatia.net.http;

/**
 * What ResponseParser.parse read: the header text, the offset just after it, and whether the
 * blank line that ends the header was found (complete) or the data ended before it (failed).
 */
public final class ParseResult {

	public boolean complete = false;
	public boolean failed = false;
	public String text = "";
	public int next = 0;
}
