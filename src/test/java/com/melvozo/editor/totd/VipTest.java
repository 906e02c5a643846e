package com.melvozo.editor.totd;

import static com.melvozo.editor.totd.AccountsTest.open;
import static com.melvozo.editor.totd.AccountsTest.register;
import static com.melvozo.editor.totd.AccountsTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.ui.UserActivity;
import com.melvozo.editor.totd.loginAndVip.ui.VipActivity;
import com.melvozo.editor.totd.standin.AccountServiceStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import rxhttp.wrapper.param.RxHttp;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private AccountServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.setUpdateVipDown(false);
        UserManager.getInstance().logout();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static VipActivity openVip() throws Exception {
        VipActivity a = open(VipActivity.class);
        TestSupport.waitUntil(() -> text(a, R.id.price3).startsWith("¥"));
        return a;
    }

    @Test
    public void showsThreePricesAndAnUnpaidOrderKeepsTheUserNonVip() throws Exception {
        register("vip_user1", "abcdef");
        VipActivity a = openVip();
        assertEquals(List.of("¥98", "¥58", "¥18"), List.of(text(a, R.id.price1), text(a, R.id.price2), text(a, R.id.price3)));
        assertEquals("¥98  开通VIP", text(a, R.id.openVip));
        a.findViewById(R.id.vipLayout3).performClick();
        assertTrue(a.findViewById(R.id.vipLayout3).isSelected());
        assertEquals("¥18  开通VIP", text(a, R.id.openVip));
        assertEquals("订单未支付", submit(a, R.id.openVip));
        assertEquals(0, UserManager.getInstance().getCurUser().getIsVip());
    }

    @Test
    public void paidOrderMakesTheUserVip() throws Exception {
        register("vip_user2", "abcdef");
        server.setPaid(true);
        UserActivity u = open(UserActivity.class);
        u.findViewById(R.id.continueVip).performClick();
        Intent intent = shadowOf(u).getNextStartedActivityForResult().intent;
        VipActivity a = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> text(a, R.id.price3).startsWith("¥"));
        a.findViewById(R.id.vipLayout2).performClick();
        assertNull(submit(a, R.id.openVip));
        assertEquals("会员开通成功", ShadowToast.getTextOfLatestToast());
        User user = UserManager.getInstance().getCurUser();
        assertEquals(1, user.getIsVip());
        assertFalse(user.isOpenVipFaild());
        shadowOf(u).receiveResult(intent, shadowOf(a).getResultCode(), null);
        assertEquals(List.of("已开通会员", "年度会员", "365"), List.of(text(u, R.id.vipState), text(u, R.id.vipType), text(u, R.id.vipAvailableDays)));
        assertEquals("您已经是会员了", submit(openVip(), R.id.openVip));
        UserManager.getInstance().logout();
        assertNull(AccountsTest.login("vip_user2", "abcdef"));
        assertEquals(1, UserManager.getInstance().getCurUser().getIsVip());
    }

    @Test
    public void failingUpdateVipRetriesThreeTimesThenOpensLocally() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.account_service)).getPort();
        RxHttp.init(new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("api/updateVip")) updates.incrementAndGet();
            return chain.proceed(chain.request());
        }).addInterceptor(AccountServiceStandIn.redirectWeChat(port)).build());
        server.setPaid(true);
        for (boolean down : new boolean[]{true, false}) {
            register("vip_fail_" + down, "abcdef");
            // down: the service does not answer; otherwise it refuses (code 0) the stored password
            server.setUpdateVipDown(down);
            UserManager.getInstance().getCurUser().setPassword(down ? UserManager.getInstance().getCurUser().getPassword() : "wrong");
            updates.set(0);
            VipActivity a = openVip();
            a.findViewById(R.id.openVip).performClick();
            for (int i = 0; i < 100 && !a.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(20);
            }
            assertEquals(4, updates.get());
            User user = UserManager.getInstance().getCurUser();
            assertEquals(1, user.getIsVip());
            assertEquals("0", user.getVipType());
            assertTrue(user.isOpenVipFaild());
        }
    }
}
