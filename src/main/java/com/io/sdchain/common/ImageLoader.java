package com.io.sdchain.common;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * Loads images into ImageViews: base64 captcha pictures directly, everything else through Glide.
 */
public class ImageLoader {

    /**
     * Shows a base64 picture, with or without a "data:...;base64," prefix. Empty or broken input
     * leaves the view as it is.
     */
    public static void loadBase64(String base64, ImageView imageView) {
        if (base64 == null || base64.isEmpty()) {
            return;
        }
        try {
            byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void loadUrl(RequestManager glide, String url, ImageView imageView) {
        glide.load(url).into(imageView);
    }

    public static void loadUrlWithPlaceholder(RequestManager glide, String url, int placeholderRes, ImageView imageView) {
        glide.load(url).placeholder(placeholderRes).into(imageView);
    }

    public static void loadResource(RequestManager glide, int resId, ImageView imageView) {
        glide.load(resId).into(imageView);
    }

    public static void loadFile(RequestManager glide, File file, ImageView imageView) {
        glide.load(file).into(imageView);
    }
}
