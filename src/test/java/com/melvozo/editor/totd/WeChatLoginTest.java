/*
 * Drives WeChat login through the register screen under Robolectric: the WeChat button's started
 * intent yields the SDK request and its state, and weChatAnswers delivers a SendAuth response to
 * WXEntryActivity the way WeChat would. An answer with a wrong state must raise no dialog, and one
 * with the request's state must end in a finished screen or a toast. Logging out after each test
 * keeps the shared UserManager user from carrying over into the next test.
 */
package com.melvozo.editor.totd;

import static com.melvozo.editor.totd.AccountsTest.open;
import static com.melvozo.editor.totd.AccountsTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.ui.RegisterActivity;
import com.melvozo.editor.totd.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    @After
    public void tearDown() {
        UserManager.getInstance().logout();
    }

    /** Plays WeChat: its answer, sent to the app's entry activity the way WeChat sends it. */
    static void weChatAnswers(BaseResp resp, Class<? extends Activity> entry) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // The sending context reports WeChat's package name instead of the app's, so the message
        // goes out as if WeChat had sent it.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // Under Robolectric, send only records the started intent. That intent is taken back here
        // and used to create and resume the entry activity, which then handles the answer.
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static RegisterActivity weChatLogin(int errCode, String code) throws Exception {
        RegisterActivity a = open(RegisterActivity.class);
        // Clicked before the WeChat button: the test below shows that without this click, the
        // button only brings up the user-agreement tip.
        a.findViewById(R.id.error_tip).performClick();
        a.findViewById(R.id.wechatLogin).performClick();
        SendAuth.Req req = new SendAuth.Req();
        // Reads back the request the WeChat button sent, to learn the state the app expects in the
        // answer.
        req.fromBundle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "forged";
        // Clears earlier dialogs so that the assertNull below sees only what the forged-state
        // answer caused.
        ShadowDialog.reset();
        weChatAnswers(resp, WXEntryActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        resp.state = req.state;
        weChatAnswers(resp, WXEntryActivity.class);
        TestSupport.waitUntil(() -> a.isFinishing() || ShadowToast.getLatestToast() != null);
        return a;
    }

    @Test
    public void weChatLoginEndsLoggedIn() throws Exception {
        TestSupport.server();
        VipTest.installWeChat();
        RegisterActivity a = open(RegisterActivity.class);
        a.findViewById(R.id.wechatLogin).performClick();
        assertEquals("请阅读并勾选用户协议", tip());

        weChatLogin(BaseResp.ErrCode.ERR_OK, "wx_code1");
        User user = UserManager.getInstance().getCurUser();
        // The access_token handler in AccountServiceStandIn builds openid_wx_code1 from the code
        // wx_code1, and the app uses it as the username.
        assertEquals("openid_wx_code1", user.getUsername());
        assertEquals("2", user.getLoginType());
        assertEquals("微信用户", user.getNickName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        // the account exists now: the second WeChat login logs in with it
        UserManager.getInstance().logout();
        ShadowToast.reset();
        weChatLogin(BaseResp.ErrCode.ERR_OK, "wx_code1");
        assertEquals("openid_wx_code1", UserManager.getInstance().getCurUser().getUsername());

        UserManager.getInstance().logout();
        ShadowToast.reset();
        weChatLogin(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
    }
}
