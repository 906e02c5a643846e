/*
 * Tests VIP purchase against the account service from TestSupport.server. It covers prices loaded
 * into VipActivity, the WeChat pay request the app builds, and what each WeChat answer does to the
 * current user held by UserManager. pay clicks the open button, checks the outgoing PayReq's
 * prepay id and MD5 signature, then delivers a PayResp through WXPayEntryActivity with
 * WeChatLoginTest.weChatAnswers. Registering, opening and submitting come from AccountsTest.
 * tearDown resets the server's updateVip switch and logs out, so no user or outage carries over to
 * the next test.
 */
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.ui.UserActivity;
import com.melvozo.editor.totd.loginAndVip.ui.VipActivity;
import com.melvozo.editor.totd.standin.AccountServiceStandIn;
import com.melvozo.editor.totd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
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
    /**
     * TestSupport.server starts the service once, so every test gets the same instance and the
     * data it holds.
     */
    private AccountServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        // Also reinstalls RxHttp's client with the WeChat redirect. This undoes any client that an
        // earlier test replaced, such as the counting one below.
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

    /** A device with WeChat: its package, signed with the certificate the SDK checks, naming its pay screen. */
    static void installWeChat() throws Exception {
        // Reads the SDK's private static WX_APP_SIGNATURE by reflection. setAccessible is needed
        // because the field is not public, and its value becomes the installed package's
        // signature.
        Field certificate = WXAPIFactory.class.getClassLoader().loadClass("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** Opens VIP, checks the request WeChat receives and plays WeChat's answer to it. */
    private void pay(VipActivity a, int errCode) throws Exception {
        a.findViewById(R.id.openVip).performClick();
        // The order comes from the server before WeChat is started, so the test polls. peek leaves
        // the intent in place for getNextStartedActivity.
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        PayReq req = new PayReq();
        req.fromBundle(toWeChat.getExtras());
        // The request must carry the prepay id the server handed out last.
        assertEquals(server.lastPrepayId(), req.prepayId);
        // Rebuilds the signed text from the request fields in alphabetical key order, joined as
        // key=value with "&", then the key. Its uppercase hex MD5 must equal req.sign.
        String signed = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue + "&partnerid="
                + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp + "&key=YOUR_WECHAT_API_KEY";
        assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))), req.sign);
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // The answer carries the same prepayId as the request it replies to.
        resp.prepayId = req.prepayId;
        WeChatLoginTest.weChatAnswers(resp, WXPayEntryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VipActivity openVip() throws Exception {
        VipActivity a = open(VipActivity.class);
        // price3 showing a "¥" text marks that the prices have been loaded from the server.
        TestSupport.waitUntil(() -> text(a, R.id.price3).startsWith("¥"));
        return a;
    }

    @Test
    public void showsThreePricesAndWithoutWeChatTheUserStaysNonVip() throws Exception {
        register("vip_user1", "abcdef");
        VipActivity a = openVip();
        // The first plan is preselected, so the button shows ¥98 until layout 3 is chosen and it
        // switches to ¥18.
        assertEquals(List.of("¥98", "¥58", "¥18"), List.of(text(a, R.id.price1), text(a, R.id.price2), text(a, R.id.price3)));
        assertEquals("¥98  开通VIP", text(a, R.id.openVip));
        a.findViewById(R.id.vipLayout3).performClick();
        assertTrue(a.findViewById(R.id.vipLayout3).isSelected());
        assertEquals("¥18  开通VIP", text(a, R.id.openVip));
        // Without WeChat installed, paying only shows this tip, and the user stays at isVip 0.
        assertEquals("请先安装微信后再支付", submit(a, R.id.openVip));
        assertEquals(0, UserManager.getInstance().getCurUser().getIsVip());
    }

    @Test
    public void cancelledPaymentKeepsTheUserNonVip() throws Exception {
        installWeChat();
        register("vip_cancel", "abcdef");
        VipActivity a = openVip();
        // ERR_USER_CANCEL shows the cancel tip, keeps the screen open and leaves the user non-VIP.
        pay(a, BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("支付已取消", AccountsTest.tip());
        assertFalse(a.isFinishing());
        assertEquals(0, UserManager.getInstance().getCurUser().getIsVip());
    }

    @Test
    public void paidOrderMakesTheUserVip() throws Exception {
        installWeChat();
        register("vip_user2", "abcdef");
        // Reaches VIP from UserActivity's continue button, so the VIP result can be delivered back
        // to it below.
        UserActivity u = open(UserActivity.class);
        u.findViewById(R.id.continueVip).performClick();
        Intent intent = shadowOf(u).getNextStartedActivityForResult().intent;
        VipActivity a = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> text(a, R.id.price3).startsWith("¥"));
        // The second plan is the one later reported with 365 available days.
        a.findViewById(R.id.vipLayout2).performClick();
        pay(a, BaseResp.ErrCode.ERR_OK);
        TestSupport.waitUntil(a::isFinishing);
        assertEquals("会员开通成功", ShadowToast.getTextOfLatestToast());
        User user = UserManager.getInstance().getCurUser();
        assertEquals(1, user.getIsVip());
        assertFalse(user.isOpenVipFaild());
        // Feeding VipActivity's result code back makes UserActivity show the new state, type and
        // days.
        shadowOf(u).receiveResult(intent, shadowOf(a).getResultCode(), null);
        assertEquals(List.of("已开通会员", "年度会员", "365"), List.of(text(u, R.id.vipState), text(u, R.id.vipType), text(u, R.id.vipAvailableDays)));
        // A second purchase attempt is refused with a tip once the user is VIP.
        assertEquals("您已经是会员了", submit(openVip(), R.id.openVip));
        UserManager.getInstance().logout();
        // Logging in again after logout must still give isVip 1, so the VIP state was stored by
        // the service, not only in the local user object.
        assertNull(AccountsTest.login("vip_user2", "abcdef"));
        assertEquals(1, UserManager.getInstance().getCurUser().getIsVip());
    }

    @Test
    public void failingUpdateVipRetriesThreeTimesThenOpensLocally() throws Exception {
        // Counts updateVip requests. This interceptor comes before the redirect, so it sees every
        // attempt, including those that then fail.
        AtomicInteger updates = new AtomicInteger();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.account_service)).getPort();
        RxHttp.init(new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("api/updateVip")) updates.incrementAndGet();
            return chain.proceed(chain.request());
        }).addInterceptor(AccountServiceStandIn.redirectWeChat(port)).build());
        installWeChat();
        // The same flow runs twice: once with the service not answering, and once with it refusing
        // the request.
        for (boolean down : new boolean[]{true, false}) {
            register("vip_fail_" + down, "abcdef");
            // down: the service does not answer; otherwise it refuses (code 0) the stored password
            server.setUpdateVipDown(down);
            // In the refused round, the stored password is replaced so updateVip is rejected; in
            // the down round it is kept.
            UserManager.getInstance().getCurUser().setPassword(down ? UserManager.getInstance().getCurUser().getPassword() : "wrong");
            // Reset after register, so only the updateVip calls made for this payment are counted.
            updates.set(0);
            VipActivity a = openVip();
            pay(a, BaseResp.ErrCode.ERR_OK);
            // Up to 100 steps of 250 ms looper time (25 s in all), with short real sleeps. Delayed
            // retries come due and replies from background threads have time to arrive.
            for (int i = 0; i < 100 && !a.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(20);
            }
            // 4 is the first call plus three retries. After them the user is marked VIP locally
            // with vipType "0" and the failure flag set.
            assertEquals(4, updates.get());
            User user = UserManager.getInstance().getCurUser();
            assertEquals(1, user.getIsVip());
            assertEquals("0", user.getVipType());
            assertTrue(user.isOpenVipFaild());
        }
    }
}
