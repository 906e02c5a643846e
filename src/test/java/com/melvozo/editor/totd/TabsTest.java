/*
 * Checks MainActivity navigation and the small screens it reaches under Robolectric. Each home
 * tool button goes through the picker with min 1 and max 12, then forwards the picked list as
 * mediaList to its own screen. The mine tab's four rows open privacy (types 0 and 1), feedback and
 * about. Feedback refuses empty input, posts to the account service from TestSupport.server and
 * closes; when every request throws, it keeps the text and shows a failure dialog.
 */
package com.melvozo.editor.totd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvozo.editor.totd.activity.AboutUsActivity;
import com.melvozo.editor.totd.activity.FeedbackActivity;
import com.melvozo.editor.totd.activity.FormatconversionActivity;
import com.melvozo.editor.totd.activity.PicselectActivity;
import com.melvozo.editor.totd.activity.PictogifActivity;
import com.melvozo.editor.totd.activity.PictopdfActivity;
import com.melvozo.editor.totd.activity.PrivacyActivity;
import com.melvozo.editor.totd.entity.MediaModel;
import com.melvozo.editor.totd.standin.AccountServiceStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import rxhttp.wrapper.param.RxHttp;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Runs the tasks already queued on the main looper without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeButtonsPickPicturesThenOpenTheirScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and screens are parallel arrays: buttons[i] must lead to screens[i].
        int[] buttons = {R.id.ib_format_conversion, R.id.ib_pic_to_pdf, R.id.ib_pic_to_gif};
        Class<?>[] screens = {FormatconversionActivity.class, PictopdfActivity.class, PictogifActivity.class};
        MediaModel model = new MediaModel();
        model.setPath("/a.png");
        ArrayList<MediaModel> picked = new ArrayList<>();
        picked.add(model);
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(PicselectActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(1, picker.getIntExtra("min", 0));
            assertEquals(12, picker.getIntExtra("max", 0));
            // Answers the picker request with RESULT_OK and the same one-item list each round.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("pickerMedia", picked));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Equality with picked shows the selection is forwarded unchanged in content.
            assertEquals(picked, next.getParcelableArrayListExtra("mediaList"));
        }
    }

    @Test
    public void mineRowsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mine list has its four children only after the tab click is processed on the looper.
        activity.findViewById(R.id.tab_mine).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_mine);
        assertEquals(4, list.getChildCount());
        // Rows 0 and 1 both open PrivacyActivity; they differ only in the type extra checked
        // below.
        Class<?>[] screens = {PrivacyActivity.class, PrivacyActivity.class, FeedbackActivity.class, AboutUsActivity.class};
        for (int i = 0; i < 4; i++) {
            list.getChildAt(i).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i < 2) {
                assertEquals(i, next.getIntExtra("type", -1));
            }
            // Building each screen from its intent checks that it starts without throwing.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }
    }

    @Test
    public void privacyShowsOneTextPerType() {
        Set<String> texts = new HashSet<>();
        // Type 2 is not reached from the mine rows but must still give its own text. A shared text
        // would shrink the set below 3.
        for (int type = 0; type < 3; type++) {
            Intent intent = new Intent().putExtra("type", type);
            PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
            texts.add(((TextView) activity.findViewById(R.id.tv_content)).getText().toString());
        }
        assertEquals(3, texts.size());
    }

    @Test
    public void feedbackNeedsTextThenReachesTheServiceAndCloses() throws Exception {
        AccountServiceStandIn server = TestSupport.server();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting empty text only shows a toast; the screen stays open.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.et_feedback)).setText("好用");
        activity.findViewById(R.id.btn_submit).performClick();
        // The request completes off the main thread, so the test polls the looper until the
        // activity finishes.
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        // The last entry the server recorded must carry the typed text as content.
        assertEquals("好用", server.feedback().get(server.feedback().size() - 1).get("content"));
    }

    @Test
    public void feedbackStaysWithTipWhenServiceIsDown() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // RxHttp.init applies to the whole process, so this client, whose interceptor throws
        // before any network access, serves the submit below.
        RxHttp.init(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("down");
        }).build());
        ((EditText) activity.findViewById(R.id.et_feedback)).setText("打不开");
        activity.findViewById(R.id.btn_submit).performClick();
        // A failed request is reported in a dialog, not a toast.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.feedback_failed)));
        assertFalse(activity.isFinishing());
        // The typed text stays in the field after the failure.
        assertEquals("打不开", ((EditText) activity.findViewById(R.id.et_feedback)).getText().toString());
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Compares the whole label, prefix included, so changing either the format or the version
        // breaks this check.
        assertEquals("版本 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
    }
}
