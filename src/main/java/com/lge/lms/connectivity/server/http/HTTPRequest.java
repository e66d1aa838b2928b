package com.lge.lms.connectivity.server.http;

import com.lge.common.CLog;
import com.lge.lms.connectivity.server.HttpServerException;

import java.net.URI;

/** Class represents HTTP client.
 */
public class HTTPRequest {
	private static final String TAG = "HTTPRequest";

	private String mHost = null;
	private int mPort = 0;
	private String mPath = null;
	private String mMethod = null;
	private String mVersion = null;
	private int mTimeout = 0;

	private HTTPStream mStream = null;
	private HTTPHeader mHeader = null;

	public HTTPRequest() {
		mHost = "localhost";
		mPort = 80;
		mPath = "/";
		mMethod = "GET";
		mVersion = "HTTP/1.1";
		mTimeout = 60000;

		mStream = new HTTPStream();
		mHeader = new HTTPHeader();
	}

	/**
	 * Sends a bodiless request for the URL and reads only the response header; the body is read
	 * afterwards through the returned response.
	 */
	public HTTPResponse connect(String url, int trafficClass) throws HttpServerException {
		if (CLog.sIsEnabled)
			CLog.d(TAG, "Connect: " + url);

		try {
			URI uri = URI.create(url);

			this.setHost(uri.getHost());
			// URI.getPort() returns -1 when the URL has no port, and setPort ignores values not
			// above zero, so the previous port, 80 by default, stays.
			this.setPort(uri.getPort());
			this.setPath(uri.getRawPath());

			if( (uri.getRawPath() != null) && (uri.getRawPath().length() != 0) ) {
				int idx = url.lastIndexOf(uri.getRawPath());

				if (idx != -1) {
					this.setPath(url.substring(idx));
				}
			}

			mHeader.setFirstLine(mMethod, mPath, mVersion);
			// Host always carries the port, e.g. "example.com:80".
			mHeader.setHeader("Host", mHost + ":" + mPort);
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "Request Header----------------------------");
				CLog.d(TAG, mHeader.getHeaders());
				CLog.d(TAG, "------------------------------------------\r\n");
			}

			// Headers are added or changed only before this point; the chunked check in write()
			// reads the same header map later.
			mStream.open(mHost, mPort, mTimeout, trafficClass);
			mStream.write(mHeader.getHeaders());

			HTTPResponse resp = new HTTPResponse(mStream);
			resp.read();
			return resp;
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}

	public void disconnect() {
		if (CLog.sIsEnabled)
			CLog.d(TAG, "Disconnect");

		if (mStream != null)
			mStream.close();
		mStream = null;

	}

	public void setHeader(String name, String value) {
		mHeader.setHeader(name, value);
	}

	public void setHost(String host) {
		if ((host != null) && (host.length() != 0)) {
			mHost = host;
		}
	}

	public void setMethod(String method) {
		if ((method != null) && (method.length() != 0)) {
			mMethod = method;
		}
	}

	public void setPath(String path) {
		if ((path != null) && (path.length() != 0)) {
			mPath = path;
		}
		if (CLog.sIsEnabled)
			CLog.d(TAG, "setPath: " + path);
	}

	public void setPort(int port) {
		if (port > 0) {
			mPort = port;
		}
	}

	public void setTimeout(int timeout) {
		if (timeout > 0) {
			mTimeout = timeout;
		}
	}

	public void setVersion(String version) {
		if ((version != null) && (version.length() != 0)) {
			mVersion = version;
		}
	}

	public void write(String content) throws HttpServerException {
		try {
			byte[] data = (content != null) ? (content.getBytes()) : (null);
			int size = (data != null) ? (data.length) : (0);

			this.write(data, 0, size);
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}

	/**
	 * With Transfer-Encoding "chunked" each call sends one chunk as hex size, CRLF, data, CRLF; a
	 * call with size 0 sends the terminating zero chunk.
	 */
	public void write(byte[] buffer, int offset, int size) throws HttpServerException {
		if (buffer == null)
			throw new HttpServerException("Invalid data");
		if (mStream == null)
			throw new HttpServerException("Invalid stream");

		try {
			if (mHeader.isChunkedEncoding()) {
				String chunkHeader = Long.toHexString(size) + "\r\n";
				// The chunk header is ASCII hex, so its character count equals its byte count.
				mStream.write(chunkHeader.getBytes(), 0, chunkHeader.length());
				if (size > 0)
					mStream.write(buffer, offset, size);
				mStream.write("\r\n".getBytes(), 0, 2);
			} else {
				mStream.write(buffer, offset, size);
			}
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}
}
