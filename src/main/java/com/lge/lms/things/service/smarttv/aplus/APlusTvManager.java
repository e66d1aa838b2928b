package com.lge.lms.things.service.smarttv.aplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CCacheFile;
import com.lge.common.CFile;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.server.HttpServerManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.util.FileCacheManager;
import com.lge.lms.util.WatchDog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APlusTvManager {
    private static final String TAG = "APlusTvManager";

    private static final long TIMEOUT_REQUEST = 30 * 1000;
    private static final long EXPIRED_TIMEOUT = 5 * 60 * 1000;
    private static final String KEY_DATA_PROPERTIES = "key_data_properties";
    private static final String STATUS_VALUE_COMPLETE = "{\n" +
            "    \"status\":\"complete\"\n" +
            "}";
    private static final String STATUS_VALUE_FAIL = "{\n" +
            "    \"status\":\"fail\"\n" +
            "}";
    private static final String STATUS_VALUE_TRANSFERRING = "{\n" +
            "    \"status\":\"transferring\"\n" +
            "}";
    private static final String STATUS_VALUE_TIMEOUT = "{\n" +
            "    \"status\":\"timeout\"\n" +
            "}";
    private static final String STATUS_VALUE_CANCEL = "{\n" +
            "    \"status\":\"cancel\"\n" +
            "}";

    public static final ArrayList<Integer> SUPPORTED_MODE_LIST = new ArrayList<>(Arrays.asList(
            21701,
            21702,
            21703
    ));
    public static final ThingsFeature.ModeValue MODE_VALUE_POWER_OFF = new ThingsFeature.ModeValue(ThingsModel.DeviceType.TV.getValue(), 21701, null);

    private static final String KEYCODE_POWER = "POWER";
    private static final String KEYCODE_UPDOWN = "UPDOWN";
    private static final String TAG_PROPERTIES = "tag_properties";
    private static final String TAG_REQUEST_CANCEL = "tag_request_cancel";
    private static final String KEY_REQUEST_CANCEL_RESULT = "key_request_cancel_result";
    private static final String STATE_ZERO = "zero";
    private static final String STATE_PARTIAL = "partial";
    private static final String STATE_FULL = "full";
    private static final String STATE_TRANSITION = "transition";
    private static final String DIR_APLUS_ALBUM = "aplusalbum";
    private static final String TARGET_DIR_TV_DOWNLOAD = "/mnt/lg/appstore/preload/partialview/files/download/";
    private static final String TARGET_DIR_ARTISTIC_TV_DOWNLOAD = "/mnt/lg/appstore/preload/artisticDisplay/files/download/";
    private static final String TARGET_DIR_HOME_TV_DOWNLOAD = "/mnt/lg/appstore/preload/home/files/download/";
    private static final String DEFAULT_FILE_NAME = "image";
    private static final String EXT_HEIF = "heif";
    private static final String EXT_HEIC = "heic";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom sSecureRandom = new SecureRandom();

    private static APlusTvManager sInstance = new APlusTvManager();
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private final Hashtable<String, Integer> mSendDataTable = new Hashtable<>();
    private static int sFileNum = 0;
    private String mWaitViewStateResult = null;
    private Thread mWaitGetViewStateThread = null;
    private Hashtable<String, ISendPhotosListener> mSendingIds = new Hashtable<>();
    public interface ISendPhotosListener {
        void onStateChanged(@NonNull String resultJson);
    };
    public static APlusTvManager getInstance() {
        return sInstance;
    }

    private APlusTvManager() {
    }

    class PhotoInfo {
        int mIndex;
        String mFilter;
        Uri mContentUri;
        String mServerUri;
        String mMimeType;
        String mExtension;
        String mFileName;
        String mIv;
        long mSize;
    }

    /**
     * Builds a 16-character string of decimal digits, so iv.getBytes() yields exactly 16 bytes.
     * That is the block size AES/CBC needs for its IV.
     */
    private static String generateIv() {
        StringBuilder builder = new StringBuilder(IV_LENGTH);
        for (int i = 0; i < IV_LENGTH; i++) {
            builder.append(sSecureRandom.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * Ends a send for one device: it stops the watchdog, drops the pending count, removes the
     * listener and reports resultJson once. A second call finds no listener and reports nothing.
     */
    private void finishSendPhotos(@NonNull String connectableId, @NonNull String resultJson) {
        // watchdog kill
        WatchDog.getInstance().kill(connectableId);
        // data remove
        final Integer remain = mSendDataTable.remove(connectableId);
        if (remain != null) {
            CLog.w(TAG, "finishSendPhotos remain photos id: " + connectableId + ", count: " + remain);
        }
        final ISendPhotosListener listener = mSendingIds.remove(connectableId);
        if (CLog.sIsEnabled) CLog.d(TAG, "finishSendPhotos connectableId: " + connectableId + " listener: " + listener + ", status: " + resultJson);
        if (listener != null) {
            listener.onStateChanged(resultJson);
        }
    }

    private byte[] encryptFile(Uri contentUri, String encKey, String iv) {
        byte[] encryptedByte = null;

        try {
            byte[] readByte = null;
            if (contentUri == null || encKey == null || iv == null) {
                CLog.w(TAG, "encryptFile null parameter");
                return null;
            }
            String mimeType = CUtil.getMimeType(mContext, contentUri);
            // HEIC/HEIF images are decoded and re-encoded as JPEG at quality 100 before
            // encryption. makePhotoInfos therefore advertises such files as image/jpeg with
            // extension jpg.
            if (checkHeifFormat(mimeType)) {
                Bitmap bm = null;
                ByteArrayOutputStream baos = null;
                try {
                    // ImageDecoder exists from API 29. Older releases fall back to
                    // MediaStore.Images.Media.getBitmap.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ImageDecoder.Source source = ImageDecoder.createSource(mContext.getContentResolver(), contentUri);
                        bm = ImageDecoder.decodeBitmap(source);
                    } else {
                        bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), contentUri);
                    }
                    baos = new ByteArrayOutputStream();
                    // Compressing happens before the finally block recycles the bitmap, so the
                    // byte array is complete before the pixels are freed.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    readByte = baos.toByteArray();
                } catch (FileNotFoundException e) {
                    CLog.exception(TAG, e);
                } finally {
                    if (bm != null) {
                        if (!bm.isRecycled()) {
                            bm.recycle();
                            bm = null;
                        }
                    }
                    if (baos != null) {
                        baos.close();
                    }
                }

            } else {
                InputStream is = null;
                try {
                    // Document URIs go through the ContentResolver. Anything else is treated as a
                    // plain file path.
                    if (HttpServerManager.getInstance().isValidDocumentUri(contentUri)) {
                        if (mContext != null) {
                            is = mContext.getContentResolver().openInputStream(contentUri);
                        }
                    } else {
                        is = new FileInputStream(CUtil.getUriPath(contentUri));
                    }
                    if (is == null) {
                        CLog.w(TAG, "encryptFile inputStream is null uri: " + contentUri);
                        return null;
                    }
                    readByte = CUtil.inputStreamToByteArray(is);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

            if (readByte == null) {
                CLog.e(TAG, "encryptFile readByte is null");
                return null;
            }
            // The key bytes are the UTF-8 bytes of encKey, so its encoded length must be 16, 24 or
            // 32 bytes. Any other length makes init throw, the exception is logged, and null is
            // returned.
            SecretKeySpec keySpec = new SecretKeySpec(encKey.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV here must equal the "IV" value later sent to the TV's decryptFile for this
            // file, or decryption on the TV produces garbage.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));
            encryptedByte = cipher.doFinal(readByte);

        } catch (Exception ex) {
            CLog.exception(TAG, ex);
        }

        return encryptedByte;
    }

    private void stopImageServer() {
    }

    private String saveFile(Uri targetUri, byte[] encryptedByte) {
        String cacheFilePath = null;
        if (targetUri == null || encryptedByte == null || encryptedByte.length <= 0) {
            CLog.w(TAG, "saveFile null parameter uri: " + targetUri + ", data: " + encryptedByte);
            return null;
        }

        String fileName = targetUri.getPath();
        int index = -1;
        if (fileName != null) {
            index = fileName.lastIndexOf('/');
        }
        if (index != -1) fileName = fileName.substring(index + 1);
        if (TextUtils.isEmpty(fileName)) {
            fileName = DEFAULT_FILE_NAME;
        }
        // The running counter sFileNum is appended before Base64 encoding, so two photos with the
        // same source name still map to different cache files. For example, "img.jpg" becomes
        // "img.jpg0", then "img.jpg1".
        fileName = CUtil.base64Encode(fileName + sFileNum++);
        fileName = CFile.checkFileName(fileName);
        try {
            cacheFilePath = CCacheFile.getCachePath(mContext, DIR_APLUS_ALBUM, fileName);
            // Any stale file with the same name is removed so the write never appends to or mixes
            // with old data.
            if (CFile.exist(cacheFilePath)) {
                CFile.delete(cacheFilePath);
            }
            FileCacheManager.writeBytesAsFile(cacheFilePath, encryptedByte);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return cacheFilePath;
    }

    /**
     * Registers every encrypted cache file with the local HTTP server under the Wi-Fi address. It
     * stops at the first photo whose setData returns null, and the photos already registered stay
     * registered.
     */
    private boolean startImageServer(@NonNull ArrayList<PhotoInfo> list) {
        for (PhotoInfo photoInfo : list) {
            photoInfo.mServerUri = HttpServerManager.getInstance().setData(NetworkManager.getInstance().getIpAddress(LmsModel.NetworkType.WIFI), photoInfo.mContentUri.getLastPathSegment(),
                    photoInfo.mContentUri, photoInfo.mMimeType, photoInfo.mExtension, photoInfo.mSize);
            if (photoInfo.mServerUri == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the TV view state to mode values: zero is 21701, partial is 21702, full is 21703 and
     * transition is 21704. Anything else gives -1.
     */
    private int convertMode(String state) {
        if (TextUtils.isEmpty(state)) {
            CLog.w(TAG, "convertMode state is empty");
            return -1;
        }
        if (STATE_ZERO.equalsIgnoreCase(state)) {
            return 21701;
        }
        if (STATE_PARTIAL.equalsIgnoreCase(state)) {
            return 21702;
        }
        if (STATE_FULL.equalsIgnoreCase(state)) {
            return 21703;
        }
        if (STATE_TRANSITION.equalsIgnoreCase(state)) {
            return 21704;
        }
        return -1;
    }

    private String convertTargetDir(int path) {
        String targetDir = null;
        switch (path) {
            case 0:
                targetDir = TARGET_DIR_TV_DOWNLOAD;
                break;
            case 2:
                targetDir = TARGET_DIR_HOME_TV_DOWNLOAD;
                break;
            case 3:
                targetDir = TARGET_DIR_ARTISTIC_TV_DOWNLOAD;
                break;
            default:
                CLog.w(TAG, "convertTargetDir invalid path" + path);
                break;
        }
        return targetDir;
    }

    private void decryptFile(@NonNull final String id, @NonNull JSONObject object, @NonNull final WebOSTVService webOSTVService,
                             @NonNull final String encKey, @NonNull final String iv, @NonNull String targetDir,
                             @Nullable final ISendPhotosListener listener) {
        final JSONObject payload = new JSONObject();
        try {
            // amountTotal, target and destFile come from the download manager's completion reply.
            // The decrypted output path is targetDir followed by destFile.
            int segmentedSize = object.optInt("amountTotal");
            String encryptedFile = object.optString("target");
            String decryptedFile = object.optString("destFile");
            payload.put("encryptedFilePath", encryptedFile);
            payload.put("decryptedFilePath", targetDir + decryptedFile);
            payload.put("encSize", segmentedSize);
            payload.put("encKey", encKey);
            payload.put("IV", iv);
        } catch (JSONException e) {
            CLog.exception(TAG, e);
        }
        // The request is posted to the worker looper. If initialize has not run or terminate has
        // cleared the handler, nothing is sent and the pending count is never decremented.
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    webOSTVService.requestSSG("ssap://com.webos.service.sm/crypto/decryptFile", payload, new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            if (CLog.sIsEnabled) CLog.d(TAG, "decryptFile object: " + object);
                            Integer remain = mSendDataTable.get(id);
                            if (remain != null) {
                                remain -= 1;
                                mSendDataTable.put(id, remain);
                            }
                            // A null remain means the id was already finished, for example by
                            // cancel or timeout. The code then falls through to finishSendPhotos
                            // again, which is harmless because the removes return null.
                            if (remain != null && remain > 0) {
                                return;
                            }
                            if (CLog.sIsEnabled) CLog.d(TAG, "decryptFile transfer completed id: " + id);
                            finishSendPhotos(id, STATUS_VALUE_COMPLETE);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            CLog.w(TAG, "decryptFile error" + error);
                            finishSendPhotos(id, STATUS_VALUE_FAIL);
                        }
                    });
                }
            });
        }
    }

    // mime type check heic, heif
    private boolean checkHeifFormat(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            CLog.w(TAG, "checkHeifFormat mimeType is empty");
            return false;
        }
        String extension = CUtil.getExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(extension)) {
            CLog.w(TAG, "checkHeifFormat extension is empty mimeType: " + mimeType);
            return false;
        }
        if (EXT_HEIC.equalsIgnoreCase(extension) || EXT_HEIF.equalsIgnoreCase(extension)) {
            return true;
        }
        return false;
    }

    private ThingsModel.ControlReason checkTvFreeSpace(@NonNull ControlHandler handler, @NonNull WebOSTVService webOSTVService, @NonNull ArrayList<PhotoInfo> list) {
        final double storageSpace = getTvFreeSpace(handler, webOSTVService);
        if (Double.isNaN(storageSpace)) {
            CLog.w(TAG, "checkTvFreeSpace properties is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        double totalFileSize = 0.0;
        for (PhotoInfo photoInfo : list) {
            totalFileSize += photoInfo.mSize;
        }
        // The required space is 2.2 times the encrypted total in MiB, rounded to one decimal. For
        // example, 10,485,760 bytes is 10 MiB, which needs 22.0. The factor covers the encrypted
        // and the decrypted copy both being on the TV at once.
        double needSpace = totalFileSize / (1024 * 1024) * 2.2;
        // round
        needSpace = Math.round(needSpace * 10) / 10.0;

        if (CLog.sIsEnabled) CLog.d(TAG, "checkTvFreeSpace storage space tvFreeSpace: " + storageSpace + ", needSpace: " + needSpace + ", totalFileSize: " + totalFileSize);
        // Both values are compared as numbers, so logicalFreeSpace is assumed to be in the same
        // MiB unit.
        if (Double.compare(storageSpace, needSpace) < 0) {
            CLog.w(TAG, "checkTvFreeSpace TV storage is full");
            return ThingsModel.ControlReason.CAPACITY_FULL;
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    private double getTvFreeSpace(@NonNull final ControlHandler controlHandler, @NonNull WebOSTVService webOSTVService) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceId", "INTERNAL_STORAGE");
            payload.put("subscribe", false);
        } catch (JSONException e) {
            CLog.exception(TAG, e);
            return Double.NaN;
        }
        try {
            // NaN marks "no answer yet". The wait below is skipped if the callback already stored
            // a value synchronously. If the request fails or times out, NaN is returned and the
            // caller treats it as UNKNOWN.
            controlHandler.setData(KEY_DATA_PROPERTIES, Double.NaN);
            webOSTVService.requestSSG("ssap://com.webos.service.attachedstoragemanager/getProperties", payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "getTvFreeSpace onSuccess object: " + object);
                    if (!(object instanceof JSONObject)) {
                        controlHandler.notifyPrepare(TAG_PROPERTIES);
                        return;
                    }
                    JSONObject jsonObject = (JSONObject)object;
                    controlHandler.setData(KEY_DATA_PROPERTIES, jsonObject.optDouble("logicalFreeSpace", Double.NaN));
                    controlHandler.notifyPrepare(TAG_PROPERTIES);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getTvFreeSpace error" + error);
                    controlHandler.notifyPrepare(TAG_PROPERTIES);
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        // A reply that is not a JSONObject also leaves NaN in place, because only notifyPrepare is
        // called.
        if (Double.isNaN((Double) controlHandler.getData(KEY_DATA_PROPERTIES))) {
            controlHandler.waitPrepare(TIMEOUT_REQUEST, TAG_PROPERTIES);
        }
        return (Double) controlHandler.getData(KEY_DATA_PROPERTIES);
    }

    // make photoinfo list
    private ArrayList<PhotoInfo> makePhotoInfos(String value, @NonNull String encKey, @NonNull String iv, @NonNull int path) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        JSONObject rootObject = null;
        try {
            rootObject = new JSONObject(value);
        } catch (JSONException e) {
            CLog.exception(TAG, e);
        }
        if (rootObject == null) {
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "makePhotoInfos value: " + value + "iv: " + iv);
        ArrayList<PhotoInfo> photoInfoList = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        String filter = rootObject.optString("filter", "original");
        String select = rootObject.optString("select", "user");
        JSONArray uriArray = rootObject.optJSONArray("uri");
        if (uriArray != null && uriArray.length() > 0) {
            try {
                for (int index = 0; index < uriArray.length(); index++) {
                    String uriString = uriArray.optString(index);
                    if (TextUtils.isEmpty(uriString)) {
                        CLog.w(TAG, "makePhotoInfos uriString is empty");
                        return null;
                    }
                    Uri contentUri = Uri.parse(uriString);
                    // Each photo gets a fresh 16-digit IV, and the same IV must reach the TV's
                    // decryptFile call. It is kept in PhotoInfo.mIv so requestDownloadManager can
                    // hand the matching IV to decryptFile.
                    String photoIv = generateIv();
                    byte[] encryptedData = encryptFile(contentUri, encKey, photoIv);
                    if (encryptedData == null || encryptedData.length <= 0) {
                        CLog.w(TAG, "makePhotoInfos encryptFile is failed");
                        return null;
                    }
                    String filePath = saveFile(contentUri, encryptedData);
                    if (TextUtils.isEmpty(filePath)) {
                        CLog.w(TAG, "makePhotoInfos saveFile is failed");
                        return null;
                    }
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.mIndex = index;
                    photoInfo.mFilter = filter;
                    photoInfo.mIv = photoIv;
                    photoInfo.mContentUri = Uri.parse("file://" + filePath);
                    String mimeType = CUtil.getMimeType(mContext, contentUri);
                    if (checkHeifFormat(mimeType)) {
                        photoInfo.mMimeType = "image/jpeg";
                        photoInfo.mExtension = "jpg";
                    } else {
                        photoInfo.mMimeType = mimeType;
                        photoInfo.mExtension = CUtil.getExtensionFromMimeType(mimeType);
                    }
                    StringBuilder fileName = new StringBuilder();
                    // Path 2 (home) always writes wallpaper_01, so several photos overwrite one
                    // file. Path 3 uses wallpaper_01 for "default", otherwise user_wallpaper_NN
                    // numbered from 01. Other paths build a unique name from time, key, filter and
                    // index.
                    if (2 == path) {
                        fileName.append("wallpaper_01");
                    } else if (3 == path) {
                        if ("default".equalsIgnoreCase(select)) {
                            fileName.append("wallpaper_01");
                        } else {
                            fileName.append("user_wallpaper_");
                            fileName.append(String.format("%02d", index + 1));
                        }
                    } else {
                        fileName.append(currentTime).append(encKey).append("_").append(filter).append("_").append(index);
                    }
                    if (fileName.length() != 0 && !TextUtils.isEmpty(photoInfo.mExtension)) {
                        fileName.append(".").append(photoInfo.mExtension);
                    }
                    if (fileName.length() != 0) {
                        photoInfo.mFileName = fileName.toString();
                    }
                    // The size is that of the encrypted bytes, and it is used for both the HTTP
                    // server and the free-space estimate.
                    photoInfo.mSize = encryptedData.length;
                    photoInfoList.add(photoInfo);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        return photoInfoList;
    }

    private ThingsModel.ControlReason requestDownloadManager(@NonNull final String id, @NonNull final WebOSTVService webOSTVService, @NonNull final ArrayList<PhotoInfo> list,
                                                             @NonNull final String encKey, @NonNull final String iv, @NonNull final String targetDir,
                                                             @Nullable final ISendPhotosListener listener) {
        // Pending count per device, starting at list.size(). Each successful decryptFile reply
        // decrements it, and the send finishes as complete only when it reaches zero.
        mSendDataTable.put(id, list.size());
        if (listener != null) {
            listener.onStateChanged(STATUS_VALUE_TRANSFERRING);
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "requestDownloadManager id: " + id );
        for (final PhotoInfo photoInfo : list) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("subscribe", true);
                // The TV fetches the server URI with "APlus" and the photo index appended. When no
                // server URI was assigned, an empty target is sent.
                payload.put("target", photoInfo.mServerUri != null ? photoInfo.mServerUri + "APlus" + photoInfo.mIndex : "");
                payload.put("targetFilename", photoInfo.mFileName);
            } catch (JSONException e) {
                CLog.exception(TAG, e);
            }
            try {
                // The subscription reports progress repeatedly. Only a reply with status 200 and
                // completed=true moves on to decryption, and all other replies are ignored.
                webOSTVService.subscribeSSG("ssap://com.webos.service.downloadmanager/download", payload, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        if (CLog.sIsEnabled) CLog.d(TAG, "requestDownloadManager object: " + object);
                        if (!(object instanceof JSONObject)) {
                            return;
                        }
                        JSONObject jsonObject = (JSONObject) object;
                        final int completionStatusCode = jsonObject.optInt("completionStatusCode");
                        if (completionStatusCode != 200) {
                            return;
                        }
                        if (jsonObject.optBoolean("completed")) {
                            // watchdog feed
                            WatchDog.getInstance().feed(id);
                            decryptFile(id, jsonObject, webOSTVService, encKey, photoInfo.mIv, targetDir, listener);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(TAG, "requestDownloadManager error" + error);
                        finishSendPhotos(id, STATUS_VALUE_FAIL);
                    }
                });
            } catch (Exception e) {
                CLog.exception(TAG, e);
                finishSendPhotos(id, STATUS_VALUE_FAIL);
            }
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    public ThingsModel.ControlReason sendPhotos(ControlHandler handler, ConnectableDevice connectableDevice, ThingsFeature.SendDataValue value, String encKey, int path, ISendPhotosListener listener) {
        if (mContext == null) {
            CLog.w(TAG, "sendPhotos not initialized");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (handler == null || connectableDevice == null || value == null || encKey == null) {
            CLog.w(TAG, "sendPhotos invalid param device: " + connectableDevice + ", value: " + value + ", clientkey: " + encKey);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        String targetDir = convertTargetDir(path);
        if (targetDir == null) {
            CLog.w(TAG, "sendPhotos targetDir is null type: " + path);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        final String id = connectableDevice.getId();
        if (TextUtils.isEmpty(id)) {
            CLog.w(TAG, "sendPhotos id is empty");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        final WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "sendPhotos webOSTVService is null");
            return result;
        }
        // Only one send per device at a time. A second call returns UNKNOWN and leaves the running
        // send alone.
        if (mSendingIds.containsKey(id)) {
            CLog.w(TAG, "sendPhotos already sending id : " + id + ", count: " + String.valueOf(mSendDataTable.get(id)));
            return result;
        }
        // add id
        mSendingIds.put(id, listener);
        // live watchdog
        WatchDog.getInstance().live(id, EXPIRED_TIMEOUT, new WatchDog.IWatchDog() {
            @Override
            public void onExpired(String connectableId) {
                CLog.w(TAG, "sendPhotos onExpired id: " + connectableId);
                finishSendPhotos(connectableId, STATUS_VALUE_TIMEOUT);
            }

            @Override
            public void onKilled(String connectableId) {
            }
        });

        // Shared IV for the whole batch: the first six digits of the last-connected time prepended
        // to the full digit string. For example, 1700000000000 gives "170000" + "1700000000000" =
        // "1700001700000000000". It is passed as the iv argument downstream, while each photo is
        // encrypted with its own IV from generateIv.
        String lastConnectTimeText = Long.toString(connectableDevice.getLastConnected());
        String lastConnectTimeMillis = lastConnectTimeText.substring(0, 6) + lastConnectTimeText;
        if (CLog.sIsEnabled) CLog.d(TAG, "sendPhotos id: " + id + " value: " + value + ", lastConnected: " + lastConnectTimeText + ", listener: " + listener );

        ArrayList<PhotoInfo> photoInfoList = makePhotoInfos(value.getValue(), encKey, lastConnectTimeMillis, path);
        if (photoInfoList == null || photoInfoList.isEmpty()) {
            CLog.w(TAG, "sendPhotos makePhotoInfos failed");
            WatchDog.getInstance().kill(id);
            mSendingIds.remove(id);
            return result;
        }
        ThingsModel.ControlReason spaceResult = checkTvFreeSpace(handler, webOSTVService, photoInfoList);
        if (spaceResult != ThingsModel.ControlReason.SUCCESS) {
            CLog.w(TAG, "sendPhotos checkTvFreeSpace failed result: " + spaceResult);
            WatchDog.getInstance().kill(id);
            mSendingIds.remove(id);
            return spaceResult;
        }
        if (!startImageServer(photoInfoList)) {
            CLog.w(TAG, "sendPhotos startImageServer failed");
            WatchDog.getInstance().kill(id);
            mSendingIds.remove(id);
            return result;
        }
        result = requestDownloadManager(id, webOSTVService, photoInfoList, encKey, lastConnectTimeMillis, targetDir, listener);
        if (CLog.sIsEnabled) CLog.d(TAG, "sendPhotos result: " + result);
        return result;
    }

    public ThingsModel.ControlReason cancelSendPhotos(final ControlHandler handler, ConnectableDevice connectableDevice) {
        if (mContext == null) {
            CLog.w(TAG, "cancelSendPhotos not initialized");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (connectableDevice == null) {
            CLog.w(TAG, "cancelSendPhotos device is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        final WebOSTVService service = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (service == null) {
            CLog.w(TAG, "cancelSendPhotos webOSTVService is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // false means "no reply yet". Both success and error set it to true, so any reply counts
        // as cancelled, and only a timeout yields UNKNOWN.
        handler.setData(KEY_REQUEST_CANCEL_RESULT, false);
        try {
            service.requestSSG("ssap://com.webos.service.downloadmanager/cancelAllDownloads", null, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "cancelSendPhotos object: " + object);
                    handler.setData(KEY_REQUEST_CANCEL_RESULT, true);
                    handler.notifyPrepare(TAG_REQUEST_CANCEL);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "cancelSendPhotos error" + error);
                    handler.setData(KEY_REQUEST_CANCEL_RESULT, true);
                    handler.notifyPrepare(TAG_REQUEST_CANCEL);
                }
            });

            if (!(Boolean)handler.getData(KEY_REQUEST_CANCEL_RESULT)) {
                handler.waitPrepare(TIMEOUT_REQUEST, TAG_REQUEST_CANCEL);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        ThingsModel.ControlReason result;
        if (!(Boolean)handler.getData(KEY_REQUEST_CANCEL_RESULT)) {
            CLog.w(TAG, "cancelSendPhotos failed");
            result = ThingsModel.ControlReason.UNKNOWN;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "cancelSendPhotos complete");
            finishSendPhotos(connectableDevice.getId(), STATUS_VALUE_CANCEL);
            result = ThingsModel.ControlReason.SUCCESS;
        }

        return result;
    }

    public ThingsModel.ControlReason controlLaunchLineViewApp(ConnectableDevice connectableDevice, ThingsFeature.AppValue param) {
        if (mContext == null) {
            CLog.w(TAG, "controlLaunchLineViewApp not initialized");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (connectableDevice == null || param == null) {
            CLog.w(TAG, "controlLaunchLineViewApp invalid param device: " + connectableDevice + ", appValue: " + param);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        WebOSTVService service = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (service == null) {
            CLog.w(TAG, "controlLaunchLineViewApp webOSTVService is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "controlLaunchLineViewApp appValue: " + param);

        String rawParam = param.getParam();
        if (TextUtils.isEmpty(rawParam)) {
            CLog.d(TAG, "controlLaunchLineViewApp rawParam is empty");
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("params", new JSONObject(rawParam));
        } catch (JSONException e) {
            CLog.exception(TAG, e);
        }
        service.requestSSG("ssap://com.webos.service.apluspolicymanager/launchPartialViewApp", payload, null);

        return ThingsModel.ControlReason.SUCCESS;
    }

    public void initialize(final Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize");
        mContext = context;
        mSendDataTable.clear();
        mSendingIds.clear();
        // The worker thread owns the looper used for decrypt requests. It also clears leftover
        // encrypted cache files from earlier runs before it starts handling messages.
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                deleteDirAplusAlbum(context);
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    private void deleteDirAplusAlbum(Context context) {
        if (context == null) {
            CLog.w(TAG, "deleteDirAplusAlbum context is null");
            return;
        }
        try {
            File dir = CCacheFile.getCacheDir(context, DIR_APLUS_ALBUM);
            if (dir.exists()) {
                if (CLog.sIsEnabled) CLog.d(TAG, "deleteDirAplusAlbum");
                CFile.deleteDirAndFiles(dir);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Quits the worker looper, so requests posted afterwards are dropped. Pending listeners are
     * cleared without being notified.
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        mSendingIds.clear();
        mSendDataTable.clear();
        mContext = null;
    }

    public int getViewState(ConnectableDevice connectableDevice) {
        if (mContext == null) {
            CLog.w(TAG, "getViewState not initialized");
            return -1;
        }
        if (connectableDevice == null) {
            CLog.w(TAG, "getViewState device is null");
            return -1;
        }
        WebOSTVService service = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (service == null) {
            CLog.w(TAG, "getViewState webOSTVService is null");
            return -1;
        }

        // The result comes back by callback. The calling thread waits on its own Thread object for
        // at most 15 seconds unless the callback already answered synchronously.
        mWaitViewStateResult = null;
        mWaitGetViewStateThread = Thread.currentThread();
        try {
            JSONObject payload = new JSONObject("{ subscribe : true }");
            service.requestSSG("ssap://com.webos.service.rollingscreen/getViewState", payload, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "getViewState object: " + object);
                    if (object == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = (JSONObject) object;
                        mWaitViewStateResult = jsonObject.optString("state");
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    if (mWaitGetViewStateThread != null) {
                        synchronized (mWaitGetViewStateThread) {
                            try {
                                mWaitGetViewStateThread.notifyAll();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getViewState error" + error);
                    if (mWaitGetViewStateThread != null) {
                        synchronized (mWaitGetViewStateThread) {
                            try {
                                mWaitGetViewStateThread.notifyAll();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
            if (mWaitGetViewStateThread != null) {
                synchronized (mWaitGetViewStateThread) {
                    try {
                        mWaitGetViewStateThread.notifyAll();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        if (mWaitViewStateResult == null) {
            // The thread is reassigned here because a callback may have cleared or replaced it
            // while the request was running.
            mWaitGetViewStateThread = Thread.currentThread();
            synchronized (mWaitGetViewStateThread) {
                try {
                    mWaitGetViewStateThread.wait(TIMEOUT_REQUEST / 2);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mWaitGetViewStateThread = null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getViewState mWaitViewStateResult: " + mWaitViewStateResult);
        // A null or unrecognised state maps to -1.
        return convertMode(mWaitViewStateResult);
    }

    public ThingsModel.ControlReason controlMode(ThingsDevice thingsDevice, ConnectableDevice connectableDevice, ThingsFeature.ModeValue mode) {
        if (mContext == null) {
            CLog.w(TAG, "controlMode not initialized");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (thingsDevice == null || connectableDevice == null || mode == null) {
            CLog.w(TAG, "controlMode invalid param thingsDevice: " + thingsDevice + ", connectableDevice: " + connectableDevice + ", mode: " + mode);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        int value = mode.getCurrentModeValue();
        // 21704 passes this check but is rejected by the final else branch below as not supported.
        if (!(value >= 21701 && value <= 21704)) {
            CLog.w(TAG, "controlMode not supported value:" + value);
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        KeyControl keyControl = connectableDevice.getCapability(KeyControl.class);
        if (keyControl == null) {
            CLog.w(TAG, "controlMode keyControl is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        ThingsFeature.ModeValue curMode;
        if (CLog.sIsEnabled) CLog.d(TAG, "controlMode menu: " + value);
        if (21701 == value) {
            keyControl.sendKeyCode(KEYCODE_POWER, null);
        } else if (21702 == value) {
            keyControl.sendKeyCode(KEYCODE_UPDOWN, null);
        } else if (21703 == value) {
            int lastMode = -1;
            ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.mode");
            if (feature != null) {
                curMode = ((ThingsFeature.Mode) feature).getValue();
                lastMode = curMode.getCurrentModeValue();
            }
            if (21701 == lastMode) {
                keyControl.sendKeyCode(KEYCODE_POWER, null);
            } else if (21702 == lastMode) {
                keyControl.sendKeyCode(KEYCODE_UPDOWN, null);
            } else {
                return ThingsModel.ControlReason.UNKNOWN;
            }
        } else {
            CLog.w(TAG, "controlMode invalid mode");
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    public boolean checkAvailableState(ThingsDevice thingsDevice, ConnectableDevice connectableDevice) {
        if (mContext == null) {
            CLog.w(TAG, "checkAvailableState not initialized");
            return false;
        }
        if (thingsDevice == null || connectableDevice == null) {
            CLog.w(TAG, "checkAvailableState null parameter thingsDevice: " + thingsDevice + ", connectableDevice: " + connectableDevice);
            return false;
        }
        // connect temporarily when not connected, disconnect afterwards
        boolean localConnect = false;
        // The connection is opened only when needed and is closed in finally, so an existing
        // connection is never dropped.
        if (!connectableDevice.isConnected()) {
            connectableDevice.connect();
            localConnect = true;
        }
        try {
            int value = getViewState(connectableDevice);
            if (CLog.sIsEnabled) CLog.d(TAG, "checkAvailableState modeValue: " + value);
            // Every state except transition, including -1 for no answer, counts as available.
            if (21704 != value) {
                return true;
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "checkAvailableState not handed modeValue: " + value);
        } finally {
            if (localConnect) {
                connectableDevice.disconnect();
            }
        }
        return false;
    }

}
