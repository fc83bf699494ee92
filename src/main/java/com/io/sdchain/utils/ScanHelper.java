package com.io.sdchain.utils;

import android.app.Activity;

import cn.bertsir.zbar.QRUtils;

/**
 * Starts the QR scanner; the decoded text comes back through the callback only.
 */
public class ScanHelper {

    public interface ScanCallback {
        void onScanResult(String result);
    }

    private static final ScanHelper INSTANCE = new ScanHelper();

    public static ScanHelper getInstance(Activity activity) {
        return INSTANCE;
    }

    public void startScan(Activity activity, ScanCallback callback) {
        QRUtils.getInstance().startScan(activity, callback::onScanResult);
    }
}
