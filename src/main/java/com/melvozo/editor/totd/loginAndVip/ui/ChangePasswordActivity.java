/*
 * Screen where a signed-in user changes their password. The top bar gets a back button that
 * finishes the screen. The submit button runs checkInput, which validates the three fields in
 * order and shows the first problem as a timed tip. Only fully valid input reaches requestChange,
 * which posts MD5 hashes of both passwords with the current username. On success it stores the
 * returned user with the new hash and closes the screen, and every step looks up its views through
 * findViewCached.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.loginAndVip.model.ApiModel;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.common.Md5Util;
import com.melvozo.editor.totd.common.UserManager;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * 修改密码Activity
 */
public final class ChangePasswordActivity extends BaseActivity {
    /**
     * Map from view id to looked-up view, shared by every step of the screen; it stays null until
     * findViewCached creates it on first use.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_change_password;
    }

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }

    @Override
    protected void initData() {
        QMUITopBarLayout topbar = (QMUITopBarLayout) findViewCached(ViewIds.topbar);
        
        topbar.setTitle("修改密码");
        topbar.addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                finish();
            }
        });
        topbar.setBackgroundAlpha(0);
    }

    // 缓存 findViewById 的结果
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A missing view is stored as null, but get then returns null again, so the lookup is
        // repeated on every later call rather than served from the map.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Only the submit button reacts, matched against the clicked view by equals; any other view
     * passed in is ignored.
     */
    public final void onItemBtnClick(View v) {
        if (v.equals((QMUIAlphaImageButton) findViewCached(ViewIds.submit))) {
            checkInput();
        }
    }
    
    private final void checkInput() {
        EditText et_pwd = (EditText) findViewCached(ViewIds.et_password);
        String oldPwd = et_pwd.getText().toString();
        
        String tip;
        
        // Checks run in a fixed order and stop at the first failure: empty old password, empty new
        // password, new password under 6 characters, confirmation mismatch. For example, old "a"
        // with new "abc12" stops at the length rule since 5 < 6; the old password has no length
        // rule.
        if (oldPwd.length() == 0) {
            tip = "请输入旧密码";
        } else {
            EditText et_pwd1 = (EditText) findViewCached(ViewIds.et_password1);
            String pwd1 = et_pwd1.getText().toString();
            if (pwd1.length() == 0) {
                tip = "请输入新密码";
            } else if (pwd1.length() < 6) {
                tip = "新密码的长度不能少于6个字符";
            } else {
                EditText et_pwd2 = (EditText) findViewCached(ViewIds.et_password2);
                String pwd2 = et_pwd2.getText().toString();
                // The confirmation must match exactly, so a trailing space in either field counts
                // as a mismatch.
                if (!pwd2.equals(pwd1)) {
                    tip = "密码不一致";
                } else {
                    // Returning here skips the tip below; every other path assigns tip, so it is
                    // always set when shown.
                    requestChange(oldPwd, pwd1);
                    return;
                }
            }
        }
        showTimedErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topbar), tip);
    }

    private final void requestChange(String oldPwd,final String newPwd) {
        // This dialog is dismissed at the start of both the success and the error callback.
        showLoadingDialog("请稍后...");
        // Hashed once and captured by the callback, so the hash that is sent is the same one later
        // stored in the saved user.
        final String md5NewPwd = Md5Util.md5(newPwd);
        
        RxHttpFormParam api = RxHttp.postForm("api/updatePsw");
        api.add("appid", "YOUR_APP_ID");
        // The username is read from the stored current user, so one must be present when this
        // runs.
        User user = UserManager.getInstance().getCurUser();
        api.add("username", user.getUsername());
        api.add("oldPsw", Md5Util.md5(oldPwd));
        api.add("newPsw", md5NewPwd);
        
        // RxLife.toMain delivers the callbacks on the main thread and ties the request to this
        // activity's lifecycle, which is why the callbacks can touch views directly.
        api.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            //上面这个方法括号中是网络请求成功后回调函数，下面是括号是网络请求失败时的结果回调函数。
            @Override
            public final void accept(ApiModel it) {
                dismissLoadingDialog();
                ApiModel apiModel = it;
                // Code 200 is the only success. Any other code shows the server message, or a
                // generic network tip when that message is null or empty.
                if (apiModel.getCode() == 200) {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(ChangePasswordActivity.this, "密码修改成功", 1).show();
                    //把刚刚发请求填写的新密码保存一下
                    User user = apiModel.getObj();
                    // The server's user object gets the new password hash before saving, so
                    // UserManager holds the hash of the password just set.
                    user.setPassword(md5NewPwd);
                    UserManager.getInstance().saveUser(user);
                    //退出Activity。
                    finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    showTimedErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topbar), "网络异常，请重试！");
                } else {
                    showTimedErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topbar), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                dismissLoadingDialog();
                // Transport or parsing failures land here and show a fixed failure tip; the screen
                // stays open so the user can retry.
                showTimedErrorTip((QMUITopBarLayout) findViewCached(ViewIds.topbar), "密码修改失败");
            }
        });
    }
    
}
