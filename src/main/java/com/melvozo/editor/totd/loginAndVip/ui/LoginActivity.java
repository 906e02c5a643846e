/*
 * Login screen where the user enters an account and password, may toggle the password's
 * visibility, and must tick the agreement box before checkInput lets requestLogin run. A
 * successful login posts the hashed password with the account, saves the returned user with that
 * hash, and broadcasts a UserEvent on EventBus. It then opens VipActivity when the isBuy flag read
 * in initData asks for it, and finishes with RESULT_OK. Launcher starts this screen for a result
 * and, through ResultFinisher, closes the caller when that result is RESULT_OK.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.activity.PrivacyActivity;
import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.loginAndVip.model.ApiModel;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.model.UserEvent;
import com.melvozo.editor.totd.common.Md5Util;
import com.melvozo.editor.totd.common.UserManager;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.UUID;

import kotlin.Pair;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * 登录Activity
 */
public final class LoginActivity extends BaseActivity {

    /**
     * The single shared Launcher; its constructor is private, so no other instance can be made.
     */
    public static final Launcher companion = new Launcher();
    /**
     * Set in initData from the "isBuy" extra and read after a successful login to decide whether
     * to open VipActivity.
     */
    private boolean isBuy;
    /**
     * Id-to-view cache filled by findViewCached and created on the first lookup.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_login;
    }

    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected void initData() {
        QMUITopBarLayout topbar = (QMUITopBarLayout) findViewCached(ViewIds.topbar);
        topbar.addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                finish();
            }
        });
        topbar.setBackgroundAlpha(0);

        // Defaults to false when the intent carries no "isBuy" extra; Launcher.launch always sets
        // it.
        isBuy = getIntent().getBooleanExtra("isBuy", false);
    }

    // 缓存 findViewById 的结果
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null lookup is stored but not reused, because get returns null and triggers a fresh
        // findViewById next time.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Dispatches by comparing the clicked view with each cached view in turn; a view that matches
     * none of them does nothing.
     */
    public final void onItemBtnClick(View v) {
        QMUIAlphaImageButton passwordOp = (QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp);
        
        if (v.equals((QMUIAlphaImageButton) findViewCached(ViewIds.passwordOp))) {
            // The button's selected state is the visibility flag: selected shows the password as
            // plain text, unselected masks it.
            passwordOp.setSelected(!passwordOp.isSelected());
            if (passwordOp.isSelected()) {
                passwordOp.setImageResource(R.mipmap.login_password_show);
                EditText password = (EditText) findViewCached(ViewIds.et_password);
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordOp.setImageResource(R.mipmap.login_password_hide);
                EditText password2 = (EditText) findViewCached(ViewIds.et_password);
                password2.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            EditText password3 = (EditText) findViewCached(ViewIds.et_password);
            // Puts the cursor after the last character, so typing continues at the end whichever
            // mode is active.
            password3.setSelection(password3.length());
        } else if (v.equals((QMUIAlphaImageButton) findViewCached(ViewIds.login))) {
            checkInput();
        } else if (v.equals((LinearLayout) findViewCached(ViewIds.agreeLayout))) {
            ImageView agree = (ImageView) findViewCached(ViewIds.agree);
            // The check box's selected state is the agreement flag that checkInput reads before
            // allowing a login.
            agree.setSelected(!agree.isSelected());
            boolean isAgree = agree.isSelected();
            agree.setImageResource(isAgree ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
        } else if (v.equals((TextView) findViewCached(ViewIds.privacy))) {
            // The privacy link passes 0 and the user agreement link passes 1 to the same
            // PrivacyActivity start call.
            PrivacyActivity.Companion.start(this, 0);
        } else if (v.equals((TextView) findViewCached(ViewIds.userAgreement))) {
            PrivacyActivity.Companion.start(this, 1);
        }
        
    }

    private final void checkInput() {
        String tip;
        EditText account = (EditText) findViewCached(ViewIds.et_account);
        String accountStr = account.getText().toString();
        // Checks stop at the first failure, in this order: empty account, empty password,
        // agreement unticked. For example, a filled account and password with the box unticked
        // shows the agreement tip. There is no length rule here.
        if (accountStr.length() == 0) {
            tip = "请输入账号";
        } else {
            EditText et_password = (EditText) findViewCached(ViewIds.et_password);
            String passwordStr = et_password.getText().toString();
            if (passwordStr.length() == 0) {
                tip = "请输入密码";
            } else {
                ImageView agree = (ImageView) findViewCached(ViewIds.agree);
                if (agree.isSelected()) {
                    requestLogin(accountStr, passwordStr);
                    return;
                } else {
                    tip = "请阅读并勾选用户协议";
                }
            }
        }
        // Every tip on this screen is anchored to the agreement row.
        showTimedErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), tip);
    }
    
    private final void requestLogin(String account, final String password) {
        showLoadingDialog("正在登录...");
        // Hashed once and captured, so the value sent as "pwd" is also the one stored in the saved
        // user.
        final String md5Password = Md5Util.md5(password);
        RxHttpFormParam api = RxHttp.postForm("api/dologin");
        api.add("appid", "YOUR_APP_ID");
        
        api.add("username", account);
        api.add("pwd", md5Password);
        
        // RxLife.toMain runs the callbacks on the main thread and binds the request to this
        // activity's lifecycle.
        api.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            //上面这个方法括号中是网络请求成功后回调函数，下面是括号是网络请求失败时的结果回调函数。
            @Override
            public final void accept(ApiModel it) {
                dismissLoadingDialog();
                ApiModel apiModel = it;
                // Only code 200 counts as success. Other codes show the server message, or a
                // generic network tip when it is null or empty.
                if (apiModel.getCode() == 200) {
                    Toast.makeText(LoginActivity.this, "登录成功", 1).show();
                    
                    User user = apiModel.getObj();
                    // The stored user keeps the password hash, not the typed text.
                    user.setPassword(md5Password);
                    UserManager.getInstance().saveUser(user);
                    UserEvent userEvent = new UserEvent();
                    // Posted on the default EventBus only after saving, so subscribers that react
                    // to it can read the saved user.
                    EventBus.getDefault().post(userEvent);
                    
                    // Only a purchase-driven login by a user whose isVip is 0 goes on to
                    // VipActivity, which is started before this screen finishes.
                    if (isBuy && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(LoginActivity.this, VipActivity.class, new Pair[0]);
                    }
                    // RESULT_OK is what lets the ResultFinisher registered by Launcher close the
                    // calling activity.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    LoginActivity.this.showTimedErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "网络异常，请重试！");
                } else {
                    LoginActivity.this.showTimedErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                dismissLoadingDialog();
                // Network or parsing failures show a fixed failure tip and leave the screen open
                // for another try.
                showTimedErrorTip((LinearLayout) findViewCached(ViewIds.agreeLayout), "登录失败");
            }
        });
    }

    public static final class Launcher {
        
        /**
         * Starts this screen for a result from the given activity, passing isBuy as an extra.
         */
        public final void launch(ComponentActivity context, boolean isBuy) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("isBuy", isBuy);
            // Each call registers a new callback under a fresh random UUID key in the caller's
            // result registry, so repeated launches never clash on a key. The intent launched is a
            // copy of the one built above.
            context.getActivityResultRegistry().register(UUID.randomUUID().toString(), new ActivityResultContracts.StartActivityForResult(), new ResultFinisher(context)).launch(new Intent(intent));
        }
        
        private Launcher() {
        }
        
    }
    
}
