package com.melvozo.editor.totd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.pdf.PdfReader;
import com.melvozo.editor.totd.activity.FormatconversionActivity;
import com.melvozo.editor.totd.activity.PicselectActivity;
import com.melvozo.editor.totd.activity.PictogifActivity;
import com.melvozo.editor.totd.activity.PictopdfActivity;
import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.config.AppState;
import com.melvozo.editor.totd.entity.MediaModel;
import com.melvozo.editor.totd.loginAndVip.model.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2 format conversion, J3 pictures to PDF, J4 pictures to GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * showAd and the logged-in user are static, so they are reset to keep ad and VIP state out of
     * the next test.
     */
    @After
    public void resetAppState() {
        AppState.showAd = false;
        UserManager.getInstance().logout();
    }

    /**
     * Builds the intent the home screen sends after picking, so the tool screen opens without the
     * picker.
     */
    private static Intent withMedia(Class<?> cls, String... paths) {
        ArrayList<MediaModel> list = new ArrayList<>();
        for (String path : paths) {
            MediaModel model = new MediaModel();
            model.setPath(path);
            list.add(model);
        }
        return new Intent(RuntimeEnvironment.getApplication(), cls).putParcelableArrayListExtra("mediaList", list);
    }

    private static String[] twoPictures() throws Exception {
        // Red 40x30 and blue 30x50: the different sizes let outputs be matched to inputs.
        return new String[]{TestSupport.picture("a", 40, 30, Color.RED), TestSupport.picture("b", 30, 50, Color.BLUE)};
    }

    private static Set<File> pictures() {
        return new HashSet<>(Arrays.asList(new File(App.getInstance().getPicturesPath()).listFiles()));
    }

    /**
     * Mutates after and returns it, so callers pass a fresh set.
     */
    private static Set<File> diff(Set<File> after, Set<File> before) {
        after.removeAll(before);
        return after;
    }

    /**
     * Depth-first search for the first ListView; null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void gifThroughPicker() throws Exception {
        String[] paths = twoPictures();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.mediaStore(paths);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> main.findViewById(R.id.ib_pic_to_gif) != null);
        main.findViewById(R.id.ib_pic_to_gif).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(PicselectActivity.class, pick).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_picker_media);
        // Both cells must exist as view holders before they can be clicked.
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        for (int i = 0; i < 2; i++) {
            // A pending layout may rebind holders, so each click waits for it to finish.
            TestSupport.waitUntil(() -> !grid.isLayoutRequested());
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        picker.findViewById(R.id.tv_confirm).performClick();
        assertTrue(picker.isFinishing());
        // Forwards the picker's actual result code and intent, not a hand-made result.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PictogifActivity.class.getName(), open.getComponent().getClassName());

        // Snapshot before the GIF screen starts, so the new file is the only difference
        // afterwards.
        Set<File> before = pictures();
        PictogifActivity gif = Robolectric.buildActivity(PictogifActivity.class, open).setup().get();
        ImageView iv = gif.findViewById(R.id.iv_gif);
        TestSupport.waitUntil(() -> iv.getDrawable() != null);
        Set<File> made = diff(pictures(), before);
        assertEquals(1, made.size());
        File file = made.iterator().next();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The GIF89a header, plus the NETSCAPE2.0 application extension that holds the loop count.
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        assertTrue(new String(bytes, "ISO-8859-1").contains("NETSCAPE2.0"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            // Point (240, 320) lies in every frame, so frames are larger than both inputs. Frame 0
            // is red and frame 1 is blue, in pick order.
            assertEquals(0xFFFF0000, reader.read(0).getRGB(240, 320));
            assertEquals(0xFF0000FF, reader.read(1).getRGB(240, 320));
        }
        // showAd is false here, so the ad slot stays gone.
        assertEquals(View.GONE, gif.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void gifOfUnreadablePictureFails() throws Exception {
        Robolectric.buildActivity(PictogifActivity.class, withMedia(PictogifActivity.class, "/nowhere.png")).setup();
        TestSupport.waitUntil(() -> "生成失败".equals(ShadowToast.getTextOfLatestToast()));
        // A dialog was shown during generation and is dismissed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pdfOnePagePerPicture() throws Exception {
        PictopdfActivity pdf = Robolectric.buildActivity(PictopdfActivity.class, withMedia(PictopdfActivity.class, twoPictures())).setup().get();
        // The PDF already exists right after setup, with no waiting.
        File file = ((PDFView) pdf.findViewById(R.id.pdf_view)).getFile();
        PdfReader reader = new PdfReader(file.getAbsolutePath());
        assertEquals(2, reader.getNumberOfPages());
        // Each page takes its picture's size in points, in pick order: 40x30, then 30x50.
        assertEquals(40, reader.getPageSize(1).getWidth(), 0.01);
        assertEquals(30, reader.getPageSize(1).getHeight(), 0.01);
        assertEquals(30, reader.getPageSize(2).getWidth(), 0.01);
        assertEquals(50, reader.getPageSize(2).getHeight(), 0.01);
        assertEquals(App.getInstance().getPicturesPath(), file.getParent());
        TextView path = pdf.findViewById(R.id.tv_path);
        // The label ends with the path, but clicking copies only the path itself.
        assertTrue(path.getText().toString().endsWith(file.getAbsolutePath()));
        path.performClick();
        ClipboardManager clipboard = pdf.getSystemService(ClipboardManager.class);
        assertEquals(file.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfOfAnUnreadablePictureFails() throws Exception {
        String[] paths = twoPictures();
        // The bad file comes second and then first, so a failure on either page finishes the
        // screen.
        for (String[] picked : new String[][]{{paths[0], "/nowhere.png"}, {"/nowhere.png", paths[1]}}) {
            PictopdfActivity pdf = Robolectric.buildActivity(PictopdfActivity.class, withMedia(PictopdfActivity.class, picked)).setup().get();
            assertEquals("生成失败", ShadowToast.getTextOfLatestToast());
            assertTrue(pdf.isFinishing());
        }
    }

    @Test
    public void convertPagesFormatsAndAd() throws Exception {
        String[] paths = twoPictures();
        String[] formats = {"png", "jpg", "webp"};
        // showAd stays on for all rounds. Round 2 logs in a VIP user, which hides the ad.
        AppState.showAd = true;
        for (int f = 0; f < formats.length; f++) {
            if (f == 2) {
                User vip = new User();
                vip.setIsVip(1);
                UserManager.getInstance().saveUser(vip);
            }
            // Round 2 passes one picture, so both arrows are hidden.
            String[] picked = f == 2 ? new String[]{paths[1]} : paths;
            FormatconversionActivity conv = Robolectric.buildActivity(FormatconversionActivity.class, withMedia(FormatconversionActivity.class, picked)).setup().get();
            View left = conv.findViewById(R.id.qib_left), right = conv.findViewById(R.id.qib_right);
            assertEquals(View.GONE, left.getVisibility());
            // The left arrow is hidden on the first page; the right one shows only when another
            // page follows.
            assertEquals(f == 2 ? View.GONE : View.VISIBLE, right.getVisibility());
            assertEquals(f == 2 ? View.GONE : View.VISIBLE, conv.findViewById(R.id.ad_container).getVisibility());
            if (f == 0) {
                right.performClick();
                TestSupport.waitUntil(() -> left.getVisibility() == View.VISIBLE && right.getVisibility() == View.GONE);
                left.performClick();
                TestSupport.waitUntil(() -> left.getVisibility() == View.GONE && right.getVisibility() == View.VISIBLE);
            } else {
                conv.findViewById(R.id.tv_format).performClick();
                // Item position f must select formats[f], so the popup lists png, jpg, webp in
                // that order.
                listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, f, f);
                assertEquals(formats[f], ((TextView) conv.findViewById(R.id.tv_format)).getText().toString());
            }
            Set<File> made = pictures();
            conv.findViewById(R.id.btn_convert).performClick();
            TestSupport.waitUntil(conv::isFinishing);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("转换成功"));
            made = diff(pictures(), made);
            List<String> sizes = new ArrayList<>();
            for (File file : made) {
                byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 12);
                // PNG has 'P' at byte 1, JPEG starts with FF D8, and WebP has "WEBP" at bytes 8 to
                // 11.
                String magic = head[1] == 'P' ? "png" : head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 ? "jpg" : new String(head, 8, 4).equals("WEBP") ? "webp" : "?";
                assertEquals(formats[f], magic);
                assertTrue(file.getName().endsWith("." + magic));
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            // Sorted because the order of listed files is not fixed. Conversion must keep each
            // picture's size.
            sizes.sort(null);
            assertEquals(f == 2 ? List.of("30x50") : List.of("30x50", "40x30"), sizes);
        }
    }
}
