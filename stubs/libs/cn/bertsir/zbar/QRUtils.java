/*
 * Stand-in written for this project for QRUtils of the ZBar scanner library (cn.bertsir.zbar),
 * which no reachable registry serves. QR images are encoded for real with ZXing core; the camera
 * scanner is replaced by a hand-back method. Only the members the app calls.
 */
package cn.bertsir.zbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code images and the scan entry point.
 */
public class QRUtils {
    /** Action of the Intent sent by {@link #startScan}; nothing in the app handles it. */
    public static final String ACTION_SCAN = "cn.bertsir.zbar.action.SCAN";
    private static final int SIZE = 500;
    private static QRUtils instance;
    private OnScanResultListener pendingListener;

    /** Receives the decoded text of a scan. */
    public interface OnScanResultListener {
        void onScanResult(String result);
    }

    public static synchronized QRUtils getInstance() {
        if (instance == null) {
            instance = new QRUtils();
        }
        return instance;
    }

    /** Black-on-white QR code of {@code content}, 500 px square; null when it cannot be encoded. */
    public Bitmap createQRCode(String content) {
        return encode(content, ErrorCorrectionLevel.M);
    }

    /** Like {@link #createQRCode} with {@code logo} drawn in the middle (high error correction keeps it readable). */
    public Bitmap createQRCodeAddLogo(String content, Bitmap logo) {
        Bitmap bitmap = encode(content, ErrorCorrectionLevel.H);
        if (bitmap == null || logo == null) return bitmap;
        int side = SIZE / 5;
        int start = (SIZE - side) / 2;
        new Canvas(bitmap).drawBitmap(logo, null, new Rect(start, start, start + side, start + side), null);
        return bitmap;
    }

    private Bitmap encode(String content, ErrorCorrectionLevel level) {
        if (content == null || content.isEmpty()) return null;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return bitmap;
    }

    /**
     * Starts a scan. The decoded text comes back once, on the main thread, through {@code listener}
     * when the scanner (or a test) calls {@link #deliverScanResult(String)}.
     */
    public void startScan(Activity activity, OnScanResultListener listener) {
        pendingListener = listener;
        try {
            activity.startActivity(new Intent(ACTION_SCAN));
        } catch (ActivityNotFoundException ignored) {
            // No scanner installed: the result can still be handed back through deliverScanResult.
        }
    }

    /** Hands a decoded text to the pending listener, then forgets it. */
    public void deliverScanResult(final String result) {
        final OnScanResultListener listener = pendingListener;
        pendingListener = null;
        if (listener == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onScanResult(result);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onScanResult(result));
        }
    }
}
