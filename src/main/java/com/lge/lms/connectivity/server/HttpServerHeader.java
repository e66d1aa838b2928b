package com.lge.lms.connectivity.server;

import android.net.Uri;
import android.os.Build;

import com.lge.common.CDateTime;
import com.lge.common.CLog;
import com.lge.lms.connectivity.server.http.HTTPHeader;

import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class HttpServerHeader {
    public static final String TAG = HttpServerHeader.class.getSimpleName();

    public static final String SERVER_INFO = "Android" + "/" + Build.VERSION.RELEASE + " " + "UPNP/1.0" + " " + "DLNADOC/1.50";
    private static final int BUFFER_SIZE = 50 * 1024;

    public static final String TRANSFER_ENCODING_CHUNKED = "chunked";

    public static final String RESPONSE_CODE_SUCCESS = "200";
    public static final String RESPONSE_CODE_SUCCESS_PARTIAL = "206";
    public static final String RESPONSE_MESSAGE_SUCCESS = "OK";
    public static final String RESPONSE_MESSAGE_SUCCESS_PARTIAL = "Partial content";

    public static final String RESPONSE_CODE_BAD_REQUEST = "400";
    public static final String RESPONSE_CODE_NOT_FOUND = "404";
    public static final String RESPONSE_CODE_NOT_ACCEPTABLE = "406";
    public static final String RESPONSE_CODE_RANGE_NOT_SATISFIABLE = "416";
    public static final String RESPONSE_MESSAGE_NOT_FOUND = "Not Found";
    public static final String RESPONSE_MESSAGE_BAD_REQUEST = "Bad Request Message";
    public static final String RESPONSE_MESSAGE_RANGE_NOT_SATISFIABLE = "Requested Range Not Satisfiable";
    public static final String RESPONSE_MESSAGE_NOT_ACCEPTABLE = "Not Acceptable";

    public static final String TRANSFERMODE_DLNA_ORG = "transferMode.dlna.org";
    public static final String TRANSFERMODE_DLNA_ORG_STREAMING = "Streaming";
    public static final String TRANSFERMODE_DLNA_ORG_INTERACTIVE = "Interactive";
    public static final String TRANSFERMODE_DLNA_ORG_BACKGROUND = "Background";

    public static final String CONTENT_FEATURES_DLNA_ORG = "ContentFeatures.dlna.org";
    public static final String DLNA_ORG_PN = "DLNA.ORG_PN";
    public static final String DLNA_ORG_OP = "DLNA.ORG_OP";
    public static final String DLNA_ORG_OP_01 = "01"; // Range:Bytes-based
    public static final String DLNA_ORG_FLAGS = "DLNA.ORG_FLAGS";
    public static final String DLNA_ORG_FLAGS_NOT_IMAGE = "01700000000000000000000000000000";
    public static final String DLNA_ORG_FLAGS_IMAGE = "00F00000000000000000000000000000";

    public static final String TIMESEEKRANGE_DLNA_ORG = "TimeSeekRange.dlna.org";
    public static final String GET_CONTENT_FEATURES_DLNA_ORG = "GetContentFeatures.DLNA.ORG";

    public static final String RANGE = "Range";
    public static final String RANGE_BYTES = "bytes=";
    public static final String ACCEPT_RANGE = "Accept-Ranges";
    public static final String ACCEPT_RANGE_BYTES = "bytes";
    public static final String CONTENT_RANGE = "Content-Range";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONNECTION = "Connection";
    public static final String CONNECTION_KEEP_ALIVE = "Keep-alive";
    public static final String CONNECTION_CLOSE = "Close";
    public static final String HOST = "HOST";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String SERVER = "Server";
    public static final String DATE = "Date";
    public static final String ACAO = "Access-Control-Allow-Origin";
    public static final String ACAO_ALL = "*";

    public static final int DLNAQOS_0 = 0x08;
    public static final int DLNAQOS_1 = 0x00;
    public static final int DLNAQOS_2 = 0x28;
    public static final int DLNAQOS_3 = 0x38;

    public interface IHttpServerHeader {
        public HttpServerManagerData onGetData(String id);
        public String onSetData(String hostAddress, String id, Uri uri, String filePath, String mime, long size);
    }

    private String mRequestDataId = null;
    private boolean mIsVersion10 = false;
    private HTTPHeader mRequestHeader = null;
    private String mRequestHeaderMethod = null;
    private IHttpServerHeader mListener = null;

    /**
     * Reads the whole request in one pass; a null reader leaves mRequestHeader null, so every
     * later getter that touches it throws NullPointerException.
     */
    public HttpServerHeader(BufferedReader requestReader, IHttpServerHeader listener) throws HttpServerException {
        if (requestReader != null) {
            StringBuffer buf = new StringBuffer();
            try {
                int read = 0;
                char[] buffer = new char[BUFFER_SIZE];
                // Reading goes on until the blank line that ends the header is seen, or the
                // stream ends.
                while ((read = requestReader.read(buffer)) > 0) {
                    buf.append(buffer, 0, read);

                    if (buf.indexOf("\r\n\r\n") >= 0 || buf.indexOf("\n\n") >= 0) {
                        break;
                    }
                }
            } catch (Exception e1) {
                CLog.exception(TAG, e1);
            }

            if (buf.length() <= 0) {
                throw new HttpServerException("header read fail");
            }

            parsingRequestHeader(buf.toString());
        }

        // The listener is stored even when no request was read; getRequestData dereferences it
        // without a null check.
        mListener = listener;
    }

    public HttpServerManagerData getRequestData() {
        return mListener.onGetData(mRequestDataId);
    }

    public String getRequestDataId() {
        return mRequestDataId;
    }

    public String getRequestHeader(String name) throws HttpServerException {
        try {
            return mRequestHeader.getHeader(name);
        } catch (Exception e) {
            throw new HttpServerException(e);
        }
    }

    public String getRequestMethod() {
        return mRequestHeaderMethod;
    }

    public static class Range {
        long mStart = 0;
        long mEnd = 0;
        long mLength = 0;
    }

    /**
     * Parses "bytes=a-b,c-,-n"; a missing or non-bytes Range header yields an empty list, meaning
     * the full file. Example: "bytes=100-" on a 1000-byte file gives start 100, end 999, length
     * 900.
     */
    public ArrayList<Range> getRequestRange(long totalFileSize) throws HttpServerException {
        ArrayList<Range> result = new ArrayList<Range>();

        String line = mRequestHeader.getHeader(RANGE);
        if (line != null) {
            try {
                if (line.startsWith(RANGE_BYTES) == true) {
                    String text = line.substring(RANGE_BYTES.length());
                    String[] texts = text.split(",");
                    if (texts != null) {
                        for (String subText : texts) {
                            Range range = new Range();
                            // Only "a-b" and "a-" forms are kept; a suffix form like "-200" has
                            // its start and end computed and is then dropped with a log line.
                            if (subText.startsWith("-") == false) {
                                String[] subTexts = subText.split("-");
                                if (subTexts.length == 1) {
                                    range.mStart = Long.valueOf(subTexts[0]);
                                    range.mEnd = totalFileSize - 1;
                                } else {
                                    range.mStart = Long.valueOf(subTexts[0]);
                                    range.mEnd = Long.valueOf(subTexts[1]);
                                }

                                range.mLength = range.mEnd - range.mStart + 1;

                                // Any bound at or past the file size, or negative, rejects the
                                // whole header; the exception thrown here is rewrapped by the
                                // catch below with the raw header line.
                                if (range.mStart >= totalFileSize || range.mEnd >= totalFileSize || range.mStart < 0 || range.mEnd < 0) {
                                    CLog.w(TAG, "getRequestRange invalid range start: " + range.mStart + ", end: " + range.mEnd + ", length: " + range.mLength + ", total: " + totalFileSize);
                                    throw new HttpServerException("getRequestRange invalid range");
                                }

                                // A reversed range such as "500-100" gives length -399 and is
                                // skipped rather than rejected.
                                if (range.mLength <= 0) {
                                    CLog.w(TAG, "getRequestRange ignore range start: " + range.mStart + ", end: " + range.mEnd + ", length: " + range.mLength + ", total: " + totalFileSize);
                                } else {
                                    result.add(range);
                                }
                            } else {
                                range.mStart = totalFileSize - Long.valueOf(subText.substring(1));
                                range.mEnd = totalFileSize - 1;

                                CLog.w(TAG, "getRequestRange ignore range: " + subText);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new HttpServerException("getRequestRange error: " + line);
            }
        }

        // Several ranges are returned as-is and only logged; the caller decides which one to
        // serve.
        if (result.size() > 1) {
            CLog.e(TAG, "getRequestRange not supprot multi range: " + result.size());
        }

        return result;
    }

    public boolean isRequestChunkedEncoding() {
        return mRequestHeader.isChunkedEncoding();
    }

    /**
     * Failure responses always use HTTP/1.1 and Connection: Close, whatever version the request
     * used.
     */
    public String getResponseFailHeader(String responseCode, String responseMessage) throws HttpServerException {
        try {
            HTTPHeader resHeader = new HTTPHeader();
            resHeader.setFirstLine("HTTP/1.1", responseCode, responseMessage);
            resHeader.setHeader(CONNECTION, CONNECTION_CLOSE);

            return resHeader.getHeaders();
        } catch (Exception e) {
            throw new HttpServerException(e);
        }
    }

    /**
     * range null means a full 200 response, otherwise a 206 for that one range; contentLength is
     * checked for negatives here, so the length guard in setDefaultHeader always passes on this
     * path.
     */
    public String getResponseSuccessHeader(Socket socket, String contentType, long contentLength, Range range, long totalFileSize) throws HttpServerException {
        if (socket == null || contentLength < 0 || contentType == null) {
            throw new HttpServerException("getResponseSuccessHeader invalid parameter");
        }

        HTTPHeader resHeader = new HTTPHeader();

        String protocol = null;
        if (mIsVersion10 == true) {
            protocol = "HTTP/1.0";
        } else {
            protocol = "HTTP/1.1";
        }

        if (range == null) {
            // 200 : Full
            resHeader.setFirstLine(protocol, RESPONSE_CODE_SUCCESS, RESPONSE_MESSAGE_SUCCESS);
            resHeader.setHeader(ACCEPT_RANGE,ACCEPT_RANGE_BYTES);
            // The 200 response still carries Content-Range, with totalFileSize as the upper bound.
            resHeader.setHeader(CONTENT_RANGE,"bytes 0-" + totalFileSize + "/" + totalFileSize);
        } else {
            //206: Partial
            resHeader.setFirstLine(protocol, RESPONSE_CODE_SUCCESS_PARTIAL, RESPONSE_MESSAGE_SUCCESS_PARTIAL);
            resHeader.setHeader(CONTENT_RANGE,"bytes " + range.mStart + "-" + range.mEnd + "/" + totalFileSize);
        }

        setDefaultHeader(socket, resHeader, contentType, contentLength);

        return resHeader.getHeaders();
    }

    /**
     * Builds the response for content relayed from another server, copying status kind, Date,
     * length, type, DLNA and encoding headers from the upstream connection.
     */
    public String getResponseSuccessRelayHeader(Socket socket, HttpURLConnection connection, String contentType) throws HttpServerException {
        if (socket == null || connection == null || contentType == null) {
            throw new HttpServerException("getResponseSuccessRelayHeader invalid parameter");
        }

        try {
            String contentRange = connection.getHeaderField(CONTENT_RANGE);

            HTTPHeader resHeader = new HTTPHeader();

            String protocol = null;
            if (mIsVersion10 == true) {
                protocol = "HTTP/1.0";
            } else {
                protocol = "HTTP/1.1";
            }

            // The presence of Content-Range upstream alone decides 200 versus 206; the upstream
            // status code is not read.
            if (contentRange == null) {
                // 200
                resHeader.setFirstLine(protocol, RESPONSE_CODE_SUCCESS, RESPONSE_MESSAGE_SUCCESS);
            } else {
                //206 : Partial
                resHeader.setFirstLine(protocol, RESPONSE_CODE_SUCCESS_PARTIAL, RESPONSE_MESSAGE_SUCCESS_PARTIAL);
                resHeader.setHeader(CONTENT_RANGE,contentRange);
            }

            String date = connection.getHeaderField(DATE);
            if (date != null) {
                resHeader.setHeader(DATE, date);
            }

            String contentLength = connection.getHeaderField(CONTENT_LENGTH);
            if (contentLength == null) {
                throw new HttpServerException("getResponseSuccessRelayHeader contentLength fail");
            } else {
                resHeader.setHeader(CONTENT_LENGTH, contentLength);
            }

            // The contentType argument is only null-checked; the upstream Content-Type replaces it
            // and is required.
            contentType = connection.getHeaderField(CONTENT_TYPE);
            if (contentType == null) {
                throw new HttpServerException("getResponseSuccessRelayHeader contentType fail");
            } else {
                resHeader.setHeader(CONTENT_TYPE, contentType);
            }

            // Content features must be added after contentType is replaced, since the image check
            // uses the upstream type.
            getResponseContentFeatureHeader(connection, resHeader, contentType);
            getResponseTransferModeHeader(socket, connection, resHeader);

            String transfer_encoding = connection.getHeaderField(TRANSFER_ENCODING);
            if (transfer_encoding != null) {
                resHeader.setHeader(TRANSFER_ENCODING, transfer_encoding);
            }

            resHeader.setHeader(SERVER, SERVER_INFO);

            return resHeader.getHeaders();
        } catch (Exception e) {
            throw new HttpServerException(e);
        }
    }

    /**
     * Mirrors the upstream transfer mode and sets the socket traffic class to match; an unknown
     * mode fails the whole response.
     */
    private void getResponseTransferModeHeader(Socket socket, HttpURLConnection connection, HTTPHeader resHeader) throws HttpServerException {
        try {
            String value = connection.getHeaderField(TRANSFERMODE_DLNA_ORG);
            if (value != null) {
                resHeader.setHeader(TRANSFERMODE_DLNA_ORG, value);
                // Upstream values match case-insensitively here, while setTransferModeHeader
                // matches the request value case-sensitively.
                if (value.equalsIgnoreCase(TRANSFERMODE_DLNA_ORG_INTERACTIVE) == true) {
                    socket.setTrafficClass(DLNAQOS_1); // 0x00
                } else if (value.equalsIgnoreCase(TRANSFERMODE_DLNA_ORG_STREAMING) == true) {
                    socket.setTrafficClass(DLNAQOS_2); // 0x28
                } else if (value.equalsIgnoreCase(TRANSFERMODE_DLNA_ORG_BACKGROUND) == true) {
                    socket.setTrafficClass(DLNAQOS_0); // 0x08
                } else {
                    throw new HttpServerException("getResponseSuccessRelayHeader TransferModeValue fail: " + value);
                }
            }
        } catch (Exception e) {
            throw new HttpServerException(e);
        }
    }

    /**
     * Prefers the upstream ContentFeatures value; only when absent and the client sent
     * GetContentFeatures "1" is one generated locally.
     */
    private void getResponseContentFeatureHeader(HttpURLConnection connection, HTTPHeader resHeader, String contentType) throws HttpServerException {
        try {
            String res = connection.getHeaderField(CONTENT_FEATURES_DLNA_ORG);
            if (res != null) {
                resHeader.setHeader(CONTENT_FEATURES_DLNA_ORG, res);
            } else {
                String value = mRequestHeader.getHeader(GET_CONTENT_FEATURES_DLNA_ORG);
                if (value != null) {
                    if (value.equals("1") == true) {
                        if (contentType.startsWith("image") == true) {
                            res = DLNA_ORG_OP + "=" + DLNA_ORG_OP_01 + ";" + DLNA_ORG_FLAGS + "=" + DLNA_ORG_FLAGS_IMAGE;
                        } else {
                            res = DLNA_ORG_OP + "=" + DLNA_ORG_OP_01 + ";" + DLNA_ORG_FLAGS + "=" + DLNA_ORG_FLAGS_NOT_IMAGE;
                        }

                        resHeader.setHeader(CONTENT_FEATURES_DLNA_ORG, res);
                    } else {
                        // A GetContentFeatures value other than "1" fails the response rather than
                        // being ignored.
                        throw new HttpServerException("setDefaultHeader ContentFeatureHeaderValue fail: " + value);
                    }
                }
            }
        } catch (Exception e) {
            throw new HttpServerException(e);
        }
    }

    /**
     * Date uses a US locale and GMT so the format does not depend on the device locale; Server and
     * CORS allow-all headers are added to every local response.
     */
    public void setDefaultHeader(Socket socket, HTTPHeader header, String contentType, long contentLength) throws HttpServerException {
        SimpleDateFormat sdf = CDateTime.newSimpleDateFormatUSLocale("EEE, dd MMM yyyy HH:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        header.setHeader(DATE, sdf.format(new Date()));

        if (contentLength >= 0) {
            header.setHeader(CONTENT_LENGTH, "" + contentLength);
        }

        if (contentType == null) {
            throw new HttpServerException("setDefaultHeader contentType fail: " + contentType);
        } else {
            header.setHeader(CONTENT_TYPE, contentType);
        }

        // The content features header is set before the TimeSeekRange check, but any request
        // carrying TimeSeekRange then fails the response.
        String contentFeatureHeaderValue = setContentFeatureHeader(header, contentType);
        if (mRequestHeader.getHeader(TIMESEEKRANGE_DLNA_ORG) != null) {
            throw new HttpServerException("setDefaultHeader TimeSeekRange.dlna.or fail: " + contentFeatureHeaderValue);
        }

        setTransferModeHeader(socket, header, contentType);

        header.setHeader(SERVER, SERVER_INFO);
        header.setHeader(ACAO,ACAO_ALL);
    }

    private String setContentFeatureHeader(HTTPHeader resHeader, String contentType) throws HttpServerException {
        String res = null;
        String value = mRequestHeader.getHeader(GET_CONTENT_FEATURES_DLNA_ORG);
        if (value != null) {
            if (value.equals("1") == true) {
                // Unlike the relay path, text types are given the image flags here too.
                if (contentType.startsWith("image") == true || contentType.startsWith("text") == true) {
                    res = DLNA_ORG_OP + "=" + DLNA_ORG_OP_01 + ";" + DLNA_ORG_FLAGS + "=" + DLNA_ORG_FLAGS_IMAGE;
                } else {
                    res = DLNA_ORG_OP + "=" + DLNA_ORG_OP_01 + ";" + DLNA_ORG_FLAGS + "=" + DLNA_ORG_FLAGS_NOT_IMAGE;
                }

                resHeader.setHeader(CONTENT_FEATURES_DLNA_ORG, res);
            } else {
                throw new HttpServerException("setDefaultHeader ContentFeatureHeaderValue fail: " + value);
            }
        }

        return res;
    }

    /**
     * An explicit client transfer mode must fit the content: Interactive only for images,
     * Streaming only for non-images; Background fits all.
     */
    private void setTransferModeHeader(Socket socket, HTTPHeader resHeader, String contentType) throws HttpServerException {
        try {
            String value = mRequestHeader.getHeader(TRANSFERMODE_DLNA_ORG);
            if (value != null) {
                if (value.equals(TRANSFERMODE_DLNA_ORG_INTERACTIVE) == true) {
                    if (contentType.startsWith("image") == true) {
                        resHeader.setHeader(TRANSFERMODE_DLNA_ORG, value);
                        socket.setTrafficClass(DLNAQOS_1);
                    } else {
                        throw new Exception("setDefaultHeader video/audio not support: " + value);
                    }
                } else if (value.equals(TRANSFERMODE_DLNA_ORG_STREAMING) == true) {
                    if (contentType.startsWith("image") == true) {
                        throw new Exception("setDefaultHeader image not support: " + value);
                    } else {
                        resHeader.setHeader(TRANSFERMODE_DLNA_ORG,value);
                        socket.setTrafficClass(DLNAQOS_2);
                    }
                } else if (value.equals(TRANSFERMODE_DLNA_ORG_BACKGROUND) == true) {
                    resHeader.setHeader(TRANSFERMODE_DLNA_ORG, value);
                    socket.setTrafficClass(DLNAQOS_0);
                } else {
                    throw new Exception("setDefaultHeader TransferModeValue fail: " + value);
                }
            } else {
                if (contentType.startsWith("image") == true) {
                    resHeader.setHeader(TRANSFERMODE_DLNA_ORG,TRANSFERMODE_DLNA_ORG_INTERACTIVE);
                    socket.setTrafficClass(DLNAQOS_1);
                } else if (contentType.startsWith("text") == true) {
                    resHeader.setHeader(TRANSFERMODE_DLNA_ORG, TRANSFERMODE_DLNA_ORG_BACKGROUND);
                    socket.setTrafficClass(DLNAQOS_0);
                } else {
                    resHeader.setHeader(TRANSFERMODE_DLNA_ORG, TRANSFERMODE_DLNA_ORG_STREAMING);
                    socket.setTrafficClass(DLNAQOS_2);
                }
            }
        } catch (Exception e) {
            throw new HttpServerException(e);
        }
    }

    /**
     * Accepts only GET and HEAD over HTTP/1.0 or 1.1; the data id is the request path without the
     * leading slash and from the first dot on.
     */
    private void parsingRequestHeader(String text) throws HttpServerException {
        mRequestHeader = HTTPHeader.build(text);

        String[] firstLines = mRequestHeader.getFirstLine();
        if (firstLines == null || firstLines.length < 3) {
            throw new HttpServerException("header method find fail");
        }

        if (firstLines[2].startsWith("HTTP/1.0")) {
            mIsVersion10 = true;
        } else if (firstLines[2].startsWith("HTTP/1.1")) {
            mIsVersion10 = false;
        } else {
            throw new HttpServerException("header version fail: " + firstLines[2]);
        }

        String hostName = mRequestHeader.getHeader(HOST);
        // Host is required only for HTTP/1.1 GET; HEAD or 1.0 requests may omit it.
        if (mIsVersion10 == false && hostName == null && firstLines[0].equalsIgnoreCase("GET") == true) {
            throw new HttpServerException("header host fail");
        }

        if (firstLines[0].equalsIgnoreCase("GET") || firstLines[0].equalsIgnoreCase("HEAD")) {
            mRequestHeaderMethod = firstLines[0];
        } else {
            throw new HttpServerException("header method not support: " + firstLines[0]);
        }

        String path = null;
        if (firstLines[1].startsWith("/")) {
            path = firstLines[1].substring(1);
        } else if (firstLines[1].startsWith("http")) {
            String schemetHostHeader = "http://" + hostName + "/";
            path = firstLines[1].substring(schemetHostHeader.length());
        } else {
            throw new HttpServerException("header content path fail: " + firstLines[1]);
        }

        // Example: "/abc123.mp4" gives id "abc123"; a path with no dot is kept whole.
        int idx = path.indexOf(".");
        if (idx >= 0) {
            path = path.substring(0, idx);
        }

        mRequestDataId = path;
    }
}
