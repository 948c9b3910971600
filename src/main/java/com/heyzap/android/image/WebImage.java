package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An image at a URL. The downloaded image is cached at full size under its URL, so one entry
 * serves every size asked for; a width or height of -1 is unconstrained and keeps the aspect
 * ratio.
 */
public class WebImage implements SmartImage {
    private static WebImageCache webImageCache;

    private String url;
    private int width = -1;
    private int height = -1;

    public WebImage(String url) {
        this.url = url;
    }

    public WebImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    private static synchronized WebImageCache getCache() {
        if (webImageCache == null) {
            webImageCache = new WebImageCache(HeyzapApplication.getContext());
        }
        return webImageCache;
    }

    /**
     * Evicts the image at url, for example the old avatar after a new one was uploaded.
     */
    public static void removeFromCache(String url) {
        getCache().remove(url);
    }

    /**
     * Returns null for a null URL or when the download or decoding fails.
     */
    @Override
    public Bitmap getBitmap(Context context) {
        if (url == null) {
            return null;
        }
        try {
            Bitmap bitmap = getCache().getBitmap(url);
            if (bitmap == null) {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                InputStream is = conn.getInputStream();
                byte[] data;
                try {
                    data = Utils.getByteArray(is);
                } finally {
                    is.close();
                }
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return null;
                }
                getCache().put(url, bitmap);
            }
            if (width < 0 && height < 0) {
                return bitmap;
            }
            // A banner of width 480 from a 960x300 image becomes 480x150.
            int w = width >= 0 ? width : bitmap.getWidth() * height / bitmap.getHeight();
            int h = height >= 0 ? height : bitmap.getHeight() * width / bitmap.getWidth();
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        } catch (Exception e) {
            Logger.log("WebImage failed to load " + url + ": " + e);
            return null;
        }
    }

    @Override
    public String getImageKey() {
        return url + "_" + width + "x" + height;
    }
}
