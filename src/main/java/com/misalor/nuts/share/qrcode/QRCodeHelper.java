package com.misalor.nuts.share.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.IntRange;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton that holds QR settings between calls. Setters mutate the shared instance,
 * so values set by one caller carry over to the next.
 */
public class QRCodeHelper {
    
    private String content;
    private int width, height, margin;
    private ErrorCorrectionLevel errorCorrectionLevel;
    
    private static QRCodeHelper instance;
    
    private QRCodeHelper(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Default size is the screen width divided by 1.2, kept square. Example: 1080 px gives 900
        // x 900.
        this.width = (int) (width / 1.2);
        this.height = this.width;
    }
    
    public static QRCodeHelper newInstance(Context context) {
        // Only the first context is used. Later calls return the same instance sized for the first
        // display.
        if (instance == null) {
            instance = new QRCodeHelper(context);
        }
        return instance;
    }
    
    public Bitmap getQRCOde() {
        return generateBitmap();
    }
    
    public QRCodeHelper setErrorCorrectionLevel(ErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
        return this;
    }
    
    public QRCodeHelper setContent(String content) {
        this.content = content;
        return this;
    }
    
    public QRCodeHelper setWidthAndHeight(@IntRange(from = 1) int Width, @IntRange(from = 1) int Height) {
        this.width = Width;
        this.height = Height;
        return this;
    }
    
    public QRCodeHelper setMargin(@IntRange(from = 0) int margin) {
        this.margin = margin;
        return this;
    }
    
    private Bitmap generateBitmap() {
        Map<EncodeHintType, Object> hintMap = new HashMap<>();
        hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Until setErrorCorrectionLevel is called this hint is null, and margin defaults to 0.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        hintMap.put(EncodeHintType.MARGIN, margin);
        
        try {
            BitMatrix result = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
            // Pixel array is row-major, index width * y + x, so it must match the size passed to
            // encode.
            int[] colors = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (result.get(x, y)) {
                        // 0 is fully transparent black in ARGB, so set modules show the background
                        // rather than opaque black.
                        colors[width * y + x] = 0;
                    } else {
                        colors[width * y + x] = Color.WHITE;
                    }
                }
            }
            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Returns null when encoding fails, so callers must handle a null bitmap.
        return null;
    }
}
