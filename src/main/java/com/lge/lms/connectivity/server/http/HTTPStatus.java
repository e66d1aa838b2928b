package com.lge.lms.connectivity.server.http;

/** Class represents Status code of HTTP.
 */
public class HTTPStatus {
	/**
	 * True only for the 2xx range, 200 to 299 inclusive.
	 */
	public static boolean isSuccessful(int status) {
		return (status >= 200) && (status < 300);
	}

	public static String toString(int status) {
		switch (status) {
		case HTTPStatus.CONTINUE:
			return "Continue";

		case HTTPStatus.OK:
			return "OK";

		case HTTPStatus.PARTIAL_CONTENT:
			return "Partial Content";

		case HTTPStatus.BAD_REQUEST:
			return "Bad Request";

		case HTTPStatus.NOT_FOUND:
			return "Not Found";

		case HTTPStatus.PRECONDITION_FAILED:
			return "Precondition Failed";

		case HTTPStatus.INVALID_RANGE:
			return "Invalid Range";

		case HTTPStatus.INTERNAL_SERVER_ERROR:
			return "Internal Server Error";

		default:
			return "Unknown";
		}

	}

	/**
	 * Initial status of a response before a header has been read; it is not a real HTTP code.
	 */
	public static final int UNKNOWN									= 0;  //	FOR CLIENT

	public static final int CONTINUE								= 100;
	public static final int OK										= 200;
	public static final int PARTIAL_CONTENT							= 206;

	public static final int BAD_REQUEST								= 400;
	public static final int NOT_FOUND								= 404;
	public static final int PRECONDITION_FAILED						= 412;
	public static final int INVALID_RANGE							= 416;

	public static final int INTERNAL_SERVER_ERROR					= 500;
}
