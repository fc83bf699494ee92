package com.io.sdchain.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a bitmap as a PNG file (fileName + ".png") in a directory, creating the directory, and
 * tells the media scanner about it. Runs synchronously, so the file exists when it returns.
 */
public class ImageSaver {

    public static void save(Context context, Bitmap bitmap, String fileName, String dirPath) {
        if (bitmap == null) {
            return;
        }
        File dir = new File(dirPath);
        dir.mkdirs();
        File file = new File(dir, fileName + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
