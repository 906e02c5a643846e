// Replacement for Luban (top.zibin.luban, not served): on a background thread, pictures larger than
// ignoreBy KB are decoded with sampling and re-encoded as JPEG into the target folder; the others,
// and those the filter rejects, are returned as they are. Callbacks arrive on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Luban {
    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private int ignoreBy = 100;
        private String targetDir;
        private CompressionPredicate filter;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            paths.add(path);
            return this;
        }

        public Builder ignoreBy(int size) {
            ignoreBy = size;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder filter(CompressionPredicate filter) {
            this.filter = filter;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            Handler main = new Handler(Looper.getMainLooper());
            List<String> list = new ArrayList<>(paths);
            paths.clear();
            new Thread(() -> {
                for (String path : list) {
                    main.post(listener::onStart);
                    try {
                        File result = compress(path);
                        main.post(() -> listener.onSuccess(result));
                    } catch (Exception e) {
                        main.post(() -> listener.onError(e));
                    }
                }
            }).start();
        }

        private File compress(String path) throws IOException {
            File source = new File(path);
            if (filter != null && !filter.apply(path) || source.length() <= ignoreBy * 1024L) {
                return source;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The sample doubles while the longer side divided by twice the sample is at least
            // 1280, so 4000 px gives 2 (2000 px) because 4000/4 is 1000. Luban's own engine
            // derives the sample from the aspect ratio instead.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1280) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            // The bitmap is encoded as decoded, with no turn for the EXIF orientation that Luban
            // applies to JPEG sources.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("cannot decode " + path);
            }
            // Without setTargetDir output goes straight into the internal cache folder; Luban uses
            // a subfolder of the external cache folder.
            File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
            dir.mkdirs();
            File out = new File(dir, System.currentTimeMillis() + "" + (int) (Math.random() * 1000) + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
            }
            bitmap.recycle();
            return out;
        }
    }
}
