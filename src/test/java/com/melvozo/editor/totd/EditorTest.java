/*
 * Drives PiceditActivity under Robolectric on generated pictures: rotation, crop ratios, paint and
 * eraser strokes, a custom colour, the compress toggle, saving, recreation and a missing picture.
 * open starts the editor with an optional picturePath extra and waits for the bitmap to load.
 * click advances the main looper 300 ms after each click so that posted work runs, and stroke
 * sends a four-event drag. Results are read from the current bitmap and from the files in App's
 * pictures folder.
 */
package com.melvozo.editor.totd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.melvozo.editor.totd.activity.PiceditActivity;
import com.melvozo.editor.totd.view.BeautifyImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /** The device's MediaStore, as far as the editor uses it: it records the pictures removed. */
    public static class Media extends ContentProvider {
        /**
         * Collects the selection arguments of every delete call, in order; the compress test
         * expects exactly the original file's path here.
         */
        final List<String> deleted = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        /**
         * Reports one row removed. The arguments must not be null, because Arrays.asList would
         * throw on a null array.
         */
        public int delete(Uri u, String s, String[] a) {
            deleted.addAll(Arrays.asList(a));
            return 1;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private ActivityController<PiceditActivity> controller;
    private PiceditActivity activity;
    private BeautifyImageView image;

    private void open(String path) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PiceditActivity.class);
        // With no path the extra is left out and no wait follows, since no bitmap will arrive.
        if (path != null) {
            intent.putExtra("picturePath", path);
        }
        controller = Robolectric.buildActivity(PiceditActivity.class, intent).setup();
        activity = controller.get();
        image = activity.findViewById(R.id.beautify_image_view);
        if (path != null) {
            TestSupport.waitUntil(() -> image.getCurrentBitmap() != null);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // 300 ms of main-looper time lets delayed and posted UI work finish before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void crop(int ratio) {
        click(R.id.cb_picture_edit3);
        click(ratio);
        click(R.id.ib_crop_confirm);
    }

    private Bitmap bitmap() {
        return image.getCurrentBitmap();
    }

    /** Drags across the middle of the view, from a tenth to nine tenths of its width. */
    private void stroke(float yFraction) {
        // On a 1000-pixel-wide view the drag hits x 100, 500, 900 and 900 at the given height, one
        // millisecond apart; each event is recycled after dispatch.
        float w = image.getWidth(), y = image.getHeight() * yFraction;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {w * 0.1f, w * 0.5f, w * 0.9f, w * 0.9f};
        for (int i = 0; i < 4; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i, actions[i], xs[i], y, 0);
            image.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private int centre() {
        // Pixel at the bitmap's middle, e.g. (200, 150) for 400 by 300.
        return bitmap().getPixel(bitmap().getWidth() / 2, bitmap().getHeight() / 2);
    }

    private File[] pictures() {
        return new File(App.getInstance().getPicturesPath()).listFiles();
    }

    @Test
    public void rotateCropAndSave() throws Exception {
        open(TestSupport.picture("p", 400, 300, Color.BLUE));
        // Rotation swaps the sides, so 400 by 300 becomes 300 by 400, and rb_crop4 then cuts a 300
        // by 300 square that saving writes as the only file.
        click(R.id.cb_picture_edit2);
        assertEquals(300, bitmap().getWidth());
        assertEquals(400, bitmap().getHeight());
        crop(R.id.rb_crop4);
        assertEquals(300, bitmap().getWidth());
        assertEquals(300, bitmap().getHeight());
        click(R.id.tv_save);
        File[] saved = pictures();
        assertEquals(1, saved.length);
        Bitmap decoded = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(300, decoded.getWidth());
        assertEquals(300, decoded.getHeight());
        assertTrue(activity.isFinishing());
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropRatiosAndClose() throws Exception {
        open(TestSupport.picture("p", 400, 300, Color.BLUE));
        click(R.id.cb_picture_edit3);
        click(R.id.rb_crop2);
        // Closing the crop panel hides it and leaves the bitmap as it was.
        click(R.id.ib_crop_close);
        assertEquals(300, bitmap().getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_picture_edit).getVisibility());
        // Traced sizes: rb_crop2 keeps width 400 and gives 400 × 9 / 16 = 225; rb_crop3 keeps
        // height 225 and gives 225 × 9 / 16 = 126.56, cut to 126; rb_crop5 keeps width 126 and
        // gives 126 × 3 / 4 = 94.5, cut to 94; rb_crop1 changes nothing.
        crop(R.id.rb_crop2);
        assertEquals(400, bitmap().getWidth());
        assertEquals(225, bitmap().getHeight());
        crop(R.id.rb_crop3);
        assertEquals(126, bitmap().getWidth());
        assertEquals(225, bitmap().getHeight());
        crop(R.id.rb_crop5);
        assertEquals(126, bitmap().getWidth());
        assertEquals(94, bitmap().getHeight());
        crop(R.id.rb_crop1);
        assertEquals(126, bitmap().getWidth());
        assertEquals(94, bitmap().getHeight());
    }

    @Test
    public void strokeMergesOnConfirmAndEraserRemovesIt() throws Exception {
        open(TestSupport.picture("p", 400, 300, Color.BLUE));
        click(R.id.cb_picture_edit1);
        stroke(0.5f);
        // An unconfirmed stroke leaves the bitmap alone; confirming merges it in red, the default,
        // while the pixel at y 10 stays blue because the drag runs at mid height.
        assertEquals(Color.BLUE, centre());
        click(R.id.ib_paint_confirm);
        assertEquals(Color.RED, centre());
        assertEquals(Color.BLUE, bitmap().getPixel(200, 10));

        // Picks palette item 1, draws, then draws the same path with the eraser on; after
        // confirming, the centre keeps the red merged earlier.
        click(R.id.cb_picture_edit1);
        ((RecyclerView) activity.findViewById(R.id.recycler_paint)).findViewHolderForAdapterPosition(1).itemView.performClick();
        stroke(0.5f);
        activity.findViewById(R.id.cb_eraser).performClick();
        stroke(0.5f);
        click(R.id.ib_paint_confirm);
        assertEquals(Color.RED, centre());
    }

    @Test
    public void openPanelsOutliveRecreation() throws Exception {
        open(TestSupport.picture("p", 400, 300, Color.BLUE));
        click(R.id.cb_picture_edit1);
        click(R.id.cb_picture_edit3);
        // Both panels are open before recreation. Afterwards the close and confirm buttons must
        // still hide the panel, so it is made visible by hand before each click to make the hiding
        // observable.
        activity = controller.recreate().get();
        image = activity.findViewById(R.id.beautify_image_view);
        TestSupport.waitUntil(() -> image.getCurrentBitmap() != null);
        activity.findViewById(R.id.fl_picture_edit).setVisibility(View.VISIBLE);
        click(R.id.ib_crop_close);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_picture_edit).getVisibility());
        activity.findViewById(R.id.fl_picture_edit).setVisibility(View.VISIBLE);
        click(R.id.ib_paint_confirm);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_picture_edit).getVisibility());
    }

    @Test
    public void confirmingDrawingLeavesCompressAsSet() throws Exception {
        String picture = TestSupport.picture("p", 400, 300, Color.BLUE);
        open(picture);
        click(R.id.cb_picture_edit1);
        stroke(0.5f);
        click(R.id.ib_paint_confirm);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_picture_edit).getVisibility());
        // After a confirmed drawing the compress button still shows iv_ys, and saving writes one
        // file, so no compressed copy is made.
        ImageButton compress = activity.findViewById(R.id.cb_picture_edit4);
        assertEquals(R.mipmap.iv_ys, shadowOf(compress.getDrawable()).getCreatedFromResId());
        click(R.id.tv_save);
        assertTrue(activity.isFinishing());
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pictures().length);

        open(picture);
        // Compress is toggled first, and a confirmed drawing must leave its ic_ys_s icon in place.
        click(R.id.cb_picture_edit4);
        click(R.id.cb_picture_edit1);
        stroke(0.5f);
        click(R.id.ib_paint_confirm);
        compress = activity.findViewById(R.id.cb_picture_edit4);
        assertEquals(R.mipmap.ic_ys_s, shadowOf(compress.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void customColourReachesStroke() throws Exception {
        open(TestSupport.picture("p", 400, 300, Color.BLUE));
        click(R.id.cb_picture_edit1);
        RecyclerView palette = activity.findViewById(R.id.recycler_paint);
        // Item 11 may be off screen; scrolling and idling lay it out so its holder exists.
        palette.scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idle();
        palette.findViewHolderForAdapterPosition(11).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The colour picker that item 11 opened: setting its bars to 10, 200 and 30 rebuilds the
        // colour, and confirming hands it on and closes the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.color_picker_red)).setProgress(10);
        ((SeekBar) dialog.findViewById(R.id.color_picker_green)).setProgress(200);
        ((SeekBar) dialog.findViewById(R.id.color_picker_blue)).setProgress(30);
        dialog.findViewById(R.id.color_picker_ensure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        stroke(0.5f);
        click(R.id.ib_paint_confirm);
        // The confirmed stroke carries the picked colour, fully opaque.
        assertEquals(Color.rgb(10, 200, 30), centre());
    }

    @Test
    public void compressWritesSmallerCopyAndCloses() throws Exception {
        Bitmap noise = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise the same on every run and hard to shrink as PNG; the OR
        // gives each random RGB value full alpha.
        Random random = new Random(1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(file.getPath());
        ImageButton compress = activity.findViewById(R.id.cb_picture_edit4);
        click(R.id.cb_picture_edit4);
        // The compress button toggles: after two clicks it shows iv_ys again and after a third
        // ic_ys_s, the state in which saving compresses.
        click(R.id.cb_picture_edit4);
        assertEquals(R.mipmap.iv_ys, shadowOf(compress.getDrawable()).getCreatedFromResId());
        click(R.id.cb_picture_edit4);
        assertEquals(R.mipmap.ic_ys_s, shadowOf(compress.getDrawable()).getCreatedFromResId());
        // Registered under MediaStore's authority so that deleting the original gets recorded.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        click(R.id.tv_save);
        TestSupport.waitUntil(() -> activity.isFinishing());
        File[] saved = pictures();
        assertEquals(2, saved.length);
        // The original is the file whose name starts with IMG_ and the other is the compressed
        // copy, which must be under half its length and keep width 400.
        File original = saved[0].getName().startsWith("IMG_") ? saved[0] : saved[1];
        File copy = saved[0].equals(original) ? saved[1] : saved[0];
        assertTrue(copy.length() * 2 < original.length());
        assertEquals(400, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        assertEquals(List.of(original.getPath()), media.deleted);
        assertEquals("处理成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPictureDoesNotCrash() throws Exception {
        open(null);
        // Main-looper time, then 200 ms of real time for background work, then idling again lets
        // any failed load report back; the editor must stay open with no bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getCurrentBitmap());
        assertFalse(activity.isFinishing());
    }
}
