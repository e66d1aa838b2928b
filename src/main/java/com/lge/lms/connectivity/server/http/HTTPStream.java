package com.lge.lms.connectivity.server.http;

import com.lge.common.CLog;
import com.lge.lms.connectivity.server.HttpServerException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Class represents Stream of HTTP.
 */
public class HTTPStream {
	private static final String TAG = "HTTPStream";

	private Socket mSocket = null;
	private InputStream mInput = null;
	private OutputStream mOutput = null;

	/**
	 * Bytes left in the current chunk; it persists across read() calls, so a single stream reads
	 * only one chunked body at a time.
	 */
	private long mRemaingChunk = 0;

	public void close() {
		if (CLog.sIsEnabled)
			CLog.d(TAG, "Close HTTP stream");

		try {
			if (mInput != null)
				mInput.close();
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}
		try {
			if (mOutput != null)
				mOutput.close();
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		mInput = null;
		mOutput = null;
		mSocket = null;
	}

	public void open(String host, int port, int timeout, int trafficClass) throws HttpServerException {
		if (CLog.sIsEnabled)
			CLog.d(TAG, "Open HTTP stream host: " + host + ", port: " + port + ", timeout: " + timeout);

		try {
			mSocket = new Socket();
			mSocket.setSoTimeout(timeout);
			// Shifts the value into the upper six bits of the traffic-class byte, so for example
			// 46 becomes 184.
			mSocket.setTrafficClass(trafficClass << 2);
			// The same timeout in milliseconds bounds both the connect and each blocking read.
			mSocket.connect(new InetSocketAddress(host, port), timeout);
			mInput = mSocket.getInputStream();
			mOutput = mSocket.getOutputStream();
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}

	/**
	 * Reads one byte at a time so no bytes past the line end are taken from the socket; CR is
	 * dropped, LF ends the line, and end of stream returns what was gathered so far, possibly "".
	 */
	public String read() throws HttpServerException {
		int size = 0;
		byte[] temp = new byte[1];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			do {
				size = mInput.read(temp);
				if (size < 1)
					break;
				if (temp[0] == '\n')
					break;
				if (temp[0] == '\r')
					continue;
				baos.write(temp[0]);
			} while (true);
			return baos.toString();
		} catch (Exception e) {
			throw new HttpServerException(e);
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
				throw new HttpServerException(e);
			}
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

	public void write(byte[] buffer, int offset, int size) throws HttpServerException {
		if (buffer == null)
			throw new HttpServerException("Invalid data");
		if (mOutput == null)
			throw new HttpServerException("Invalid outstream");
		try {
			mOutput.write(buffer, offset, size);
			mOutput.flush();
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}

	/**
	 * In chunked mode returns at most the rest of the current chunk, and -1 once the zero chunk or
	 * an unparsable size line is reached.
	 */
	public int read(byte[] buffer, boolean isChunkedMode) throws HttpServerException {
		if (buffer == null)
			throw new HttpServerException("Invalid buffer");
		if (mInput == null)
			throw new HttpServerException("Invalid input stream");
		try {
			if (!isChunkedMode) {
				return mInput.read(buffer);
			}

			int readBytes = -1;
			if (mRemaingChunk <= 0) {
				try {
					// A size line with extensions such as "1a;x=y" fails to parse and is treated
					// as the end of the body.
					mRemaingChunk = Long.parseLong(this.read(), 16);
					if (CLog.sIsEnabled)
						CLog.d(TAG, "Start of Chunk: " + mRemaingChunk);
				} catch (Exception e) {
					mRemaingChunk = 0;
					CLog.h(TAG, e);
				}
			}

			if (mRemaingChunk > 0) {
				// read() may return -1 at end of stream, which would add one to the remaining
				// count.
				readBytes = mInput.read(buffer, 0, (int)Math.min(mRemaingChunk, buffer.length));
				mRemaingChunk -= readBytes;
			}
			if (mRemaingChunk <= 0) {
				if (CLog.sIsEnabled)
					CLog.d(TAG, "End of Chunk: " + mRemaingChunk);
				// Consumes the CRLF after the chunk data so the next call starts at a size line;
				// after the zero chunk this reads the blank line if there are no trailers.
				this.read();  //	read CRLF
			}
			return readBytes;
		} catch (Exception e) {
			throw new HttpServerException(e);
		}
	}
}
