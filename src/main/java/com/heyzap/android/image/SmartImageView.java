package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads a SmartImage on a background thread and shows it on the UI thread. The
 * fallback resource is shown when there is no image or it fails to load.
 */
public class SmartImageView extends ImageView {
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);

    private final Handler handler = new Handler(Looper.getMainLooper());

    // The image last asked for. A load that finishes after a recycled row got another image is
    // dropped.
    private SmartImage currentImage;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null, null);
    }

    public void setImageUrl(String url, Integer fallbackResource) {
        setImageUrl(url, fallbackResource, null);
    }

    /**
     * loadingResource is shown while loading; without it the fallback is shown meanwhile. A null
     * url shows the fallback only.
     */
    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
        setImage(url == null ? null : new WebImage(url), fallbackResource, loadingResource);
    }

    public void setImage(SmartImage image) {
        setImage(image, null, null);
    }

    public void setImage(SmartImage image, Integer fallbackResource) {
        setImage(image, fallbackResource, null);
    }

    private void setImage(final SmartImage image, final Integer fallbackResource, Integer loadingResource) {
        currentImage = image;
        showResource(loadingResource != null ? loadingResource : fallbackResource);
        if (image == null) {
            return;
        }

        final Context context = getContext().getApplicationContext();
        threadPool.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = image.getBitmap(context);
                handler.post(new Runnable() {
                    public void run() {
                        if (currentImage != image) {
                            return;
                        }
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        } else {
                            showResource(fallbackResource);
                        }
                    }
                });
            }
        });
    }

    private void showResource(Integer resource) {
        if (resource != null) {
            setImageResource(resource);
        } else {
            setImageDrawable(null);
        }
    }
}
