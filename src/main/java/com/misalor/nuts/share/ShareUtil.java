/*
 * Builds, signs, shortens and reads device-share links, and opens the share screens. On the
 * sending side, createQRCode loads a product and turns it into a JSON array. getABLinkString then
 * builds a base link holding the encrypted owner number (a) and that JSON (b). createDynamicLink
 * asks certificateOTP for one OTP per device, RSA-encrypts each with its device id, and has
 * createDeepLink append c, d, an expiry e and an HMAC signature f before Firebase shortens it for
 * the QR screen. On the receiving side, getDynamicLink routes by path, validityCheckData re-signs
 * a–e to verify, and handleDeepLink decodes the fields. Asynchronous steps hand results on through
 * IShareComplete as a ShareResult flag and string.
 */
package com.misalor.nuts.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.client.android.CaptureActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.model.CertificateOTP;
import com.misalor.nuts.model.CertificateOTPResult;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.share.compiler.AesCompiler;
import com.misalor.nuts.share.compiler.RsaCompiler;
import com.misalor.nuts.share.qrcode.QRCodeGeneratorActivity;
import com.misalor.nuts.sharedlib.SharedLibrary;
import com.misalor.nuts.sharedlib.secureValue.SecurityStringEnum;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ShareUtil {
    /**
     * Domain prefix Firebase uses for the shortened link, separate from the long link's own host
     * below.
     */
    public static final String DL_PREFIX_SHARE = "https://share-link.example";
    public static final String HOST_SHARE_DEVICES_LINK = "devices-share.example";
    /**
     * Path of the long share link; getDynamicLink compares incoming deep-link paths with this
     * value and PATH_SHARE_STORE_LINK.
     */
    public static final String PATH_SHARE_DEVICES_LINK = "/share/devices";
    public static final String PATH_SHARE_STORE_LINK = "/store";
    public static final String HOST_DL_SHARE = "share-link.example";

    /**
     * Passed to the iOS parameters of every dynamic link built in createDynamicLink.
     */
    public static final String APPSTORE_ID = "YOUR_APP_STORE_ID";

    //QR extra
    public static final String FROM_SHARE = "FROM_SHARE";
    public static final int QRCODE_CREATE = 1;
    public static final int QRCODE_SCAN = 2;
    /**
     * Request code startQRCodeScan passes to startActivityForResult, so the scan result comes back
     * tagged with it.
     */
    public static final int QRCODE_SCAN_REQUEST_CODE = 47735;

    //validity check
    public static final int INVALID_SIGNATURE = -2;
    /**
     * Return codes of validityCheckData: a bad signature or unreadable link gives -2, an expired
     * link gives -1, and a valid one gives 0.
     */
    public static final int TIMEOUT = -1;
    public static final int VALIDITY_CHECK_SUCCESS = 0;
    /**
     * Used both when signing in createDeepLink and when verifying in validityCheckData; the two
     * must stay equal or every check fails.
     */
    public static final String ALGORITH_HMAC_SHA1 = "HmacSHA1";
    /**
     * Compared with Product.type in getProductJsonData to choose the "NO"/"YES"/null flag for a
     * device.
     */
    public static final String KEPLER_TYPE_MASTER = "222";
    public static final String KEPLER_TYPE_SUB = "221";


    /**
     * Lifetime of a signed link in milliseconds (181 seconds), added to the current time to form
     * parameter e.
     */
    public static final int EXPIRED_MSEC = 181000;

    /**
     * The algorithm name picks both the Mac and the key spec. NO_WRAP keeps newlines out of the
     * Base64 text, so it can be compared by string equality and sent in a query. getBytes uses the
     * platform default charset on both sides.
     */
    public static String createSignature(Context context, String message, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256_HMAC = Mac.getInstance(algorithm);
        sha256_HMAC.init(getSecretKey(context, algorithm));
        return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP);
    }

    /**
     * The parameter named key is really the algorithm name for the SecretKeySpec; the key bytes
     * always come from the SharedLibrary secret, so signer and verifier share the same key.
     */
    public static SecretKeySpec getSecretKey(Context context, String key) {
        String nativePW = SharedLibrary.getInstance(context).get(SecurityStringEnum.STQ_Native_PW);
        return new SecretKeySpec(nativePW.getBytes(), key);
    }

    public static void createQRCode(Context context, String productId) {

        // create QR code - local repository
        AsyncTask.execute(() -> {
                    Product product = InjectorUtils.getProductsRepository(context).getProductData(productId);
                    JsonArray jsonProductData = getProductJsonData(context, product);
                    // The long link string from getABLinkString becomes the base that
                    // createDynamicLink extends and shortens; the same JSON array also goes to the
                    // QR screen.
                    getABLinkString(context, jsonProductData, shareResult ->
                            createDynamicLink(context, (shareResult.getString()), jsonProductData, linkResult -> {
                                if (linkResult.isResult()) {
                                    // Reached only after a short link was made. createDynamicLink
                                    // casts the context to Activity, so createQRCode must be given
                                    // an Activity.
                                    startQRCodeActivity(context, jsonProductData, linkResult.getString());
                                } else {
                                    Timber.e(linkResult.getString());
                                }
                            }));
                }
        );
    }

    /**
     * Reports success with the short link string, or failure with Firebase's error message. If the
     * OTP request fails, a dialog is shown first and the callback gets false only after OK is
     * pressed.
     */
    public static void createDynamicLink(Context context, String paramLink, JsonArray jsonArray, IShareComplete callback) {
        certificateOTP(context, paramLink, jsonArray, result -> {
            if (!result.isResult()) {
                ShareUtil.showErrorDialog(context, R.string.CP_POP_NETWORK_ERROR_W, R.string.CP_PRODUCT_CONNECT_NETWORK_FAIL, callback);
                return;
            }
            // The signed long link from certificateOTP becomes the deep link inside the Firebase
            // short link. The package name is used as the Android package and the iOS bundle id.
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(result.getString()))
                    .setDomainUriPrefix(DL_PREFIX_SHARE)
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(context.getPackageName()).build())
                    .setIosParameters(new DynamicLink.IosParameters.Builder(context.getPackageName())
                            .setAppStoreId(APPSTORE_ID).build())
                    .buildShortDynamicLink()
                    .addOnCompleteListener((Activity) context, task -> {
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            callback.complete(new ShareResult(true, shortLink.toString()));

                        } else {
                            String message = task.getException().getLocalizedMessage();
                            callback.complete(new ShareResult(false, message));
                        }
                    });
        });
    }

    /**
     * Reads the Firebase link carried by an incoming intent. Null link data, or a path other than
     * the two share paths, is ignored without any callback.
     */
    public static void getDynamicLink(Context context, Intent intent) {

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener((Activity) context, pendingDynamicLinkData -> {

                    String receivedLink;
                    Uri deepLink;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                        if (deepLink.getPath().equals(PATH_SHARE_DEVICES_LINK)) {
                            // The whole deep link, including its a–f parameters, is handed to the
                            // accept screen as a string.
                            startAcceptActivity(context, intent, String.valueOf(deepLink));

                        } else if (deepLink.getPath().equals(PATH_SHARE_STORE_LINK)) {
                            receivedLink = String.valueOf(pendingDynamicLinkData.getLink());
                            // Store links go to the mall screen with the full link and the fixed
                            // source tag "share".
                            IntentUtils.goPartMall((Activity) context, receivedLink, "share");
                        }
                    }
                })
                .addOnFailureListener((Activity) context, exception -> {
                    Timber.d("getDynamicLink : onFailure" + exception.getLocalizedMessage());
                });
    }

    /**
     * Runs on a background thread because it reads the user repository, and the callback is
     * invoked on that same thread. It always reports success. appendQueryParameter percent-encodes
     * the raw JSON of b.
     */
    public static void getABLinkString(Context context, JsonArray productData, IShareComplete callback) {

        AsyncTask.execute(() -> {
            String ownerUserNo = InjectorUtils.getUserRepository(context).getUser().userNo;
            String encryptedUserNo = new AesCompiler(context).getEncryptData(ownerUserNo);
            String linkString = Uri.parse("https://" + HOST_SHARE_DEVICES_LINK + PATH_SHARE_DEVICES_LINK).buildUpon()
                    .appendQueryParameter("a", encryptedUserNo)
                    .appendQueryParameter("b", productData.toString())
                    .build().toString();
            callback.complete(new ShareResult(true, linkString));
        });
    }

    public static int validityCheckData(Context context, String link) {
        int result = VALIDITY_CHECK_SUCCESS;

        try {
            // Any missing parameter makes its getter throw NullPointerException, and a non-numeric
            // e throws NumberFormatException; both are caught below as INVALID_SIGNATURE.
            String expiredTime = getExpiryParam(link);
            // Rebuilds the exact string that was signed: the base link with a and b (from
            // getABLinkString), then c, d, e (from createDeepLink), in that order. Any change to
            // order or encoding changes the HMAC.
            String linkString = Uri.parse("https://" + HOST_SHARE_DEVICES_LINK + PATH_SHARE_DEVICES_LINK).buildUpon()
                    .appendQueryParameter("a", getEncryptedUserNo(link))
                    .appendQueryParameter("b", getDeviceInfo(link))
                    .appendQueryParameter("c", getOtpParam(link))
                    .appendQueryParameter("d", getCiphertextParam(link))
                    .appendQueryParameter("e", expiredTime)
                    .build().toString();

            String signature = createSignature(context, linkString, ALGORITH_HMAC_SHA1);
            // Signature is checked before expiry, so an edited e fails as INVALID_SIGNATURE and
            // cannot extend a link's life.
            if (!getSignatureParam(link).equals(signature)) {
                result = INVALID_SIGNATURE;
            } else {
                // e is an absolute epoch time. A link created at 1,000,000 ms has e = 1,181,000,
                // so it times out once the clock passes that value.
                if (System.currentTimeMillis() > Long.parseLong(expiredTime)) {
                    result = TIMEOUT;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = INVALID_SIGNATURE;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            result = INVALID_SIGNATURE;
        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
            result = INVALID_SIGNATURE;
        }

        return result;
    }

    /**
     * Decodes without checking the signature or expiry; those checks live only in
     * validityCheckData. Owner number and device ids come back AES-decrypted, while OTPs and
     * ciphertexts are passed through as they are.
     */
    public static JsonObject handleDeepLink(Context context, String deepLink) {

        JsonObject result = new JsonObject();
        AesCompiler aesCompiler = new AesCompiler(context);
        result.addProperty("ownerUserNo", aesCompiler.getDecryptData(getEncryptedUserNo(deepLink)));

        Gson gson = new GsonBuilder().create();
        // b, d and c must be JSON arrays; Gson throws on malformed text, and this method does not
        // catch it.
        JsonArray deviceId = gson.fromJson(getDeviceInfo(deepLink), JsonArray.class);
        JsonArray ciphertext = gson.fromJson(getCiphertextParam(deepLink), JsonArray.class);
        JsonArray otp = gson.fromJson(getOtpParam(deepLink), JsonArray.class);

        return buildDevicePayload(result, deviceId, otp, ciphertext, aesCompiler);
    }

    /**
     * Pairs entry i of the device, OTP and ciphertext arrays by index, so otpArray and cipherTexts
     * need at least as many entries as jsonDevices or get(i) throws.
     */
    private static JsonObject buildDevicePayload(JsonObject result, JsonArray jsonDevices, JsonArray otpArray, JsonArray cipherTexts, AesCompiler aesCompiler) {
        String deviceId, otp, cipherText, prefix, platformType;
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObj;

        for (int i = 0; i < jsonDevices.size(); i++) {
            JsonObject jsonObject = jsonDevices.get(i).getAsJsonObject();

            // Strips leading and trailing double quotes, so a stored value "\"abc\"" becomes abc
            // before it is decrypted or copied.
            deviceId = jsonObject.get("id").getAsString().replaceAll("^\"+|\"+$", "");
            prefix = jsonObject.get("ap").getAsString().replaceAll("^\"+|\"+$", "");
            platformType = jsonObject.get("pt").getAsString().replaceAll("^\"+|\"+$", "");

            jsonObj = new JsonObject();
            jsonObj.addProperty("deviceId", aesCompiler.getDecryptData(deviceId));
            jsonObj.addProperty("otp", otpArray.get(i).getAsString());
            jsonObj.addProperty("ciphertext", cipherTexts.get(i).getAsString());
            jsonObj.addProperty("aliasPrefix", prefix);
            jsonObj.addProperty("platformType", platformType);
            jsonArray.add(jsonObj);
        }

        result.add("devices", jsonArray);
        return result;
    }

    /**
     * Asks the server for as many OTPs as there are devices, then builds the signed link from the
     * response. Success carries the link; failure carries the server result code or null.
     */
    public static void certificateOTP(Context context, String shortDeepLink, JsonArray devices, IShareComplete callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("count", devices.size());
        NetworkModule.getInstance(context).communicateSolnolia2().postCertificateOTP(jsonObject).enqueue(
                new Callback<CertificateOTP>() {
                    @Override
                    public void onResponse(Call<CertificateOTP> call, Response<CertificateOTP> response) {

                        if (!response.isSuccessful() || response.body() == null) {
                            callback.complete(new ShareResult(false, response.body() != null ? response.body().getResultCode() : null));

                        } else {
                            CertificateOTPResult certificateOTPResult = response.body().getResult();

                            Gson gson = new GsonBuilder().create();
                            JsonArray otpArray = new JsonArray();
                            // The server gives either a list of items or a single otp. The single
                            // case is wrapped as [{"otp":...}] so the loop below handles both the
                            // same way.
                            if (certificateOTPResult.getItem() != null) {

                                otpArray = gson.toJsonTree(certificateOTPResult.getItem()).getAsJsonArray();
                            } else {
                                JsonObject otpJson = new JsonObject();

                                otpJson.addProperty("otp", certificateOTPResult.getOtp());
                                otpArray.add(otpJson);
                            }
                            String publicKey = certificateOTPResult.getPublicKey();
                            Timber.d("otp : " + otpArray);
                            Timber.d("publicKey : " + publicKey);

                            // Strips the PEM header and footer; Base64.DEFAULT then ignores the
                            // line breaks left in the body, giving the DER bytes
                            // X509EncodedKeySpec needs.
                            publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
                            publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");

                            byte[] bytesPublicKey = Base64.decode(publicKey, Base64.DEFAULT);

                            JsonArray otpList = new JsonArray();
                            JsonArray deviceIds = new JsonArray();
                            JsonObject jsonData = null;

                            RsaCompiler rsaCompiler = new RsaCompiler(context);
                            AesCompiler aesCompiler = new AesCompiler(context);
                            try {
                                KeyFactory kf = KeyFactory.getInstance("RSA");

                                PublicKey publickey = kf.generatePublic(new X509EncodedKeySpec(bytesPublicKey));
                                // Walks the OTPs and reads devices at the same index, so the
                                // server must not return more OTPs than devices.
                                for (int i = 0; i < otpArray.size(); i++) {
                                    jsonData = otpArray.get(i).getAsJsonObject();
                                    String otp = jsonData.get("otp").getAsString();

                                    // The device's "id" holds AES-encrypted text. It is decrypted
                                    // before being RSA-encrypted together with the OTP into
                                    // ciphertext d.
                                    String encUserNo = devices.get(i).getAsJsonObject().get("id").getAsString();

                                    // OTPs go into c as plain text, in the same order as their
                                    // ciphertexts in d.
                                    otpList.add(otp);
                                    String cipherText = rsaCompiler.getCiphertext(otp, aesCompiler.getDecryptData(encUserNo), publickey);
                                    deviceIds.add(new JsonPrimitive(cipherText));
                                }

                                callback.complete(new ShareResult(true, createDeepLink(context, shortDeepLink, otpList, deviceIds)));
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (InvalidKeySpecException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CertificateOTP> call, Throwable t) {
                        // Transport failure reports false with a null message, which
                        // createDynamicLink turns into the network error dialog.
                        callback.complete(new ShareResult(false, null));
                    }
                });

    }

    /**
     * Extends the a/b link with c, d and expiry e, then signs that whole string and appends the
     * signature as f. validityCheckData recomputes the HMAC over the same a–e string to verify it.
     */
    private static String createDeepLink(Context context, String orgDeepLink, JsonArray otpList, JsonArray deviceIds) {
        String resultLink = "";
        try {
            String link = Uri.parse(orgDeepLink).buildUpon()
                    .appendQueryParameter("c", otpList.toString())
                    .appendQueryParameter("d", deviceIds.toString())
                    .appendQueryParameter("e", String.valueOf(System.currentTimeMillis() + EXPIRED_MSEC))
                    .build().toString();

            // f is appended after signing, so the signature never covers itself.
            resultLink = Uri.parse(link).buildUpon()
                    .appendQueryParameter("f", createSignature(context, link, ALGORITH_HMAC_SHA1))
                    .build().toString();

            Timber.d("[craeateDeepLink] : " + resultLink);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Still empty only when signing threw. The user then gets a long toast asking them to pick
        // the product again, and null is returned.
        if (TextUtils.isEmpty(resultLink)) {
            Toast.makeText(context, "공유하고자 하는 제품을 다시 선택해주세요.", Toast.LENGTH_LONG).show();
            return null;
        }
        return resultLink;
    }

    /**
     * Always returns a one-element array. The fourth argument is "NO" for a master type, "YES" for
     * a sub type and null for any other type.
     */
    public static JsonArray getProductJsonData(Context context, Product product) {

        JsonArray devicesArray = new JsonArray();
        ProductData productData = new ProductData(context);

        if (product.type.equals(KEPLER_TYPE_MASTER)) { // Master Device

            devicesArray.add(productData.getProductDataString(product.productId, product.alias, product.apiVersion, "NO"));

        } else if (product.type.equals(KEPLER_TYPE_SUB)) {  //Sub Device

            devicesArray.add(productData.getProductDataString(product.productId, product.alias, product.apiVersion, "YES"));

        } else {    //Normal Device

            devicesArray.add(productData.getProductDataString(product.productId, product.alias, product.apiVersion, null));
        }

        return devicesArray;
    }

    public static void startQRCodeActivity(Context context, JsonArray jsonObject, String link) {
        Intent intent = new Intent(context, QRCodeGeneratorActivity.class);
        intent.putExtra("JSON_DATA", jsonObject.toString());
        intent.putExtra(QRCodeGeneratorActivity.EXTRA_LINK, link);
        // NEW_TASK lets this start from a non-Activity context; SINGLE_TOP reuses the screen if it
        // is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void startAcceptActivity(Context context, Intent intent, String deepLink) {
        Intent acceptIntent = new Intent(context, ShareAcceptActivity.class);

        // With flags 0, fillIn copies action, data, categories and extras from the incoming intent
        // only where acceptIntent has none set, so its component stays ShareAcceptActivity.
        acceptIntent.fillIn(intent, 0);
        acceptIntent.putExtra("DECODED_LINK", deepLink);
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(acceptIntent);
    }

    public static void startSelectActivity(Activity activity) {
        Intent intent = new Intent(activity, ShareSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void startQRCodeScan(Activity activity) {
        //Start QR-Code Scan & Enter ShareAccept Page
        Intent intent = new Intent(activity, CaptureActivity.class);
        // The scan action and default category, pinned by setPackage to this app, make the intent
        // resolve to the bundled CaptureActivity.
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Scanner options: camera 0, no flip or torch buttons, torch off, no history, beep on
        // success, and the app's prompt text.
        intent.putExtra("SCAN_CAMERA_ID", 0);
        intent.putExtra("SHOW_FLIP_CAMERA_BUTTON", false);
        intent.putExtra("SHOW_TORCH_BUTTON", false);
        intent.putExtra("TORCH_ON", false);
        intent.putExtra("SAVE_HISTORY", false);
        intent.putExtra("BEEP_ON_SCAN", true);
        intent.putExtra("PROMPT_MESSAGE", activity.getString(R.string.CP_PRODUCT_SHARE_SCAN_DESC));
        intent.setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, QRCODE_SCAN_REQUEST_CODE);
    }

    public static void startMenuActivity(Activity activity) {
        Intent intent = new Intent(activity, ShareMenuActivity.class);
        activity.startActivity(intent);
        // Finishing the caller makes the menu replace it in the back stack.
        activity.finish();
    }

    private static String getEncryptedUserNo(final String str) {
        // getQueryParameter decodes a literal '+' as a space, so spaces are turned back into '+'
        // to restore Base64 text and the exact value that was signed. A missing parameter yields
        // null and a NullPointerException here. The getters below follow the same rule.
        return Uri.parse(str).getQueryParameter("a").replaceAll(" ", "+");
    }

    protected static String getDeviceInfo(final String str) {
        return Uri.parse(str).getQueryParameter("b").replaceAll(" ", "+");
    }

    private static String getOtpParam(final String str) {
        return Uri.parse(str).getQueryParameter("c").replaceAll(" ", "+");
    }

    private static String getCiphertextParam(final String str) {
        return Uri.parse(str).getQueryParameter("d").replaceAll(" ", "+");
    }

    private static String getExpiryParam(final String str) {
        return Uri.parse(str).getQueryParameter("e").replaceAll(" ", "+");
    }

    private static String getSignatureParam(final String str) {
        return Uri.parse(str).getQueryParameter("f").replaceAll(" ", "+");
    }

    /**
     * Not cancelable, so the callback is completed only through the OK button, and always with
     * false and a null message.
     */
    private static void showErrorDialog(Context context, int title, int message, IShareComplete callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.CP_CONFIRM_W, (dialog, which) -> { // OK button
                    callback.complete(new ShareResult(false, null));
                    dialog.dismiss();
                }).setCancelable(false);
        builder.create().show();
    }


}
