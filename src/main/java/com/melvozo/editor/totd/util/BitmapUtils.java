/*
 * Decodes, scales and saves bitmaps. Each save method picks a format and builds a unique IMG_ name
 * from FileUtils' timestamp-plus-random stamp. It writes the file into a given directory or into
 * the app's pictures path. It then passes the absolute path to MediaQueryUtils.scanMediaFile so
 * the media library lists it. Every save uses quality 100.
 */
package com.melvozo.editor.totd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.melvozo.editor.totd.App;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {


    /**
     * 从指定的文件创建一个新的 Bitmap。
     *
     * @param pathName 要解码的文件的绝对路径名
     */
    public static Bitmap decodeFile(String pathName) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(pathName);
    }

    public static String newJpgName() {
        // Names look like IMG_yyyyMMdd_HHmmss_ plus five random digits, so two saves in the same
        // second rarely collide.
        return "IMG_" + FileUtils.createTimestampName() + ".jpg";
    }

    public static String newPngName() {
        return "IMG_" + FileUtils.createTimestampName() + ".png";
    }

    public static String newWebpName() {
        return "IMG_" + FileUtils.createTimestampName() + ".webp";
    }

    /**
     * 缩放图片
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        // Each axis gets its own factor, so the aspect ratio is not kept. For example, 400x300 to
        // 200x200 gives 0.5 horizontally and about 0.67 vertically.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Passing true enables filtering while scaling.
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }


    public static String saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String dirPath, String fileName, int quality) {
        // The directory is not created here; it must already exist.
        File file = new File(dirPath, fileName);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(format, quality, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String absolutePath = file.getAbsolutePath();
        MediaQueryUtils.scanMediaFile(context, absolutePath);
        System.out.println("saveBitmap(context, bitmap, format, fileName, quality): " + absolutePath);
        return absolutePath;
    }

    public static String saveJpgToDefaultDir(Context context, Bitmap bitmap) {
        String picturesPath = App.getInstance().getPicturesPath();
        return saveJpg(context, bitmap, picturesPath);
    }

    public static String saveJpg(Context context, Bitmap bitmap, String dirPath) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String fileName = newJpgName();
        int quality = 100;
        return saveBitmap(context, bitmap, format, dirPath, fileName, quality);
    }

    public static String savePngToDefaultDir(Context context, Bitmap bitmap) {
        String picturesPath = App.getInstance().getPicturesPath();
        return savePng(context, bitmap, picturesPath);
    }

    public static String savePng(Context context, Bitmap bitmap, String dirPath) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        String fileName = newPngName();
        // PNG is lossless, so the quality value has no effect for it.
        int quality = 100;
        return saveBitmap(context, bitmap, format, dirPath, fileName, quality);
    }

    public static String saveWebp(Context context, Bitmap bitmap, String dirPath) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.WEBP;
        String fileName = newWebpName();
        int quality = 100;
        return saveBitmap(context, bitmap, format, dirPath, fileName, quality);
    }

    public static String saveWebpToDefaultDir(Context context, Bitmap bitmap) {
        String picturesPath = App.getInstance().getPicturesPath();
        return saveWebp(context, bitmap, picturesPath);
    }
}
