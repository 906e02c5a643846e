// Replacement for camerasdk's PhotoUtils (com.muzhi.camerasdk, not served): decodes a picture file.
package com.muzhi.camerasdk.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class PhotoUtils {
    private PhotoUtils() {
    }

    public static Bitmap getBitmap(String path) {
        return path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }
}
