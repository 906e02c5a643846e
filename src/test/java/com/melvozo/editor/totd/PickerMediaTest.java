/*
 * Drives PickerMediaActivity with a type extra and with both max and min set to 2, so a single
 * pick is refused. grid polls until the list has exactly the expected number of children,
 * advancing the main looper 20 ms on each try. confirm clicks the top-bar text and joins every
 * text in the latest dialog with "|". One test picks two seeded pictures; the other denies
 * permissions, then grants them and answers the screen the empty view opened, expecting audio to
 * load.
 */
package com.melvozo.editor.totd;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvozo.editor.totd.activity.PickerMediaActivity;
import com.melvozo.editor.totd.entity.MediaModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerMediaTest {
    private static Activity open(int type) {
        Intent intent = new Intent().putExtra("type", type).putExtra("max", 2).putExtra("min", 2);
        return Robolectric.buildActivity(PickerMediaActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(Activity a, int items) throws Exception {
        RecyclerView rv = a.findViewById(ViewIds.recycler_picker_media);
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Equality, not at least: a grid that overshoots keeps the wait going.
            return rv.getChildCount() == items;
        });
        return rv;
    }

    private static String confirm(Activity a) {
        a.findViewById(R.id.top_bar_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("|", TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void picksPictures() throws Exception {
        // Permissions are granted before opening, so the grid loads without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        String path = TestSupport.picture("m", 8, 8, 0xFF0000FF);
        TestSupport.mediaStore(path, TestSupport.picture("n", 8, 8, 0xFF00FFFF));
        Activity a = open(1);
        assertEquals("图片", ((QMUITopBarLayout) a.findViewById(ViewIds.top_bar)).getTopBar().getTitle().toString());
        RecyclerView rv = grid(a, 2);
        // No pick gives the select prompt and one pick the minimum tip; the second pick makes
        // confirm set the result instead.
        assertEquals("请选择图片", confirm(a));
        rv.getChildAt(0).performClick();
        assertEquals("最少2张图片", confirm(a));
        rv.getChildAt(1).performClick();
        confirm(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<MediaModel> picked = shadowOf(a).getResultIntent().getParcelableArrayListExtra("pickerMedia");
        // The first grid child is expected to be the first picture given to the media store.
        assertEquals(path, picked.get(0).getPath());
        assertEquals(2, picked.size());
    }

    @Test
    public void deniedAudioReloadsAudio() throws Exception {
        TestSupport.mediaStore();
        Activity a = open(3);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, given for each of the two requested permissions.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        View empty = a.findViewById(ViewIds.empty_view);
        empty.findViewById(com.qmuiteam.qmui.R.id.empty_view_button).performClick();
        // The empty view's button starts an activity for a result; answering it with RESULT_OK
        // below makes the picker load again.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE));
        // One audio row of 125000 ms, which the item shows as 02:05: 125 s is 2 minutes and 5
        // seconds.
        cursor.setResults(new Object[][]{{song.getPath(), 125000L, "audio/mpeg"}});
        shadowOf(a.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        View item = grid(a, 1).getChildAt(0);
        ImageView icon = item.findViewById(R.id.qiv2_item);
        // Audio items use the icon_audio drawable.
        assertEquals(R.drawable.icon_audio, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(TestSupport.texts(item).contains("02:05"));
        item.performClick();
        // Audio has its own minimum tip, reached here with one pick.
        assertEquals("最少2个音频", confirm(a));
    }
}
