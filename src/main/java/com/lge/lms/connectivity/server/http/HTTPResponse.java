package com.lge.lms.connectivity.server.http;

import com.lge.common.CLog;
import com.lge.lms.connectivity.server.HttpServerException;

/** Class represents HTTP response.
 */
public class HTTPResponse {
	private static final String TAG = "HTTPResponse";

	private HTTPStream mStream = null;
	private HTTPHeader mHheader = null;
	private String mVersion = null;
	private int mStatus = 0;
	private String mDescription = null;

	public HTTPResponse(HTTPStream stream) {
		mStream = stream;
		mHheader = new HTTPHeader();
		mVersion = null;
		mStatus = HTTPStatus.UNKNOWN;
		mDescription = null;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getVersion() {
		return mVersion;
	}

	public boolean isSuccessful() {
		return HTTPStatus.isSuccessful(mStatus);
	}

	/**
	 * @return size of header
	 */
	public int read() throws HttpServerException {
		try {
			String line = null;
			StringBuffer buffer = new StringBuffer();
			do {
				line = mStream.read();
				// At end of stream line is null, so "null\r\n" is appended; parsing drops it
				// because it has no colon.
				buffer = buffer.append(line + "\r\n");
			} while (line != null && (!line.isEmpty()));

			String header = buffer.toString();
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "Response Header--------------------------");
				CLog.d(TAG, header);
				CLog.d(TAG, "-----------------------------------------");
			}

			mHheader.clear();
			mHheader.parse(header);

			mVersion = mHheader.getFirstLine()[0];
			// A status line whose second field is not a number throws, which surfaces as
			// HttpServerException.
			mStatus = Integer.parseInt(mHheader.getFirstLine()[1]);
			mDescription = mHheader.getFirstLine()[2];
			return header.length();
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}

	/**
	 * @return size of read data
	 */
	public int read(byte[] buffer) throws HttpServerException {
		try {
			return mStream.read(buffer, mHheader.isChunkedEncoding());
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}
}
