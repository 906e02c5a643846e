/*
 * Drives a sign-up screen with two routes. The form route checks an account field, two password
 * fields and an agreement checkbox, then posts a registration. The WeChat route runs
 * requestWechatAccessToken, then requestWechatUserInfo, then registerWechatAccount, and falls back
 * to loginWithPassword when the server reports the account exists. Every successful route saves
 * the returned user with the MD5 password, posts a UserEvent, opens VipActivity when isBuy is set
 * and the user is not a VIP, then closes the screen. Views come from findViewCached, and
 * onItemBtnClick routes taps by comparing the clicked view against cached views.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.activity.PrivacyActivity;
import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.common.Md5Util;
import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.common.WeChatAuth;
import com.melvozo.editor.totd.loginAndVip.model.ApiModel;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.model.UserEvent;
import com.melvozo.editor.totd.loginAndVip.wechatpay.WechatLoginModel;
import com.melvozo.editor.totd.loginAndVip.wechatpay.WechatUserInfo;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttpFormParam;
import kotlin.Pair;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;
import rxhttp.wrapper.param.RxHttp;

public final class RegisterActivity extends BaseActivity {
  /**
   * Maps boxed view ids to the views found for them; it is created lazily on the first
   * findViewCached call.
   */
  private HashMap viewCache;

  // 来自 Intent 的 isBuy 标记：登录成功且非会员时打开 VipActivity
  private boolean isBuy;

  /**
   * Does nothing but show a tip unless the agree checkbox is selected. Otherwise it initializes
   * WeChatAuth and starts a login. Only onSuccess continues the chain, handing the authorization
   * code to requestWechatAccessToken; cancel and error just show a long toast.
   */
  private final void startWechatLogin() {
    ImageView agree = (ImageView) findViewCached(R.id.agree);
    if (!agree.isSelected()) {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "请阅读并勾选用户协议");
      return;
    }
    WeChatAuth.init(this, "YOUR_WECHAT_APP_ID");
    WeChatAuth.getInstance().login(new WeChatAuth.AuthCallback() {
      @Override // com.melvozo.editor.totd.common.WeChatAuth.AuthCallback
      public void onCancel() {
        Toast.makeText(RegisterActivity.this, "用户取消", 1).show();
      }

      @Override // com.melvozo.editor.totd.common.WeChatAuth.AuthCallback
      public void onSuccess(String code) {
        RegisterActivity.this.requestWechatAccessToken(code);
      }

      @Override // com.melvozo.editor.totd.common.WeChatAuth.AuthCallback
      public void onError() {
        Toast.makeText(RegisterActivity.this, "登录失败", 1).show();
      }
    });
  }

  /**
   * Checks run in a fixed order, and the first failure shows its tip and stops: empty account,
   * account shorter than 6, empty password, password shorter than 6, mismatched confirmation,
   * unchecked agreement. For example, "abc12" has length 5 and is rejected before the password is
   * read, while "abc123" passes. Lengths count UTF-16 chars of untrimmed text, so spaces count
   * toward the 6.
   */
  private final void validateRegisterForm() {
    EditText et_account = (EditText) findViewCached(R.id.et_account);
    final String account = et_account.getText().toString();
    if (account.length() == 0) {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "请输入账号");
      return;
    }
    if (account.length() < 6) {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "账号的长度不能少于6个字符");
      return;
    }
    EditText et_password = (EditText) findViewCached(R.id.et_password);
    final String password = et_password.getText().toString();
    if (password.length() == 0) {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "请输入密码");
      return;
    }
    if (password.length() < 6) {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "密码的长度不能少于6个字符");
      return;
    }
    EditText et_password1 = (EditText) findViewCached(R.id.et_password1);
    // The confirmation must match exactly, character for character; any difference in case or
    // spacing fails here.
    if (!password.equals(et_password1.getText().toString())) {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "密码不一致");
      return;
    }
    ImageView imageView = (ImageView) findViewCached(R.id.agree);
    if (imageView.isSelected()) {
      registerWithPassword(account, password);
    } else {
      showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "请阅读并勾选用户协议");
    }
  }

  /**
   * Shows a loading dialog, then posts the account, the MD5 of the password and loginType 1 to
   * api/doRegister. The same hash is stored on the saved User, so later readers of that user see
   * the hash rather than the typed text.
   */
  private final void registerWithPassword(String account, String password) {
    showLoadingDialog("请稍后...");
    final String md5 = Md5Util.md5(password);
    RxHttpFormParam request = RxHttp.postForm("api/doRegister");
    request.add("appid", "YOUR_APP_ID");
    request.add("username", account);
    request.add("pwd", md5);
    request.add("loginType", "1");

    // RxLife.toMain delivers the parsed ApiModel on the main thread, bound to this activity's
    // lifecycle, so the callbacks below may touch views.
    ObservableLife<ApiModel> observable = request.asClass(ApiModel.class).to(RxLife.toMain(this));
    observable.subscribe(new Consumer<ApiModel>() {
      @Override
      public final void accept(ApiModel apiModel) {
        // The dialog is dismissed before branching, so every server reply hides it.
        RegisterActivity.this.dismissLoadingDialog();
        // Code 200 is success and code 1 means the name is taken. Any other code shows the server
        // message, or the generic network tip when that message is empty.
        if (apiModel.getCode() == 200) {
          Toast.makeText(RegisterActivity.this, "注册成功", 1).show();
          User user = apiModel.getObj();
          user.setPassword(md5);
          UserManager.getInstance().saveUser(user);
          EventBus.getDefault().post(new UserEvent());
          // VipActivity opens only when the screen was launched with isBuy and the returned user
          // has isVip equal to 0; finish runs in either case.
          if (RegisterActivity.this.isBuy && user.getIsVip() == 0) {
            AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
          }
          RegisterActivity.this.finish();
        } else if (apiModel.getCode() == 1) {
          showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "账号已存在");
        } else if (TextUtils.isEmpty(apiModel.getMsg())) {
          showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "网络异常，请重试！");
        } else {
          showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), apiModel.getMsg());
        }
      }
    }, new Consumer<Throwable>() {
      @Override
      public final void accept(Throwable th) {
        RegisterActivity.this.dismissLoadingDialog();
        // A transport or parse failure gets the same generic tip as an empty server message.
        showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "网络异常，请重试！");
      }
    });
  }

  /**
   * Posts the username and the MD5 of the password to api/dologin, with no loginType. It opens no
   * loading dialog itself. Its only caller is registerWechatAccount, where the dialog from
   * requestWechatAccessToken is still showing, and each callback here dismisses it.
   */
  private final void loginWithPassword(String account, String password) {
    final String md5 = Md5Util.md5(password);
    RxHttpFormParam request = RxHttp.postForm("api/dologin");
    request.add("appid", "YOUR_APP_ID");
    request.add("username", account);
    request.add("pwd", md5);

    ObservableLife<ApiModel> observable = request.asClass(ApiModel.class).to(RxLife.toMain(this));
    observable.subscribe(new Consumer<ApiModel>() {
      @Override
      public final void accept(ApiModel apiModel) {
        RegisterActivity.this.dismissLoadingDialog();
        if (apiModel.getCode() == 200) {
          Toast.makeText(RegisterActivity.this, "登录成功", 1).show();
          User user = apiModel.getObj();
          user.setPassword(md5);
          UserManager.getInstance().saveUser(user);
          EventBus.getDefault().post(new UserEvent());
          if (RegisterActivity.this.isBuy && user.getIsVip() == 0) {
            AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
          }
          RegisterActivity.this.finish();
        } else if (TextUtils.isEmpty(apiModel.getMsg())) {
          showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "网络异常，请重试！");
        } else {
          showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), apiModel.getMsg());
        }
      }
    }, new Consumer<Throwable>() {
      @Override
      public final void accept(Throwable th) {
        RegisterActivity.this.dismissLoadingDialog();
        showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "登录失败");
      }
    });
  }

  /**
   * Step one of the WeChat chain exchanges the authorization code at the WeChat OAuth endpoint for
   * an access token and openid. The dialog opened here stays up on success because the later steps
   * dismiss it; only the error path hides it now.
   */
  private final void requestWechatAccessToken(String code) {
    showLoadingDialog("正在登录...");
    String format = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
        "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code);
    ObservableLife<WechatLoginModel> observable = RxHttp.get(format).asClass(WechatLoginModel.class).to(RxLife.toMain(this));
    observable.subscribe(new Consumer<WechatLoginModel>() {
      @Override
      public final void accept(WechatLoginModel wechatLoginModel) {
        // openid and access_token are forwarded as received to requestWechatUserInfo.
        RegisterActivity.this.requestWechatUserInfo(wechatLoginModel.openid, wechatLoginModel.access_token);
      }
    }, new Consumer<Throwable>() {
      @Override
      public final void accept(Throwable th) {
        RegisterActivity.this.dismissLoadingDialog();
        Toast.makeText(RegisterActivity.this, "登录失败，请重试", 0).show();
      }
    });
  }

  /**
   * Step two fetches the WeChat profile for this openid using the token, asking for Chinese text
   * through lang=zh_CN.
   */
  private final void requestWechatUserInfo(String openid, String accessToken) {
    String format = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN",
        accessToken, openid);
    ObservableLife<WechatUserInfo> observable = RxHttp.get(format).asClass(WechatUserInfo.class).to(RxLife.toMain(this));
    observable.subscribe(new Consumer<WechatUserInfo>() {
      @Override
      public final void accept(WechatUserInfo wechatUserInfo) {
        CharSequence charSequence = wechatUserInfo.errcode;
        // A non-null, non-empty errcode marks a failed lookup, which gets a toast and closes the
        // dialog. A null or empty errcode lets the profile go on to registerWechatAccount.
        if (!(charSequence == null || charSequence.length() == 0)) {
          Toast.makeText(RegisterActivity.this, "登录失败，请重试", 0).show();
          RegisterActivity.this.dismissLoadingDialog();
          return;
        }
        RegisterActivity.this.registerWechatAccount(wechatUserInfo);
      }
    }, new Consumer<Throwable>() {
      @Override
      public final void accept(Throwable th) {
        RegisterActivity.this.dismissLoadingDialog();
        Toast.makeText(RegisterActivity.this, "登录失败，请重试", 0).show();
      }
    });
  }

  /**
   * Step three registers with loginType 2, using the openid as username, its MD5 as pwd and the
   * WeChat nickname. The password comes from the openid alone, so the same WeChat user always
   * produces the same credentials. That is why the code 1 fallback can log in with the openid as
   * both name and password: loginWithPassword hashes it to the same value.
   */
  private final void registerWechatAccount(final WechatUserInfo wechatUserInfo) {
    final String md5 = Md5Util.md5(wechatUserInfo.openid);
    RxHttpFormParam request = RxHttp.postForm("api/doRegister");
    request.add("appid", "YOUR_APP_ID");
    request.add("username", wechatUserInfo.openid);
    request.add("pwd", md5);
    request.add("loginType", "2");
    request.add("nickName", wechatUserInfo.nickname);

    ObservableLife<ApiModel> observable = request.asClass(ApiModel.class).to(RxLife.toMain(this));
    observable.subscribe(new Consumer<ApiModel>() {
      @Override
      public final void accept(ApiModel apiModel) {
        // Here the dialog is dismissed inside the branches rather than first. The code 1 branch
        // hands off to loginWithPassword, which dismisses it once its own request finishes.
        if (apiModel.getCode() == 200) {
          RegisterActivity.this.dismissLoadingDialog();
          Toast.makeText(RegisterActivity.this, "登录成功", 1).show();
          User user = apiModel.getObj();
          user.setPassword(md5);
          UserManager.getInstance().saveUser(user);
          EventBus.getDefault().post(new UserEvent());
          if (RegisterActivity.this.isBuy && user.getIsVip() == 0) {
            AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
          }
          RegisterActivity.this.finish();
        } else if (apiModel.getCode() == 1) {
          // 账号已存在时改为用 openid 登录
          RegisterActivity.this.loginWithPassword(wechatUserInfo.openid, wechatUserInfo.openid);
        } else {
          RegisterActivity.this.dismissLoadingDialog();
          if (TextUtils.isEmpty(apiModel.getMsg())) {
            showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "网络异常，请重试！");
          } else {
            showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), apiModel.getMsg());
          }
        }
      }
    }, new Consumer<Throwable>() {
      @Override
      public final void accept(Throwable th) {
        RegisterActivity.this.dismissLoadingDialog();
        showTimedErrorTip((LinearLayout) findViewCached(R.id.error_tip), "网络异常，请重试！");
      }
    });
  }

  @Override // com.melvozo.editor.totd.base.BaseActivity
  protected int getLayoutId() {
    return R.layout.login_activity_register;
  }

  /**
   * Adds a back button that finishes the screen and a right text button that opens LoginActivity.
   * It also makes the top bar transparent, registers the app with the WeChat API and reads isBuy
   * from the intent, defaulting to false.
   */
  @Override // com.melvozo.editor.totd.base.BaseActivity
  protected void initData() {
    ((QMUITopBarLayout) findViewCached(R.id.top_bar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
      @Override // android.view.View.OnClickListener
      public final void onClick(View view) {
        RegisterActivity.this.finish();
      }
    });
    Button t = ((QMUITopBarLayout) findViewCached(R.id.top_bar)).addRightTextButton("密码登录", R.id.top_bar_right_text);
    t.setTextColor(Color.parseColor("#212832"));
    t.setOnClickListener(new View.OnClickListener() {
      @Override // android.view.View.OnClickListener
      public final void onClick(View view) {
        // isBuy is read at tap time, so it passes on the value loaded at the end of initData.
        LoginActivity.companion.launch(RegisterActivity.this, RegisterActivity.this.isBuy);
      }
    });
    ((QMUITopBarLayout) findViewCached(R.id.top_bar)).setBackgroundAlpha(0);
    // The WeChat client needs this registration before it will accept this app's later login
    // request.
    WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).registerApp("YOUR_WECHAT_APP_ID");

    // 读取 Intent 里的 isBuy 标记
    isBuy = getIntent().getBooleanExtra("isBuy", false);
  }

  @Override
  protected boolean isLightStatusBar() {
    return true;
  }

  /**
   * Searches the activity only on a cache miss. A missing view is stored as null, but the next get
   * returns null again, so later calls for that id repeat findViewById.
   */
  public View findViewCached(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View view = (View) this.viewCache.get(Integer.valueOf(id));
    if (view == null) {
      View findViewById = findViewById(id);
      this.viewCache.put(Integer.valueOf(id), findViewById);
      return findViewById;
    }
    return view;
  }

  /**
   * Each eye button flips its selected state, swaps its icon and switches its field between plain
   * and masked text. It then moves the cursor to the end of that field's text.
   */
  public final void onItemBtnClick(View v) {
    if (v.equals((QMUIAlphaImageButton) findViewCached(R.id.passwordOp))) {
      QMUIAlphaImageButton passwordOp = (QMUIAlphaImageButton) findViewCached(R.id.passwordOp);
      QMUIAlphaImageButton passwordOp2 = (QMUIAlphaImageButton) findViewCached(R.id.passwordOp);
      passwordOp.setSelected(!passwordOp2.isSelected());
      QMUIAlphaImageButton passwordOp3 = (QMUIAlphaImageButton) findViewCached(R.id.passwordOp);
      if (passwordOp3.isSelected()) {
        ((QMUIAlphaImageButton) findViewCached(R.id.passwordOp)).setImageResource(R.mipmap.login_password_show);
        EditText et_password = (EditText) findViewCached(R.id.et_password);
        et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      } else {
        ((QMUIAlphaImageButton) findViewCached(R.id.passwordOp)).setImageResource(R.mipmap.login_password_hide);
        EditText et_password2 = (EditText) findViewCached(R.id.et_password);
        et_password2.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
      ((EditText) findViewCached(R.id.et_password)).setSelection(((EditText) findViewCached(R.id.et_password)).length());
    } else if (v.equals((QMUIAlphaImageButton) findViewCached(R.id.password1Op))) {
      QMUIAlphaImageButton password1Op = (QMUIAlphaImageButton) findViewCached(R.id.password1Op);
      QMUIAlphaImageButton password1Op2 = (QMUIAlphaImageButton) findViewCached(R.id.password1Op);
      password1Op.setSelected(!password1Op2.isSelected());
      QMUIAlphaImageButton password1Op3 = (QMUIAlphaImageButton) findViewCached(R.id.password1Op);
      if (password1Op3.isSelected()) {
        ((QMUIAlphaImageButton) findViewCached(R.id.password1Op)).setImageResource(R.mipmap.login_password_show);
        EditText et_password1 = (EditText) findViewCached(R.id.et_password1);
        et_password1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      } else {
        ((QMUIAlphaImageButton) findViewCached(R.id.password1Op)).setImageResource(R.mipmap.login_password_hide);
        EditText et_password12 = (EditText) findViewCached(R.id.et_password1);
        et_password12.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
      ((EditText) findViewCached(R.id.et_password1)).setSelection(((EditText) findViewCached(R.id.et_password1)).length());
    } else if (v.equals((QMUIAlphaImageButton) findViewCached(R.id.login_en))) {
      // The register button only reaches the network after every validation check passes.
      validateRegisterForm();
    } else if (v.equals((QMUIAlphaImageButton) findViewCached(R.id.wechatLogin))) {
      startWechatLogin();
    } else if (v.equals((LinearLayout) findViewCached(R.id.error_tip))) {
      // Tapping the error_tip view flips the agree checkbox's selected state and shows the
      // matching icon. Both startWechatLogin and validateRegisterForm read this state.
      ImageView agree = (ImageView) findViewCached(R.id.agree);
      ImageView agree2 = (ImageView) findViewCached(R.id.agree);
      agree.setSelected(!agree2.isSelected());
      ImageView agree3 = (ImageView) findViewCached(R.id.agree);
      ((ImageView) findViewCached(R.id.agree)).setImageResource(agree3.isSelected() ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
    } else if (v.equals((TextView) findViewCached(R.id.weblink_agreement))) {
      // PrivacyActivity is started with 1 for the agreement link and 0 for the privacy link.
      PrivacyActivity.Companion.start(this, 1);
    } else if (v.equals((TextView) findViewCached(R.id.weblink_privacy))) {
      PrivacyActivity.Companion.start(this, 0);
    }
  }
}
