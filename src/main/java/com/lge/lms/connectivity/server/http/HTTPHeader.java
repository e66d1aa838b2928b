package com.lge.lms.connectivity.server.http;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

/** Class represents HTTP request or response header.
 */
public class HTTPHeader {
	private String[] mFirstLine = null;
	private LinkedHashMap<String, String> mHeaders = null;

	/**
	 * The first line is always three non-null strings, so getHeaders() never prints "null" for an
	 * unset field.
	 */
	public HTTPHeader() {
		mFirstLine = new String[3];
		mHeaders = new LinkedHashMap<String, String>();
		this.clear();
	}

	static public HTTPHeader build(String buffer) {
		HTTPHeader header = new HTTPHeader();
		header.parse(buffer);
		return header;
	}

	public void clear() {
		this.setFirstLine("", "", "");
		mHeaders.clear();
	}

	/**
	 * Throws NumberFormatException when the value is not a decimal number; a missing header reads
	 * as 0.
	 */
	public long getContentLength() {
		String length = this.getHeader("Content-Length");
		return (length != null) ? (Long.parseLong(length)) : ((long) (0));
	}

	public String[] getFirstLine() {
		return mFirstLine;
	}

	public String getHeader(String name) {
		if (name == null)
			return null;
		// Names are matched ignoring case but stored as given, so setHeader("host") and
		// setHeader("Host") keep two separate entries.
		Iterator<Entry<String, String>> it = mHeaders.entrySet().iterator();
	    while (it.hasNext()) {
	    	Entry<String, String> entry = (Entry<String, String>)it.next();
			String k = entry.getKey();
			String v = entry.getValue();
			if (k.equalsIgnoreCase(name))
				return v;
	    }
		return null;
	}

	/**
	 * Serializes as "<first> <second> <third>\r\n", then "Name: value\r\n" per header in insertion
	 * order, then a blank line that ends the header block.
	 */
	public String getHeaders() {
		StringBuffer headers = new StringBuffer();
		headers.append(mFirstLine[0] + " ");
		headers.append(mFirstLine[1] + " ");
		headers.append(mFirstLine[2] + "\r\n");
		Iterator<Entry<String, String>> it = mHeaders.entrySet().iterator();
	    while (it.hasNext()) {
	        Entry<String, String> pairs = (Entry<String, String>)it.next();
			headers.append(pairs.getKey() + ": " + pairs.getValue() + "\r\n");
	    }
	    headers.append("\r\n");
		return headers.toString();
	}

	public boolean isChunkedEncoding() {
		String header = this.getHeader("Transfer-Encoding");
		return (header != null) ? (header.equalsIgnoreCase("Chunked")) : (false);
	}

	public boolean parse(String buffer) {
		if (buffer == null)
			return false;
		// Splitting on "\n" alone leaves any "\r" at a line end; trim() strips it from header
		// values, and it stays on the third first-line field.
		String[] lines = buffer.split("\\n");
		int count = 0;
		for (int i=0; i<lines.length; i++) {
			String line = lines[i];
			if (line == null)
				continue;
			// Only the first line counts as the first line; one without exactly three
			// space-separated parts leaves the previous first line unchanged.
			if (count++ == 0) {
				String[] fields = line.split(" ", 3);
				if (fields.length == 3)
					this.setFirstLine(fields[0], fields[1], fields[2]);
			} else {
				// A line with no colon, or one starting with a colon, is dropped; the value keeps
				// any later colons, e.g. "Host: a:80" gives "a:80".
				int pos = line.indexOf(":");
				if (pos > 0) {
					String k = line.substring(0, pos).trim();
					String v = line.substring(pos + 1).trim();
					this.setHeader(k, v);
				}
			}
		}
		return true;
	}

	public void setFirstLine(String method, String url, String version) {
		mFirstLine[0] = method;
		mFirstLine[1] = url;
		mFirstLine[2] = version;
	}

	public void setHeader(String name, String value) {
		if (name == null)
			return;
		mHeaders.put(name, value);
	}
}
