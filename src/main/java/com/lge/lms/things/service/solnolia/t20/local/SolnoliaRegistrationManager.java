/*
 * Registers a Solnolia device over the local network. It opens a TLS socket to the device's fixed
 * endpoint, reads the device info, sends the one-time code as cert info, then sends the access
 * point's SSID, security type and PSK. registerDevice is the entry point. sendData chooses between
 * a framed-XML exchange (T10) and a raw-JSON exchange (T20) using the device's "is_t20" flag. Each
 * step method builds its request through SolnoliaProductInfo, sends it with requestT10 or
 * requestT20, and parses the reply. The singleton shares mSocket and mIsCanceled between the
 * running flow, cancelRegistration and the watchdog callback, and the T20 path reports progress to
 * RegistrationManager as RegistrationStep updates.
 */
package com.lge.lms.things.service.solnolia.t20.local;

import static com.lge.lms.things.model.ThingsModel.ControlReason.CANCELED;
import static com.lge.lms.things.model.ThingsModel.ControlReason.SERVER_ERROR;
import static com.lge.lms.things.model.ThingsModel.ControlReason.SUCCESS;
import static com.lge.lms.things.model.ThingsModel.ControlReason.UNKNOWN;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsModel.ApInfo;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.model.LmsUiModel.RegistrationStep;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaConfig;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo.Registration.GetDeviceInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo.Registration.SetApInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo.Registration.SetCertInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo.Registration.SetDeviceInit;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.WatchDog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SolnoliaRegistrationManager {
    public static final String TAG = "SolnoliaRegistrationManager";

    /**
     * Created eagerly and shared by every caller, so two registrations running at once would use
     * the same socket and cancel flag.
     */
    private static SolnoliaRegistrationManager sInstance = new SolnoliaRegistrationManager();

    /**
     * Applies only to connect; this class sets no read timeout, so on the T20 path the watchdog in
     * requestT20 is what ends a stalled exchange.
     */
    private static final int TIMEOUT_SOCKET_CONNECTION = 30 * 1000; // 30 sec

    /**
     * Several places open, close and clear this: requestT10, requestT20 and sendDataT20, plus
     * cancelRegistration and the watchdog expiry callback. Closing it from another thread is how a
     * blocked exchange is aborted.
     */
    private Socket mSocket = null;
    /**
     * cancelRegistration sets this and registerDevice clears it. Only sendDataT20 polls it between
     * steps; the T10 path never reads it.
     */
    private boolean mIsCanceled = false;

    private SolnoliaRegistrationManager() {
    }

    public static SolnoliaRegistrationManager getInstance() {
        return sInstance;
    }

    /**
     * Builds a TLSv1.2 socket factory whose trust managers come from the BKS keystore in
     * R.raw.foo. No key managers are passed, so no client certificate is presented. Any failure,
     * such as a missing resource, an unreadable keystore or an unsupported protocol, is logged and
     * yields null, which every caller treats as "cannot connect".
     */
    @Nullable
    private static SSLSocketFactory getSslSocket(Context context) {
        SSLSocketFactory sslSocketFactory = null;

        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.foo);
            trusted.load(in, "<KEYSTORE_PASSWORD>".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, tmf.getTrustManagers(), null);
            sslSocketFactory = ctx.getSocketFactory();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return sslSocketFactory;
    }

    /**
     * Runs the whole registration synchronously on the calling thread, so it can block for the
     * connect timeout, the configured pauses and the retries. Returns UNKNOWN if any required
     * argument, mac included, is null; publicKey may be null. The otp is passed on as the cert
     * value sent in the cert-info step.
     */
    @NonNull
    public ControlReason registerDevice(ControlHandler handler, @NonNull Context context,
                                        @NonNull ThingsDevice device,
                                        @NonNull final String otp,
                                        final String publicKey,
                                        @NonNull final ApInfo apInfo,
                                        final String mac,
                                        final boolean sSupportedDevice) {
        if (handler == null || context == null || device == null || otp == null || apInfo == null || mac == null) {
            CLog.w(TAG, "registerDevice null parameter conext: " + String.valueOf(context) + ", device: " + String.valueOf(device) + ", otp: " + otp + ", publicKey: " + publicKey + ", apInfo: " + String.valueOf(apInfo) + ", sSupportedDevice: " + sSupportedDevice);
            return UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice context: " + context
                    + ", device: " + device
                    + ", otp: " + otp
                    + ", publicKey:" + publicKey
                    + ", apInfo: " + apInfo
                    + ", sSupportedDevice: " + sSupportedDevice);
        }

        // Closes any socket left from an earlier run before starting. cancelRegistration also sets
        // mIsCanceled to true, so the flag has to be cleared after this call, not before it.
        cancelRegistration();
        mIsCanceled = false;

        return sendData(context, device, otp, publicKey, apInfo, mac, sSupportedDevice);
    }

    /**
     * May be called from another thread while a registration runs. Closing the socket makes a
     * blocked read or write in the worker throw, and the flag makes sendDataT20 return CANCELED at
     * its next check. registerDevice also calls it at the start of every run.
     */
    public void cancelRegistration() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "cancelRegistration socket: " + mSocket);
        }

        // Works on a local copy, so a concurrent close-and-clear in another method cannot make the
        // field null between the check and close().
        final Socket socket = mSocket;
        try {
            if (socket != null) {
                socket.close();
                mSocket = null;
            }
            mIsCanceled = true;
        } catch (final Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Reads "is_t20" from the device data, defaulting to false. For T20 it also takes
     * SolnoliaConfig.sUseRegSocketContinue, which decides whether one socket is kept open across
     * all steps. The T10 path receives neither the public key nor the MAC.
     */
    @NonNull
    private ControlReason sendData(@NonNull Context context,
                                   @NonNull ThingsDevice device,
                                   @NonNull final String otp,
                                   final String publicKey,
                                   @NonNull final ApInfo apInfo,
                                   final String mac,
                                   final boolean sSupportedDevice) {

        boolean isT20 = device.getBoolean("is_t20", false);
        boolean useRegSocketContinue = SolnoliaConfig.sUseRegSocketContinue;

        if (isT20) {
            return sendDataT20(context, device, otp, publicKey, apInfo, useRegSocketContinue, mac, sSupportedDevice);
        }

        return sendDataT10(context, device, otp, apInfo, sSupportedDevice);
    }

    // CRC-16/CCITT (polynomial 0x1021) with initial value 0
    private static short crc(final byte[] buf, final int len) {
        // Bitwise update with no lookup table, one byte per iteration over the first len bytes.
        // Example: a single byte 0x01 starting from crc 0 gives x = 1, shifted = 0x20, and crc = 1
        // ^ 0x20 ^ 0x1000 = 0x1021. The result is a signed short, so values of 0x8000 and above
        // look negative, but writeShort still emits the same two bytes.
        short crc = 0;

        for (int i = 0; i < len; i++) {
            short x = (short) (((buf[i] & 0xff) ^ (crc >>> 8)) & 0xff);
            x = (short) ((x ^ (x >>> 4)) & 0x0fff);
            short shifted = (short) ((x << 5) & 0xffe0);
            crc = (short) (((crc << 8) & 0xff00) ^ x ^ shifted ^ ((shifted << 7) & 0xff80));
        }

        return crc;
    }

    /**
     * Allows at most three failed steps in total. Every step opens its own connection, and each
     * retry restarts from device info, so a failure in a later step repeats the earlier steps too.
     * Example: device info succeeds and cert info fails three times; retryCount reaches 3 and
     * SERVER_ERROR is returned. An exception ends the loop at once with SERVER_ERROR. Cancellation
     * reaches this path only through the socket close, which makes the current request fail and
     * count as a retry.
     */
    @NonNull
    private ControlReason sendDataT10(@NonNull Context context, @NonNull ThingsDevice device, @NonNull final String cert,
                                      @NonNull ApInfo apInfo, boolean sSupportedDevice) {
        ControlReason reason = SERVER_ERROR;
        int retryCount = 0;
        final int MAX_RETRY_COUNT = 3;

        while (retryCount < MAX_RETRY_COUNT) {
            try {
                sleep();

                final boolean result = getDeviceInfoT10(context, device, sSupportedDevice);
                if (!result) {
                    retryCount++;
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "sendDataT10 getDeviceInfo retry: " + retryCount);
                    }
                    continue;
                }

                sleep();

                if (!setCertInfoT10(context, cert, sSupportedDevice)) {
                    retryCount++;
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "sendDataT10 setCertInfo retry: " + retryCount);
                    }
                    continue;
                }

                sleep();

                if (!setApInfoT10(context, apInfo, sSupportedDevice)) {
                    retryCount++;
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "sendDataT10 setApInfo retry: " + retryCount);
                    }
                    continue;
                }

                reason = SUCCESS;
            } catch (final Exception e) {
                CLog.exception(TAG, e);
            }
            // Reached after success or after an exception; the continue statements above are the
            // only way back into the loop.
            break;
        }

        return reason;
    }

    /**
     * With useRegSocketContinue, one TLS connection is opened up front and requestT20 reuses it
     * for every step; otherwise each request opens and closes its own. Steps run in the order
     * device info, cert info, AP info. mIsCanceled is checked after connecting, inside every retry
     * loop and after every pause. The finally block closes the shared socket on every outcome,
     * SUCCESS included.
     */
    @NonNull
    private ControlReason sendDataT20(@NonNull Context context, @NonNull ThingsDevice device, @NonNull final String cert,
                                      final String publicKey, @NonNull ApInfo apInfo, boolean useRegSocketContinue,
                                      final String macId, final boolean sSupportedDevice) {
        try {
            if (useRegSocketContinue) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "sendDataT20 TCP Connecting...");
                }
                // If the factory is null, mSocket stays null and requestT20 connects per request
                // instead. A failed connect throws and ends in SERVER_ERROR.
                final SSLSocketFactory factory = getSslSocket(context);
                if (factory != null) {
                    mSocket = factory.createSocket();
                    mSocket.connect(new InetSocketAddress("192.168.120.254", 5500), TIMEOUT_SOCKET_CONNECTION);
                }
            }

            // Catches a cancel that arrived during the blocking connect before any request is
            // sent.
            if (mIsCanceled) {
                return CANCELED;
            }

            // the retry count is shared by all three steps
            int retryCount = 0;
            final int MAX_RETRY_COUNT = 3;
            // Example: two device-info failures followed by one cert-info failure bring retryCount
            // to 3 and return SERVER_ERROR. getDeviceInfoT20 may also throw the interrupt
            // exception handled in the catch below.
            while (!getDeviceInfoT20(context, device, macId, publicKey, sSupportedDevice)) {
                if (mIsCanceled) {
                    return CANCELED;
                }

                retryCount++;
                // The limit is checked before the pause, so the final failure returns without
                // sleeping.
                if (retryCount >= MAX_RETRY_COUNT) {
                    return SERVER_ERROR;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "sendDataT20 getDeviceInfo retry: " + retryCount);
                }
                sleep();
            }

            sleep();

            if (mIsCanceled) {
                return CANCELED;
            }

            while (!setCertInfoT20(context, cert, sSupportedDevice)) {
                if (mIsCanceled) {
                    return CANCELED;
                }

                retryCount++;
                if (retryCount >= MAX_RETRY_COUNT) {
                    return SERVER_ERROR;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "sendDataT20 setCertInfo retry: " + retryCount);
                }
                sleep();
            }

            sleep();

            if (mIsCanceled) {
                return CANCELED;
            }

            while (!setApInfoT20(context, apInfo, sSupportedDevice)) {
                if (mIsCanceled) {
                    return CANCELED;
                }

                retryCount++;
                if (retryCount >= MAX_RETRY_COUNT) {
                    return SERVER_ERROR;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "sendDataT20 setApinfo retry: " + retryCount);
                }
                sleep();
            }

            sleep();

            if (mIsCanceled) {
                return CANCELED;
            }

            return SUCCESS;
        } catch (Exception e) {
            // getDeviceInfoT20 rethrows an IllegalStateException with exactly this message when
            // the reply has isInterrupt set. It is reported as step 3 with reason 2 and returned
            // as CANCELED. Every other exception is logged and falls through to SERVER_ERROR. The
            // message text must stay identical in both methods for this match to work.
            if ("Interrupt other user".equals(e.getMessage())) {
                LmsUiModel.RegistrationStep step = new LmsUiModel.RegistrationStep();
                step.step = 3;
                step.reason = 2;
                RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, step);
                return CANCELED;
            } else {
                CLog.exception(TAG, e);
            }
        } finally {
            // Runs on every return above as well, so a continued-session socket never outlives
            // this call.
            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (IOException e) {
                CLog.exception(TAG, e);
            }
        }

        return SERVER_ERROR;
    }

    /**
     * Performs one complete exchange on a new connection: connect, send one framed XML request,
     * read the reply, parse it, then close everything. Returns the reply's root element, or null
     * when there is no factory, the socket is not connected or any step throws.
     */
    @Nullable
    private Element requestT10(@NonNull Context context, @NonNull final String request, boolean sSupportedDevice) {
        DataInputStream input = null;
        DataOutputStream output = null;

        try {
            final SSLSocketFactory factory = getSslSocket(context);
            if (factory == null) {
                return null;
            }
            mSocket = factory.createSocket();
            mSocket.connect(new InetSocketAddress("192.168.120.254", 5500), TIMEOUT_SOCKET_CONNECTION);

            if (mSocket.isConnected() == false) {
                return null;
            }

            // frame: 0xAA, 2-byte body length, body, 2-byte CRC, 0xBB
            final byte soh = (byte) 0xAA;
            final byte eoh = (byte) 0xBB;
            // String.getBytes uses the platform default charset, so any non-ASCII request text is
            // encoded in that charset.
            final byte[] body = request.getBytes();
            final int bodySize = body.length;
            // messageLen covers the start byte, the two length bytes and the body, but not the CRC
            // or end byte, which are written separately. Example: a 5-byte body gives an 8-byte
            // buffer (AA 00 05 + body). The CRC is computed over all 8 bytes, start byte included,
            // and 11 bytes go on the wire.
            final int messageLen = bodySize + 3;
            final ByteBuffer buf = ByteBuffer.allocate(messageLen);

            buf.put(soh);
            // The body length goes out high byte first, matching the big-endian writeShort used
            // for the CRC.
            buf.put((byte) ((bodySize >> 8) & 0xff));
            buf.put((byte) (bodySize & 0xff));
            buf.put(body);

            final byte[] message = buf.array();
            final short crc = crc(message, messageLen);

            input = new DataInputStream(mSocket.getInputStream());
            output = new DataOutputStream(mSocket.getOutputStream());
            output.write(message, 0, messageLen);
            output.writeShort(crc);
            output.writeByte(eoh);

            // The first reply byte is only logged. readUTF then expects a 2-byte big-endian length
            // followed by that many bytes of modified UTF-8, and throws if the stream ends first.
            final int stx = input.read();
            final String response = input.readUTF();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "request data: " + stx + ", response: " + response);
            }

            // External entities are disabled where the parser supports those features; otherwise
            // parsing continues with the parser defaults.
            final DocumentBuilderFactory factoryBuilder = DocumentBuilderFactory.newInstance();
            try {
                factoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the platform parser does not support these features
            }
            final DocumentBuilder builder = factoryBuilder.newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(response)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Closes the streams first, then closes and clears the socket, so later steps and
            // cancelRegistration see null rather than a dead connection.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                CLog.exception(TAG, e);
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                CLog.exception(TAG, e);
            }

            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (IOException e) {
                CLog.exception(TAG, e);
            }
        }
        return null;
    }

    /**
     * Sends the raw JSON text without framing and parses the reply with JsonHelper. A watchdog
     * registered under TAG for 30 seconds closes the socket if it reports expiry, which makes a
     * blocked read throw. The watchdog is fed after connecting and after writing. Returns null
     * when no connection can be made or anything fails.
     */
    private JsonObject requestT20(@NonNull Context context, @NonNull final String request, boolean sSupportedDevice) {
        DataInputStream input = null;
        DataOutputStream output = null;
        boolean isTcpConnected = false;

        WatchDog.getInstance().live(TAG, 30 * 1000L, new WatchDog.IWatchDog() {
            @Override
            public void onKilled(final String id) {
            }

            @Override
            public void onExpired(final String id) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "WatchDog onExpired id: " + id);
                }

                try {
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }

                } catch (IOException e) {
                    CLog.exception(TAG, e);
                }
            }
        });

        try {
            // isTcpConnected records whether this call borrowed a socket that sendDataT20 had
            // already connected instead of opening its own.
            if (mSocket == null || mSocket.isConnected() == false) {
                isTcpConnected = false;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestT20 TCP Connecting...");
                }
                final SSLSocketFactory factory = getSslSocket(context);
                if (factory != null) {
                    mSocket = factory.createSocket();
                    mSocket.connect(new InetSocketAddress("192.168.120.254", 5500), TIMEOUT_SOCKET_CONNECTION);
                }
            } else {
                isTcpConnected = true;
            }

            if (mSocket == null || mSocket.isConnected() == false) {
                return null;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "requestT20 TCP Connected");
            }

            input = new DataInputStream(mSocket.getInputStream());
            output = new DataOutputStream(mSocket.getOutputStream());
            WatchDog.getInstance().feed(TAG);

            // request is already a String, so toString returns it unchanged. The bytes use the
            // platform default charset and are written with no length prefix or terminator.
            final byte[] body = request.toString().getBytes();
            final int bodySize = body.length;
            final ByteBuffer buf = ByteBuffer.allocate(bodySize);
            buf.put(body);

            final byte[] message = buf.array();
            output.write(message, 0, bodySize);

            WatchDog.getInstance().feed(TAG);

            // Only the bytes returned by a single read call, at most 1024, are taken as the reply.
            final byte[] responseBuffer = new byte[1024];
            final int read = input.read(responseBuffer);
            final byte[] response = new byte[read];
            System.arraycopy(responseBuffer, 0, response, 0, read);
            final String responseStr = new String(response);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "requestT20 response: " + responseStr);
            }

            return JsonHelper.parse(responseStr);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Removes the watchdog on every exit, including the early null return when no
            // connection was made.
            WatchDog.getInstance().kill(TAG);

            // a socket that was already open before this request stays open
            if (isTcpConnected == false) {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    CLog.exception(TAG, e);
                }

                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    CLog.exception(TAG, e);
                }

                try {
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }
                } catch (IOException e) {
                    CLog.exception(TAG, e);
                }
            }
        }
        return null;
    }

    /**
     * Copies uuid, model name and device type from the parsed XML reply into the device. Returns
     * false when createT10 yields no response object, and sendDataT10 counts that as a retry.
     */
    private boolean getDeviceInfoT10(Context context, @NonNull ThingsDevice device, boolean sSupportedDevice) {
        final String request = SolnoliaProductInfo.Registration.GetDeviceInfo.Request.getXmlT10();
        final Element response = requestT10(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDeviceInfoT10 request: " + request + " , response: " + response);
        }

        final GetDeviceInfo.Response res = SolnoliaProductInfo.Registration.GetDeviceInfo.Response.createT10(response);
        if (res != null) {
            device.setServiceId(res.uuid);
            device.setModelName(res.modelName);
            device.setModelCode(res.deviceType);
            return true;
        }
        return false;
    }

    /**
     * Builds the device-info request from a region chosen by the configured use mode ("qa" gives
     * "kic-qa", "st" gives "kic-st", anything else "kic"), plus the MAC, the local time-zone
     * offset and the public key. If agentVer is missing or is neither "1" nor "2", this reply must
     * itself carry uuid, model name, device type and encrypt_val. For "1" or "2", a second request
     * through requestConfirmT20 supplies them.
     */
    private boolean getDeviceInfoT20(Context context, @NonNull ThingsDevice device, final String macId,
                                     final String publicKey, boolean sSupportedDevice) {
        try {
            String region = ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa") ? "kic-qa" : (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st") ? "kic-st" : "kic");
            final String request = SolnoliaProductInfo.Registration.GetDeviceInfo.Request.getJsonT20(region, macId, LmsUtil.getTimeZoneOffsetStr(), publicKey);
            final JsonObject response = requestT20(context, request, sSupportedDevice);

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getDeviceInfoT20 request: " + request + " , response: " + response);
            }

            final GetDeviceInfo.Response res = SolnoliaProductInfo.Registration.GetDeviceInfo.Response.createT20(response);
            if (res != null) {
                // Thrown inside the try, but the catch below rethrows it, so it reaches
                // sendDataT20 and becomes CANCELED.
                if (res.isInterrupt) {
                    throw new IllegalStateException("Interrupt other user");
                }

                String agentVer = res.agentVer;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDeviceInfoT20 agentVer: " + agentVer);
                }

                if (agentVer == null || (!agentVer.equals("1") && !agentVer.equals("2"))) {
                    // Step 3 with reason 1 is reported before the fields are checked, so the
                    // update is sent even when this method then returns false.
                    RegistrationStep step = new RegistrationStep();
                    step.step = 3;
                    step.reason = 1;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, step);

                    if (res.uuid == null || res.modelName == null || res.deviceType == null || res.encrypt_val == null) {
                        CLog.w(TAG, "getDeviceInfoT20 uuid: " + res.uuid + " , modelName: " + res.modelName 
                            + ", deviceType: " + res.deviceType + ", encrypt_val: " + res.encrypt_val);
                        return false;
                    }
                    device.setServiceId(res.uuid);
                    device.setModelName(res.modelName);
                    device.setModelCode(res.deviceType);
                    device.putData("encrypt_val", res.encrypt_val);
                    return true;
                }

                // Step 3 with reason 0 is reported first; the confirmation request follows after
                // the configured pause.
                RegistrationStep step = new RegistrationStep();
                step.step = 3;
                step.reason = 0;
                RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, step);

                sleep();
                return requestConfirmT20(context, device, macId, publicKey, sSupportedDevice);
            }
        } catch (Exception e) {
            // Any other exception is logged and returns false, so the caller retries. That
            // includes a NullPointerException from a missing use-mode value and anything thrown by
            // requestConfirmT20.
            if (e instanceof IllegalStateException && "Interrupt other user".equals(e.getMessage())) {
                throw (IllegalStateException) e;
            }
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Repeats the same device-info request and requires uuid, model name, device type and
     * encrypt_val in the reply. On success it stores them, encrypt_val as device data, and reports
     * step 3 with reason 1. It has no try block of its own; getDeviceInfoT20 catches what it
     * throws.
     */
    private boolean requestConfirmT20(Context context, @NonNull ThingsDevice device, final String macId,
                                      final String publicKey, boolean sSupportedDevice) {
        String region = ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa") ? "kic-qa" : (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st") ? "kic-st" : "kic");
        final String request = SolnoliaProductInfo.Registration.GetDeviceInfo.Request.getJsonT20(region, macId, LmsUtil.getTimeZoneOffsetStr(), publicKey);
        final JsonObject response = requestT20(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestConfirmT20 request: " + request + " , response: " + response);
        }

        final GetDeviceInfo.Response res = SolnoliaProductInfo.Registration.GetDeviceInfo.Response.createT20(response);
        if (res != null) {
            if (res.uuid == null || res.modelName == null || res.deviceType == null || res.encrypt_val == null) {
                CLog.w(TAG, "requestConfirmT20 uuid: " + res.uuid + " , modelName: " + res.modelName 
                    + ", deviceType: " + res.deviceType + ", encrypt_val: " + res.encrypt_val);
                return false;
            }
            device.setServiceId(res.uuid);
            device.setModelName(res.modelName);
            device.setModelCode(res.deviceType);
            device.putData("encrypt_val", res.encrypt_val);

            RegistrationStep step = new RegistrationStep();
            step.step = 3;
            step.reason = 1;
            RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, step);
            return true;
        }
        return false;
    }

    /**
     * Sends the device-init request with its flag set to true. Succeeds only when a response
     * object is parsed and its result is true.
     */
    private boolean setDeviceInitT20(Context context, boolean sSupportedDevice) {
        final String request = SolnoliaProductInfo.Registration.SetDeviceInit.Request.getJsonT20(true);
        final JsonObject response = requestT20(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setDeviceInitT20 request: " + request + " , response: " + response);
        }

        final SetDeviceInit.Response res = SolnoliaProductInfo.Registration.SetDeviceInit.Response.createT20(response);
        return (res != null && res.result);
    }

    /**
     * Sends the cert value, which is the registration otp, as XML. Returns true only when a
     * response object is parsed and its result is true.
     */
    private boolean setCertInfoT10(Context context, @NonNull final String cert, boolean sSupportedDevice) {
        final String request = SolnoliaProductInfo.Registration.SetCertInfo.Request.getXmlT10(cert);
        final Element response = requestT10(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setCertInfoT10 request: " + request + " , response: " + response);
        }

        final SetCertInfo.Response res = SolnoliaProductInfo.Registration.SetCertInfo.Response.createT10(response);
        return (res != null && res.result);
    }

    private boolean setCertInfoT20(Context context, @NonNull final String cert, boolean sSupportedDevice) {
        final String request = SolnoliaProductInfo.Registration.SetCertInfo.Request.getJsonT20(cert);
        final JsonObject response = requestT20(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setCertInfoT20 request: " + request + " , response: " + response);
        }

        final SetCertInfo.Response res = SolnoliaProductInfo.Registration.SetCertInfo.Response.createT20(response);
        return (res != null && res.result);
    }

    /**
     * Maps the ApInfo security code: 2 becomes "WPA_PSK", 1 becomes "WEP", and any other value,
     * including 0, becomes "OPEN". The T10 request also carries the default locale's country code
     * and the fixed sniffer type "KIC"; the T20 form below sends only SSID, security and PSK.
     */
    private boolean setApInfoT10(Context context, @NonNull final ApInfo apInfo, boolean sSupportedDevice) {
        String security;
        if (apInfo.getSecurity() == 2) {
            security = "WPA_PSK";
        } else if (apInfo.getSecurity() == 1) {
            security = "WEP";
        } else {
            security = "OPEN";
        }

        final String country = Locale.getDefault().getCountry();
        final String snifferType = "KIC";

        final String request = SetApInfo.Request.getXmlT10(apInfo.getSsid(), security, apInfo.getPsk(), country, snifferType);
        final Element response = requestT10(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setApInfoT10 request: " + request + " , response: " + response);
        }

        final SetApInfo.Response res = SolnoliaProductInfo.Registration.SetApInfo.Response.createT10(response);
        return (res != null && res.result);
    }

    /**
     * Uses the same security mapping as the T10 form. A false result here counts toward the retry
     * limit in sendDataT20.
     */
    private boolean setApInfoT20(Context context, @NonNull final ApInfo apInfo, boolean sSupportedDevice) {
        String security;
        if (apInfo.getSecurity() == 2) {
            security = "WPA_PSK";
        } else if (apInfo.getSecurity() == 1) {
            security = "WEP";
        } else {
            security = "OPEN";
        }

        final String request = SetApInfo.Request.getJsonT20(apInfo.getSsid(), security, apInfo.getPsk());
        final JsonObject response = requestT20(context, request, sSupportedDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setApInfoT20 request: " + request + " , response: " + response);
        }

        final SetApInfo.Response res = SolnoliaProductInfo.Registration.SetApInfo.Response.createT20(response);
        return (res != null && res.result);
    }

    /**
     * Pauses for SolnoliaConfig.sSleepMs and skips the pause when that value is zero or negative.
     * An interrupt is logged through CLog.h and swallowed. Because Thread.sleep clears the
     * interrupted status when it throws, the flow then continues as if it had not been
     * interrupted.
     */
    private void sleep() {
        long time = SolnoliaConfig.sSleepMs;
        if (time > 0) {
            try {
                Thread.sleep(time);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }
    }

}
