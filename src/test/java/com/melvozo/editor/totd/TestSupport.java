package com.melvozo.editor.totd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvozo.editor.totd.standin.AccountServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.param.RxHttp;

/** What the tests play of the device and the network: pictures, MediaStore, the stand-in server. */
public final class TestSupport {
    /**
     * One server for all callers; it is started once and reused.
     */
    private static AccountServiceStandIn server;

    private TestSupport() {
    }

    /** Starts the stand-in on the port of the app's account-service setting; WeChat's hosts reach it too. */
    public static AccountServiceStandIn server() throws Exception {
        // Uri.getPort gives -1 when the setting's URL has no port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.account_service)).getPort();
        if (server == null) {
            AccountServiceStandIn started = new AccountServiceStandIn();
            started.start(port);
            // Assigned only after start returns, so a start that throws is tried again on the next
            // call.
            server = started;
        }
        // Runs on every call, even when the server is reused, because a test may have replaced the
        // RxHttp client.
        RxHttp.init(RxHttpPlugins.getOkHttpClient().newBuilder().addInterceptor(AccountServiceStandIn.redirectWeChat(port)).build());
        return server;
    }

    /** Writes a one-colour PNG picture and returns its path. */
    public static String picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Lets MediaStore answer picture queries with the given files (path, mime type, width, height). */
    public static void mediaStore(String... paths) {
        // Registers the MediaStore authority so picture queries are answered from the cursor set
        // below.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT));
        Object[][] rows = new Object[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            // Width and height are always 0 and the mime type always image/png, whatever the file
            // holds.
            rows[i] = new Object[]{paths[i], "image/png", 0, 0};
        }
        // No paths gives a cursor with no rows, which is how an empty gallery is played.
        cursor.setResults(rows);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor);
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 50 ms sleeps makes about 10 s. The condition is checked after each idle,
        // so one that already holds returns without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty TextViews are skipped. Collection is depth-first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws a view into a PNG file. */
    public static void screenshot(View view, File file) throws Exception {
        // The view must already be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The mkdirs result is ignored; if the folder can't be made, the stream open fails
        // instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
