/*
 * Reads and updates the device media store. Each load method queries one MediaStore table on a new
 * thread, newest first, and keeps rows with an existing, nonzero-size file. It wraps them as
 * MediaModel with flag 0 for image, 1 for audio or 2 for video. When the query returns a cursor,
 * it delivers the list on the UI thread. scanMediaFile registers a written file with the media
 * library, deleteMediaByPath removes matching image rows, and formatDuration turns milliseconds
 * into a minutes:seconds label.
 */
package com.melvozo.editor.totd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melvozo.editor.totd.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MediaQueryUtils {
    /**
     * Each entry fills one placeholder in the image query's selection, in this order.
     */
    private static final String[] IMAGE_MIME_TYPES = {
            "image/jpeg",
            "image/png",
            "image/jpg",
            "image/bmp",
            "image/webp",
    };

    /**
     * Called once per load, on the UI thread, with the kept items; the list may be empty.
     */
    public interface OnMediaLoadedListener {
        void onLoaded(ArrayList<MediaModel> allSource);
    }

    /**
     * 根据文件路径删除媒体文件
     */
    public static void deleteMediaByPath(Context context, String path) {
        // Null or empty paths are ignored, so no delete runs without a path.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Only the external images table is searched, so a matching audio or video path is not
        // removed here.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Images.Media.DATA + "=?";
        // Matches the DATA column exactly, so the path must be in the same absolute form the store
        // records.
        context.getContentResolver().delete(uri, where, new String[]{path});
    }

    /**
     * Builds an OR chain with one placeholder per MIME type. For the five image types, the loop
     * runs four times, giving mime_type=? or mime_type=? or mime_type=? or mime_type=? or
     * mime_type=?.
     */
    private static String buildMimeTypeSelection(String[] mimeTypes) {
        StringBuilder b = new StringBuilder("mime_type");
        for (int i = 0; i < mimeTypes.length - 1; i++) {
            b.append("=? or ");
            b.append("mime_type");
        }
        // The last placeholder is added outside the loop, so even an empty array yields one.
        b.append("=?");
        return b.toString();
    }

    /**
     * 获取音频文件
     */
    public static void loadAudios(Activity activity, OnMediaLoadedListener listener) {
        // With a null argument, nothing is loaded and no callback is made.
        if (activity == null || listener == null) return;
        // A thread per call keeps the cursor work off the UI thread. The activity is captured for
        // the final callback.
        new Thread(() -> {
            final ArrayList<MediaModel> allSource = new ArrayList<>();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.MIME_TYPE};
            // An empty selection and empty arguments mean no filter, so every audio row is read.
            String selection = "";
            String[] selectionArgs = {};
            // Most recently modified first.
            String sortOrderString = MediaStore.Audio.Media.DATE_MODIFIED + " desc";
            Cursor cursor = activity.getContentResolver().query(contentUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrderString);
            // If the query returns null, the loop and the callback are both skipped, so the
            // listener is never called.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.
                            Media.DATA));
                    // Rows with no path, whose file no longer exists on disk, or reads as 0 bytes,
                    // are skipped.
                    if (path == null) continue;
                    File file = new File(path);
                    if (file.exists()) {
                        long size = FileUtils.fileSize(file);
                        if (size != 0) {
                            MediaModel mediaModel = new MediaModel();
                            mediaModel.setPath(path);
                            mediaModel.setName(file.getName());
                            // sizeV keeps the raw byte count and size the formatted text; for
                            // example, 1536 bytes becomes 1.50KB.
                            mediaModel.setSizeV(size);
                            mediaModel.setSize(FileUtils.formatSize(size));
                            // Duration comes straight from the store; formatDuration below reads
                            // it as milliseconds.
                            mediaModel.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                            mediaModel.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
                            mediaModel.setFlag(1); // 声音
                            allSource.add(mediaModel);
                        }
                    }
                }
                cursor.close();
                // From this worker thread, runOnUiThread posts the callback to the UI thread's
                // queue.
                activity.runOnUiThread(() -> {
                    listener.onLoaded(allSource);
                });
            }
        }).start();
    }

    /**
     * 获取图片文件
     */
    public static void loadImages(Activity activity, OnMediaLoadedListener listener) {
        if (activity == null || listener == null) return;
        new Thread(() -> {
            final ArrayList<MediaModel> allSource = new ArrayList<>();
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT};
            // Unlike audio and video, images are limited to the listed MIME types, so types
            // missing from the list, such as GIF, are not returned.
            String selection = buildMimeTypeSelection(IMAGE_MIME_TYPES);
            String[] selectionArgs = IMAGE_MIME_TYPES;
            String sortOrderString = MediaStore.Images.Media.DATE_MODIFIED + " desc";
            Cursor cursor = activity.getContentResolver().query(contentUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrderString);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.
                            Media.DATA));
                    // Unusable rows are skipped here the same way as in loadAudios.
                    if (path == null) continue;
                    File file = new File(path);
                    if (file.exists()) {
                        long size = FileUtils.fileSize(file);
                        if (size != 0) {
                            MediaModel mediaModel = new MediaModel();
                            mediaModel.setPath(path);
                            mediaModel.setName(file.getName());
                            mediaModel.setSizeV(size);
                            mediaModel.setSize(FileUtils.formatSize(size));
                            mediaModel.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                            // Width and height are the sizes the store recorded, not values read
                            // from the file.
                            mediaModel.setWidth(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)));
                            mediaModel.setHeight(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                            mediaModel.setFlag(0); // 图片
                            allSource.add(mediaModel);
                        }
                    }
                }
                cursor.close();
                activity.runOnUiThread(() -> {
                    listener.onLoaded(allSource);
                });
            }
        }).start();
    }

    /**
     * 获取视频文件
     */
    public static void loadVideos(Activity activity, OnMediaLoadedListener listener) {
        if (activity == null || listener == null) return;
        new Thread(() -> {
            final ArrayList<MediaModel> allSource = new ArrayList<>();
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT};
            // No MIME filter here either, so every video row is read.
            String selection = "";
            String[] selectionArgs = {};
            String sortOrderString = MediaStore.Video.Media.DATE_MODIFIED + " desc";
            Cursor cursor = activity.getContentResolver().query(contentUri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrderString);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.
                            Media.DATA));
                    if (path == null) continue;
                    File file = new File(path);
                    if (file.exists()) {
                        long size = FileUtils.fileSize(file);
                        if (size != 0) {
                            MediaModel mediaModel = new MediaModel();
                            mediaModel.setPath(path);
                            mediaModel.setName(file.getName());
                            mediaModel.setSizeV(size);
                            mediaModel.setSize(FileUtils.formatSize(size));
                            mediaModel.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                            mediaModel.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
                            mediaModel.setWidth(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH)));
                            mediaModel.setHeight(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT)));
                            mediaModel.setFlag(2); // 视频
                            allSource.add(mediaModel);
                        }
                    }
                }
                cursor.close();
                activity.runOnUiThread(() -> {
                    listener.onLoaded(allSource);
                });
            }
        }).start();
    }

    /**
     * 通过广播扫描找文件，使文件能显示在媒体库中
     */
    public static void scanMediaFile(Context context, String filePath) {
        // An empty or null path returns before any scan.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // A null MIME type array lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(
                context,
                new String[]{filePath},
                null,
                (path, uri) -> {
                    // After the scan finishes, the resulting content Uri is also announced with a
                    // scan-file broadcast.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    context.sendBroadcast(mediaScanIntent);
                });
    }

    public static String formatDuration(long duration) {
        // Converts milliseconds to mm:ss and truncates partial seconds: 125999 gives 125 s, shown
        // as 02:05.
        long second = duration / 1000;
        long minute = second / 60;
        // Minutes are not wrapped into hours, so 3725000 ms shows as 62:05.
        long leftSecond = second % 60;
        return String.format(Locale.CHINA, "%02d:%02d", minute, leftSecond);
    }
}
