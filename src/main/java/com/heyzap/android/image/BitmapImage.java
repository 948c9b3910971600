package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A bitmap already in memory, such as an installed game's icon.
 */
public class BitmapImage implements SmartImage {
    private Bitmap bitmap;

    public BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap(Context context) {
        return bitmap;
    }

    @Override
    public String getImageKey() {
        // One key per bitmap object, for example "BitmapImage_1234567".
        return "BitmapImage_" + System.identityHashCode(bitmap);
    }
}
