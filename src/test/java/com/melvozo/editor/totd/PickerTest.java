/*
 * Drives the picture picker (PicselectActivity) under Robolectric against a MediaStore that
 * TestSupport fills with generated PNG files. The tests check selection-order badges, the max and
 * min limits, recovery after denied storage permission, and the round trip through the preview
 * screen. The picker helper writes the pictures and records their paths in the paths field, so
 * later assertions can match results back to files by index. grid, tap, page and click each run
 * the main looper after acting, so posted UI work is finished before the next read.
 */
package com.melvozo.editor.totd;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvozo.editor.totd.activity.FormatconversionActivity;
import com.melvozo.editor.totd.activity.ImgDetailsActivity;
import com.melvozo.editor.totd.activity.PiceditActivity;
import com.melvozo.editor.totd.activity.PicselectActivity;
import com.melvozo.editor.totd.entity.MediaModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Holds the paths written by picker, in creation order, so index i is the file named "p" + i.
     * JUnit builds a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> paths = new ArrayList<>();

    /**
     * Grants storage permissions first, so the picker loads media instead of asking for them. Then
     * it writes count 8x8 pictures, each a slightly different colour, and registers all of them as
     * MediaStore rows. Last, it starts the picker with the max and min extras; for example,
     * picker(2, 2, 3) gives three pictures with both a cap and a floor of two.
     */
    private Activity picker(int max, int min, int count) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < count; i++) paths.add(TestSupport.picture("p" + i, 8, 8, 0xFF00FF00 + i));
        TestSupport.mediaStore(paths.toArray(new String[0]));
        return Robolectric.buildActivity(PicselectActivity.class, new Intent().putExtra("max", max).putExtra("min", min)).setup().get();
    }

    /**
     * Steps the looper in 20 ms slices until the adapter reports items entries and exactly shown
     * children are laid out. After that, findViewHolderForAdapterPosition has holders to return.
     * waitUntil fails if either count is never reached.
     */
    private static RecyclerView grid(Activity a, int id, int items, int shown) throws Exception {
        RecyclerView rv = a.findViewById(id);
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return rv.getAdapter().getItemCount() == items && rv.getChildCount() == shown;
        });
        return rv;
    }

    /**
     * Clicks the positions in the given order and idles after each click. Order matters because
     * badges number picks in sequence: tap(rv, 2, 0) gives position 2 the badge "1" and position 0
     * the badge "2".
     */
    private static void tap(RecyclerView rv, int... positions) {
        for (int p : positions) {
            rv.findViewHolderForAdapterPosition(p).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Returns "" for an unselected cell, otherwise the cell's place in the pick order as text.
     */
    private static String badge(RecyclerView rv, int p) {
        return ((TextView) rv.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.rb_item1)).getText().toString();
    }

    /**
     * Clicks the page image and then fetches the holder again after idling, so the badge is read
     * from the state after the click was handled.
     */
    private static String page(RecyclerView pages, int p) {
        View item = pages.findViewHolderForAdapterPosition(p).itemView;
        item.findViewById(R.id.img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((TextView) pages.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.rb_item)).getText().toString();
    }

    /**
     * Joins the texts with "|", so startsWith tests the dialog's first visible text and contains
     * tests any of them.
     */
    private static String dialogText() {
        return String.join("|", TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /**
     * Returns null when the click left the activity open, which the tests read as the action being
     * refused.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a.isFinishing() ? shadowOf(a).getResultIntent() : null;
    }

    /**
     * The home button's request asks for at most 12 pictures. Confirming with nothing picked is
     * refused with a dialog. After picking 2 and then 0, the result fed back to MainActivity opens
     * FormatconversionActivity with mediaList in pick order, not grid order.
     */
    @Test
    public void picksFromHomeIntoFormatConversion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(ViewIds.ib_format_conversion).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12, request.intent.getIntExtra("max", 0));
        // Builds the picker separately with max 12 and min 1. receiveResult below ties its result
        // to main through the request's intent.
        Activity picker = picker(12, 1, 3);
        RecyclerView rv = grid(picker, ViewIds.recycler_picker_media, 3, 3);
        assertEquals(null, click(picker, ViewIds.tv_confirm));
        assertTrue(dialogText().startsWith("请选择"));
        tap(rv, 2, 0);
        assertEquals("2", badge(rv, 0));
        assertEquals("1", badge(rv, 2));
        Intent result = click(picker, ViewIds.tv_confirm);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FormatconversionActivity.class.getName(), next.getComponent().getClassName());
        // List order follows the taps: paths[2] first, then paths[0].
        ArrayList<MediaModel> list = next.getParcelableArrayListExtra("mediaList");
        assertEquals(paths.get(2), list.get(0).getPath());
        assertEquals(paths.get(0), list.get(1).getPath());
    }

    /**
     * With max and min both 2, the third tap shows the cap dialog and leaves cell 2 unbadged.
     * Tapping 0 again deselects it and renumbers cell 1 to "1", which leaves one pick, below the
     * minimum.
     */
    @Test
    public void capsAndMinimum() throws Exception {
        Activity picker = picker(2, 2, 3);
        RecyclerView rv = grid(picker, ViewIds.recycler_picker_media, 3, 3);
        tap(rv, 0, 1, 2);
        assertTrue(dialogText().contains("最多2张图片！"));
        assertEquals("", badge(rv, 2));
        tap(rv, 0);
        assertEquals("1", badge(rv, 1));
        assertEquals(null, click(picker, ViewIds.tv_confirm));
        assertTrue(dialogText().startsWith("最少2张"));
        // Edit starts PiceditActivity with the single remaining pick, paths[1]. It does not finish
        // the picker, so click() is not used here.
        picker.findViewById(ViewIds.tv_edit).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(PiceditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(paths.get(1), edit.getStringExtra("picturePath"));
    }

    @Test
    public void deniedThenSettingsReloads() throws Exception {
        // Built without extras and with no permissions granted, so the picker asks for permission
        // as it starts.
        Activity picker = Robolectric.buildActivity(PicselectActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given once for each of the two requested
        // permissions.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        View empty = picker.findViewById(ViewIds.empty_view);
        assertTrue(TestSupport.texts(empty).contains("去授权"));
        // Edit with nothing picked shows a dialog and keeps the screen open.
        picker.findViewById(ViewIds.tv_edit).performClick();
        assertEquals("请选择图片", dialogText());
        assertFalse(picker.isFinishing());
        // The empty view's button opens this app's details page in system settings, launched for a
        // result.
        empty.findViewById(com.qmuiteam.qmui.R.id.empty_view_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Registers MediaStore with no files, so the reload that follows finds nothing.
        TestSupport.mediaStore();
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The reload runs asynchronously; the wait ends when the empty view's first visible text
        // becomes the no-content message starting with 暂无.
        TestSupport.waitUntil(() -> TestSupport.texts(empty).get(0).startsWith("暂无"));
    }

    @Test
    public void preview() throws Exception {
        // Picks 0 and then 2 (badges "1" and "2") and builds ImgDetailsActivity from the preview
        // request.
        Activity picker = picker(2, 1, 3);
        RecyclerView rv = grid(picker, ViewIds.recycler_picker_media, 3, 3);
        tap(rv, 0, 2);
        picker.findViewById(ViewIds.tv_preview).performClick();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        Activity details = Robolectric.buildActivity(ImgDetailsActivity.class, request.intent).setup().get();
        // Only one page is laid out at a time, so 1 child is shown out of 3 items.
        RecyclerView pages = grid(details, R.id.content_rv, 3, 1);
        QMUITopBarLayout topbar = details.findViewById(R.id.topbar);
        // "3/3" means the preview opens on the last page, index 2.
        assertEquals("3/3", topbar.getTopBar().getTitle().toString());
        // Clicking the image of page 2, which was picked second, clears its badge.
        assertEquals("", page(pages, 2));
        pages.smoothScrollToPosition(1);
        TestSupport.waitUntil(() -> topbar.getTopBar().getTitle().toString().equals("2/3"));
        // Picking page 1 numbers it "2", because position 0 still holds "1".
        assertEquals("2", page(pages, 1));
        Intent result = click(details, R.id.top_bar_right_text);
        // pos carries the index of the page on screen when confirming.
        assertEquals(1, result.getIntExtra("pos", -1));
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // After the result, the grid mirrors the preview: cell 2 is unpicked and cell 1 is second.
        assertEquals("", badge(rv, 2));
        assertEquals("2", badge(rv, 1));
        // Copies the request but overrides pickerMedia with an empty list, so nothing is selected
        // in the preview and confirming is refused.
        Intent none = new Intent(request.intent).putExtra("pickerMedia", new ArrayList<MediaModel>());
        Activity empty = Robolectric.buildActivity(ImgDetailsActivity.class, none).setup().get();
        assertEquals(null, click(empty, R.id.top_bar_right_text));
        assertEquals("请选择图片", dialogText());
    }
}
