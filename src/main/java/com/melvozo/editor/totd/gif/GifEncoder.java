/*
 * Builds an animated GIF from image files and saves it under the app's pictures directory. The
 * whole GIF is encoded into memory first and written to disk once encoding has finished.
 */
package com.melvozo.editor.totd.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvozo.editor.totd.App;
import com.melvozo.editor.totd.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class GifEncoder {

    /**
     * Returns the full path of the written file; any IOException from writing goes to the caller.
     */
    public static String encodeGif(String timestamp, List<String> framePaths, int fps, int width, int height) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(stream);
        encoder.setRepeat(0);
        encoder.setFrameRate(fps);
        if (framePaths.size() > 0) {
            for (int i = 0; i < framePaths.size(); i++) {
                // Frames are decoded, scaled to width by height and added in list order, so list
                // order is playback order.
                Bitmap bitmap = BitmapFactory.decodeFile(framePaths.get(i));
                bitmap = BitmapUtils.scaleBitmap(bitmap, width, height);
                encoder.addFrame(bitmap);
            }
        }
        // Must run before the stream is copied to disk, or the saved GIF lacks its final bytes.
        encoder.finish();
        File dir = new File(App.getInstance().getPicturesPath());
        if (!dir.exists()) {
            // mkdir creates only the last directory level, and its result is not checked.
            dir.mkdir();
        }
        // The timestamp is the file name, so a second call with the same timestamp overwrites the
        // earlier GIF.
        String gifPath = App.getInstance().getPicturesPath() + "/" + timestamp + ".gif";
        try (FileOutputStream outStream = new FileOutputStream(gifPath)) {
            stream.writeTo(outStream);
            stream.flush();
            outStream.flush();
        }
        stream.close();
        return gifPath;
    }
}
