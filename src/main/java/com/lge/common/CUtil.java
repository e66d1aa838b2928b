package com.lge.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CUtil {
    private static final String TAG = CUtil.class.getSimpleName();

    /**
     * Decodes with NO_WRAP, so the input is expected as one unbroken Base64 run; returns null for
     * null input or on a decode failure.
     */
    public static String base64Decode(String base64) {
        if (base64 == null) {
            CLog.e(TAG, "base64Decode null parameter");
            return null;
        }
        try {
            // The decoded bytes go through the platform default charset, while base64Encode always
            // writes UTF-8.
            return new String(Base64.decode(base64.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * NO_WRAP keeps the result on one line, with no line breaks.
     */
    public static String base64Encode(String text) {
        if (text == null) {
            CLog.e(TAG, "base64Encode null parameter");
            return null;
        }
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Big-endian byte array to int.
     *
     * @param arr at least four bytes
     * @return int value, or -1 if arr is null.
     */
    public static int byteArrayToInt(byte[] arr) {
        if (arr == null) {
            return -1;
        }

        return (arr[0] << 24) + ((arr[1] & 0xFF) << 16) + ((arr[2] & 0xFF) << 8) + (arr[3] & 0xFF);
    }

    /**
     * Each byte becomes two lowercase hex digits plus a space, so {0x0A, 0xFF} gives "0a ff " with
     * a trailing space. A null array gives an empty string, not null.
     */
    public static String byteArrayToString(byte[] array) {
        if (array == null)
            return "";

        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(String.format("%02x", b) + " ");
        }
        return sb.toString();
    }

    public static byte[] byteObjectToPrim(Byte[] objects) {
        if (objects == null)
            return null;

        byte[] primitiveArray = new byte[objects.length];
        for (int i = 0; i < objects.length; i++) {
            primitiveArray[i] = objects[i];
        }

        return primitiveArray;
    }

    public static Byte[] bytePrimToObjects(byte[] primitives) {
        if (primitives == null)
            return null;

        int i = 0;
        Byte[] objectArray = new Byte[primitives.length];
        for (byte temp : primitives) {
            objectArray[i++] = temp;
        }

        return objectArray;
    }

    /**
     * Reverses convertToBytes through Java serialization. Returns null if the bytes cannot be read
     * back into an object.
     */
    public static Object convertFromBytes(byte[] bytes) {
        ObjectInputStream ois = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            return ois.readObject();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    public static byte[] convertToBytes(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);

            return bos.toByteArray();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Expects exactly six colon-separated hex parts and otherwise returns null. A part that is not
     * hex makes parseInt throw, and nothing here catches it.
     */
    public static byte[] getBytesFromMacAddress(String macAddress) {
        if (macAddress == null)
            return null;

        byte[] result = null;
        String[] macAddressParts = macAddress.split(":");

        // convert hex string to byte values
        if (macAddressParts != null && macAddressParts.length == 6) {
            result = new byte[6];
            for (int i = 0; i < 6; i++) {
                Integer hex = Integer.parseInt(macAddressParts[i], 16);
                // byteValue keeps only the low eight bits of the parsed part.
                result[i] = hex.byteValue();
            }
        }

        return result;
    }

    /**
     * Output is called-party BCD with every bit inverted. getPhoneNumberFromByte undoes the
     * inversion before decoding.
     */
    public static byte[] getBytesFromPhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return null;

        byte[] out = null;
        try {
            // The +82 prefix is rewritten to a leading 0 before BCD encoding.
            if (phoneNumber.startsWith("+82"))
                phoneNumber = phoneNumber.replace("+82", "0");

            out = PhoneNumberUtils.numberToCalledPartyBCD(phoneNumber);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // bitwise NOT
        if (out != null) {
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (~out[i]);
            }
        }

        return out;
    }


    public static Class getClass(String name) {
        try {
            return Class.forName(name);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
        return null;
    }

    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }

        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase());
    }


    public static String getFilePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            return getUriPath(uri);
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            try {
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }


    public static String getMacAddressFromByte(byte[] buff) {
        if (buff == null || buff.length != 6)
            return null;

        StringBuffer macAddress = new StringBuffer();
        for (int i = 0; i < buff.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the first, so each byte
            // always gets two digits. For example 0x0A gives "10a", then "0a".
            macAddress.append(Integer.toHexString((buff[i] & 0xFF) + 0x100).substring(1));
            if (i != buff.length - 1)
                macAddress.append(":");
        }

        return macAddress.toString();
    }


    public static String getMimeType(Context context, Uri uri) {
        if (context == null || uri == null || uri.getScheme() == null) {
            return null;
        }

        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            return getMimeType(getUriPath(uri));
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            return context.getContentResolver().getType(uri);
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getMimeType scheme not supported: " + uri);
            }
        }
        return null;
    }


    public static String getMimeType(String filePath) {
        String ext = CFile.getFileExtension(filePath);
        if (ext != null)
            return getMimeTypeFromExtension(ext);

        return null;
    }


    public static String getMimeTypeFromExtension(String fileExtension) {
        if (fileExtension == null) {
            return null;
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
    }


    /**
     * Inverts the bits of the caller's array in place, so buff no longer holds the original bytes
     * after this call.
     */
    public static String getPhoneNumberFromByte(byte[] buff) {
        if (buff == null)
            return null;

        String phoneNumber = null;
        // bitwise NOT
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte) (~buff[i]);
        }

        try {
            phoneNumber = PhoneNumberUtils.calledPartyBCDToString(buff, 0, buff.length);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return phoneNumber;
    }


    public static String getUriPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return Uri.decode(uri.toString().replaceFirst("file://", ""));
        }

        return uri.getPath();
    }


    /**
     * getField finds public fields, including inherited ones. Any failure, including a missing
     * class, gives false.
     */
    public static boolean hasField(String className, String fieldName) {
        try {
            Class.forName(className).getField(fieldName);
            return true;
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
        return false;
    }


    public static boolean hasMethod(String className, String methodName, Class<?>... type) {
        try {
            Class.forName(className).getMethod(methodName, type);
            return true;
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return false;
    }


    /**
     * getDeclaredField finds fields of any access declared on this class itself, but not inherited
     * ones.
     */
    public static boolean hasValue(String className, String valueName) {
        try {
            Class.forName(className).getDeclaredField(valueName);
            return true;
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return false;
    }


    /**
     * Reads until end of stream but never closes the stream, so the caller still owns it. Returns
     * null on a read error.
     */
    public static byte[] inputStreamToByteArray(InputStream stream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            CLog.exception(TAG, e);
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                CLog.exception(TAG, e);
            }
        }

        return null;
    }


    public static boolean isClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Exception e) {
            // class not available
        }

        return false;
    }

    /**
     * An empty list gives null, the same as a null list. A null element fails when it is unboxed.
     */
    public static long[] listObjectToPrim(List<Long> objects) {
        if (objects == null || objects.isEmpty())
            return null;

        long[] primitives = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            primitives[i] = objects.get(i);
        }

        return primitives;
    }


    /**
     * Big-endian, the inverse of byteArrayToInt. For example 256 gives {0, 0, 1, 0}.
     */
    public static byte[] intToByteArray(int i) {
        return new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
    }

    public static String makeUUID(String id) {
        if (id == null) {
            CLog.e(TAG, "makeUUID null parameter");
            return null;
        }

        // Name-based UUID, so the same id always gives the same UUID. The bytes use the platform
        // default charset.
        UUID uuid = UUID.nameUUIDFromBytes(id.getBytes());
        if (CLog.sIsEnabled)
            CLog.d(TAG, "makeUUID: " + uuid);
        return uuid.toString();
    }

    /**
     * For example split("a,b,", ",") gives ["a", "b", ""]. The trailing empty entry comes from the
     * endsWith check.
     */
    public static String[] split(String src, String tok) {
        if (src == null || tok == null) {
            CLog.e(TAG, "split null parameter");
            return null;
        }

        ArrayList<String> list = new ArrayList<String>();
        int tokLen = tok.length();
        for (int i = 0; i < src.length(); ) {
            int delim = src.indexOf(tok, i);
            if (delim >= 0 && delim < src.length()) {
                list.add(src.substring(i, delim));
            } else {
                list.add(src.substring(i));
                break;
            }

            i = delim + tokLen;
        }

        if(src.endsWith(tok)){
        	list.add("");        
        }
        
        return list.toArray(new String[]{});
    }


    public static String urlDecode(String text) {
        if (text == null) {
            CLog.e(TAG, "urlDecode null parameter");
            return null;
        }

        try {
            // A literal '+' is escaped first so it survives decoding as a plus sign instead of
            // turning into a space.
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CLog.exception(TAG, e);
        }

        return null;
    }


    public static String urlEncode(String text) {
        if (text == null) {
            CLog.e(TAG, "urlEncode null parameter");
            return null;
        }

        try {
            // URLEncoder output is adjusted so a space becomes %20, '*' becomes %2A and '~' stays
            // unescaped.
            return URLEncoder.encode(text, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");

        } catch (UnsupportedEncodingException e) {
            CLog.exception(TAG, e);
        }

        return null;
    }
}
