/*
 * Drives the register, login, user and change-password screens under Robolectric, with
 * TestSupport.server() run before each test and a logout after it. The submit helper types into
 * fields by id, clicks, and waits until the screen finishes or a new dialog appears whose last
 * text does not end in "...", so checks read the final tip rather than a waiting one. Each form's
 * checks are walked in order, one more field per submit, followed by the success path and what it
 * stores.
 */
package com.melvozo.editor.totd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvozo.editor.totd.common.Md5Util;
import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.ui.ChangePasswordActivity;
import com.melvozo.editor.totd.loginAndVip.ui.LoginActivity;
import com.melvozo.editor.totd.loginAndVip.ui.RegisterActivity;
import com.melvozo.editor.totd.loginAndVip.ui.UserActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() {
        // Registering or logging in sets UserManager's current user; clearing it keeps one test's
        // user out of the next test's null checks.
        UserManager.getInstance().logout();
    }

    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static String tip() {
        // Requires that a dialog has been shown, and takes its message to be the last text in its
        // view tree.
        List<String> texts = TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return texts.get(texts.size() - 1);
    }

    /** Fills the fields (id, text, ...), clicks the button and returns the tip shown, or null once the screen closes. */
    static String submit(Activity a, int button, Object... fields) throws Exception {
        // Fields come as id, text pairs, e.g. (R.id.et_account, "abc"). Fields not named keep what
        // was typed before, which lets the tests add one field per call.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        // Remembered so the wait below can tell a newly shown dialog from one already on screen.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(button).performClick();
        // && binds tighter than ||: the wait ends when the screen is finishing, or when a new
        // dialog shows whose last text does not end in "...".
        TestSupport.waitUntil(() -> a.isFinishing() || ShadowDialog.getLatestDialog() != before && !tip().endsWith("..."));
        // null means the screen closed, which the tests treat as success.
        return a.isFinishing() ? null : tip();
    }

    static void register(String account, String password) throws Exception {
        RegisterActivity a = open(RegisterActivity.class);
        // Ticks the agreement first; without it registration stops at the agreement tip, as the
        // first test shows.
        a.findViewById(R.id.error_tip).performClick();
        assertNull(submit(a, R.id.login_en, R.id.et_account, account, R.id.et_password, password, R.id.et_password1, password));
    }

    static String login(String account, String password) throws Exception {
        LoginActivity a = open(LoginActivity.class);
        a.findViewById(R.id.agreeLayout).performClick();
        return submit(a, R.id.login, R.id.et_account, account, R.id.et_password, password);
    }

    static View find(View view, String text) {
        // Depth-first search in child order for a TextView whose text equals the given text
        // exactly; the first match wins, and null comes back when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void registerChecksEachFieldThenRefusesAnExistingAccount() throws Exception {
        RegisterActivity a = open(RegisterActivity.class);
        int ok = R.id.login_en;
        // Each submit adds one field, so each tip is the first failing check: no account, a
        // 3-character account (under 6), no password, a 5-character password, unequal passwords,
        // then the unticked agreement.
        assertEquals("请输入账号", submit(a, ok));
        assertEquals("账号的长度不能少于6个字符", submit(a, ok, R.id.et_account, "abc"));
        assertEquals("请输入密码", submit(a, ok, R.id.et_account, "reg_user1"));
        assertEquals("密码的长度不能少于6个字符", submit(a, ok, R.id.et_password, "12345"));
        assertEquals("密码不一致", submit(a, ok, R.id.et_password, "123456", R.id.et_password1, "123465"));
        assertEquals("请阅读并勾选用户协议", submit(a, ok, R.id.et_password1, "123456"));
        a.findViewById(R.id.error_tip).performClick();
        assertNull(submit(a, ok));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        User user = UserManager.getInstance().getCurUser();
        assertEquals("reg_user1", user.getUsername());
        // The stored password is the MD5 of what was typed, and the new user's isVip is 0.
        assertEquals(Md5Util.md5("123456"), user.getPassword());
        assertEquals(0, user.getIsVip());

        a = open(RegisterActivity.class);
        // A fresh screen starts with the agreement unticked, so it is ticked again; the account
        // name is already taken by the first registration.
        a.findViewById(R.id.error_tip).performClick();
        assertEquals("账号已存在", submit(a, ok, R.id.et_account, "reg_user1", R.id.et_password, "654321", R.id.et_password1, "654321"));
    }

    @Test
    public void loginChecksInputAndPassword() throws Exception {
        register("login_user1", "abcdef");
        // Registration leaves the new user logged in, so log out before testing login.
        UserManager.getInstance().logout();
        RegisterActivity r = open(RegisterActivity.class);
        r.findViewById(R.id.top_bar_right_text).performClick();
        // The login screen is built from the intent the register screen started for a result, so
        // that result can be delivered back at the end.
        Intent intent = shadowOf(r).getNextStartedActivityForResult().intent;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        int ok = R.id.login;
        assertEquals("请输入账号", submit(a, ok));
        assertEquals("请输入密码", submit(a, ok, R.id.et_account, "login_user1"));
        // The wrong password "abcdeg" is typed before the agreement is ticked, so the agreement
        // tip comes first; once it is ticked the same input reaches the password check.
        assertEquals("请阅读并勾选用户协议", submit(a, ok, R.id.et_password, "abcdeg"));
        a.findViewById(R.id.agreeLayout).performClick();
        assertEquals("密码错误", submit(a, ok));
        assertNull(UserManager.getInstance().getCurUser());
        assertNull(submit(a, ok, R.id.et_password, "abcdef"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("login_user1", UserManager.getInstance().getCurUser().getUsername());
        // Receiving RESULT_OK from login makes the register screen finish too.
        shadowOf(r).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(r.isFinishing());
    }

    @Test
    public void userScreenShowsTheUserAndLogsOut() throws Exception {
        register("user_show1", "abcdef");
        UserActivity a = open(UserActivity.class);
        assertEquals("user_show1", text(a, R.id.username));
        assertEquals("user_show1", text(a, R.id.nick));
        assertEquals("未开通会员", text(a, R.id.vipState));
        assertEquals("普通用户", text(a, R.id.vipType));
        assertEquals(View.VISIBLE, a.findViewById(R.id.changePassword).getVisibility());
        a.findViewById(R.id.logout).performClick();
        assertNull(UserManager.getInstance().getCurUser());
        assertTrue(a.isFinishing());

        User weChat = new User();
        weChat.setUsername("openid_x");
        weChat.setNickName("微信用户");
        // A user with login type "2" and no password shows its nickname as the username and hides
        // the change-password entry.
        weChat.setLoginType("2");
        UserManager.getInstance().saveUser(weChat);
        a = open(UserActivity.class);
        assertEquals("微信用户", text(a, R.id.username));
        assertEquals(View.GONE, a.findViewById(R.id.changePassword).getVisibility());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAccount() throws Exception {
        register("user_del1", "abcdef");
        UserActivity a = open(UserActivity.class);
        a.findViewById(R.id.deleteAccount).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling closes the confirmation and leaves the user logged in.
        find(dialog.getWindow().getDecorView(), "取消").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("user_del1", UserManager.getInstance().getCurUser().getUsername());

        a.findViewById(R.id.deleteAccount).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "注销").performClick();
        TestSupport.waitUntil(a::isFinishing);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.getInstance().getCurUser());
        // Logging in again reports the account missing, so the removal reached the server and not
        // just the local user.
        assertEquals("账号不存在", login("user_del1", "abcdef"));
    }

    @Test
    public void changePasswordChecksThenOnlyTheNewOneLogsIn() throws Exception {
        register("user_psw1", "abcdef");
        UserActivity u = open(UserActivity.class);
        u.findViewById(R.id.changePassword).performClick();
        // Built from the intent the user screen started, as a real launch would be.
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(u).getNextStartedActivity()).setup().get();
        int ok = R.id.submit;
        // Checks in order: no old password, no new password, a 5-character new password, unequal
        // new passwords, then the old password "abcdeX" not matching "abcdef"; correcting the old
        // one succeeds.
        assertEquals("请输入旧密码", submit(a, ok));
        assertEquals("请输入新密码", submit(a, ok, R.id.et_password, "abcdeX"));
        assertEquals("新密码的长度不能少于6个字符", submit(a, ok, R.id.et_password1, "12345"));
        assertEquals("密码不一致", submit(a, ok, R.id.et_password1, "123456", R.id.et_password2, "123465"));
        assertEquals("旧密码错误", submit(a, ok, R.id.et_password2, "123456"));
        assertNull(submit(a, ok, R.id.et_password, "abcdef"));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Md5Util.md5("123456"), UserManager.getInstance().getCurUser().getPassword());

        UserManager.getInstance().logout();
        // After logout only the new password logs in; the old one fails.
        assertEquals("密码错误", login("user_psw1", "abcdef"));
        assertNull(login("user_psw1", "123456"));
    }
}
