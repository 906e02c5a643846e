/*
 * Shows the signed-in user's account and membership details and handles the account actions on
 * that screen. initData sets up the top bar, then reads the current user from UserManager to fill
 * the user section and the VIP section. Views are looked up through findCachedView, which stores
 * each one in a map, and btnClick picks the action by comparing the tapped view with those cached
 * views. Logout and confirmed account deletion both clear the session, post a UserEvent on
 * EventBus and finish. Returning from the VIP page with RESULT_OK refreshes only the VIP section.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.common.MemberLevelUtil;
import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.loginAndVip.model.AdConfigModel;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.model.UserEvent;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;


import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public final class UserActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_userinfo;
    }

    /**
     * Sets the title and a back button that just finishes the activity, then fills both sections;
     * they read the same user but write to different views, so their order does not matter.
     */
    @Override
    protected void initData() {
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).setTitle("个人中心");

        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });

        refreshUserInfo();

        refreshVipInfo();

    }

    /**
     * Shows a loading dialog, then posts the current user's username, appid and password as a form
     * to api/delAccount and reads the reply as an AdConfigModel; RxLife.toMain delivers the
     * callbacks on the main thread, bound to this activity's lifecycle.
     */
    private final void deleteAccount() {
        showLoadingDialog("");
        RxHttpFormParam request = RxHttp.postForm("api/delAccount");
        User user = UserManager.getInstance().getCurUser();
        request.add("username", user.getUsername());
        request.add("appid", "YOUR_APP_ID");
        User user2 = UserManager.getInstance().getCurUser();
        request.add("password", user2.getPassword());
        request.asClass(AdConfigModel.class).to(RxLife.toMain(this)).subscribe(
                new Consumer<AdConfigModel>() {
                    @Override
                    public final void accept(AdConfigModel adConfigModel) {
                        dismissLoadingDialog();
                        // Only reply code 200 counts as a deletion; any other code, say 500, shows
                        // the failure toast and keeps the screen open so the user can retry.
                        if (adConfigModel.getCode() == 200) {
                            // Same teardown as logout: clear the local session, tell EventBus
                            // subscribers the user changed, then close this screen.
                            UserManager.getInstance().logout();
                            EventBus.getDefault().post(new UserEvent());
                            Toast.makeText(UserActivity.this, "注销成功", 0).show();
                            finish();
                            return;
                        }
                        Toast.makeText(UserActivity.this, "注销失败，请重试", 0).show();
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable p1) {
                        // Network or parse failures end here; dismissing first keeps the loading
                        // dialog from staying up.
                        dismissLoadingDialog();
                        Toast.makeText(UserActivity.this, "注销失败，请重试", 0).show();
                    }
                });
    }

    /**
     * The warning text is set as the dialog title; cancel only dismisses, and confirm dismisses
     * before calling deleteAccount so its loading dialog is not shown over this one.
     */
    private final void showDeleteAccountDialog() {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this.context);
        builder.setTitle("1.注销账号不是退出登录，注销后不可恢复。\n2.当您选择注销账号时，您的所有私有数据包括会员权益、将被不可恢复\n3.因您注销账号造成的会员权益损失，由用户个人承担。");
        builder.addAction("取消", DismissListener.instance);
        builder.addAction("注销", new QMUIDialogAction.ActionListener() {
            @Override
            public final void onClick(QMUIDialog builder, int index) {
                builder.dismiss();
                deleteAccount();

            }
        });
        builder.show();
    }


    /**
     * Login type "1" shows the username in both name fields and shows the change-password row; any
     * other type, including null since the check is "1".equals, shows the nickname in both and
     * hides that row.
     */
    private final void refreshUserInfo() {
        User user = UserManager.getInstance().getCurUser();
        if ("1".equals(user.getLoginType())) {
            TextView userNameTv = (TextView) findCachedView(ViewIds.username);
            userNameTv.setText(user.getUsername());
            TextView nickTv = (TextView) findCachedView(ViewIds.nick);
            nickTv.setText(user.getUsername());
            RelativeLayout changePasswordLayout = (RelativeLayout) findCachedView(ViewIds.changePassword);
            changePasswordLayout.setVisibility(View.VISIBLE);
            return;
        }
        TextView userNameTv2 = (TextView) findCachedView(ViewIds.username);
        userNameTv2.setText(user.getNickName());
        TextView nickTv2 = (TextView) findCachedView(ViewIds.nick);
        nickTv2.setText(user.getNickName());
        RelativeLayout changePasswordLayout2 = (RelativeLayout) findCachedView(ViewIds.changePassword);
        changePasswordLayout2.setVisibility(View.GONE);
    }

    /**
     * For a VIP this hides the continue button and shows the level name. vipType "0" gets a fixed
     * long-term days label, an empty or null vipDay hides the limit-day row, and otherwise the row
     * shows vipDay, e.g. vipType "2" with vipDay "30" shows 30. Non-VIPs get the continue button,
     * fixed labels and days "0".
     */
    private final void refreshVipInfo() {
        User user = UserManager.getInstance().getCurUser();
        if (UserManager.getInstance().isVip()) {
            TextView continueVip = (TextView) findCachedView(ViewIds.continueVip);
            continueVip.setVisibility(View.GONE);
            TextView vipState = (TextView) findCachedView(ViewIds.vipState);
            vipState.setText("已开通会员");
            TextView vipType = (TextView) findCachedView(ViewIds.vipType);
            vipType.setText(MemberLevelUtil.levelName(user.getVipType()));
            if ("0".equals(user.getVipType())) {
                TextView vipAvailableDays = (TextView) findCachedView(ViewIds.vipAvailableDays);
                vipAvailableDays.setText("长期");
            } else if (TextUtils.isEmpty(user.getVipDay())) {
                RelativeLayout limitDayLayout = (RelativeLayout) findCachedView(ViewIds.limitDayLayout);
                limitDayLayout.setVisibility(View.GONE);
            } else {
                RelativeLayout limitDayLayout2 = (RelativeLayout) findCachedView(ViewIds.limitDayLayout);
                limitDayLayout2.setVisibility(View.VISIBLE);
                TextView vipAvailableDays2 = (TextView) findCachedView(ViewIds.vipAvailableDays);
                vipAvailableDays2.setText(user.getVipDay());
            }
        } else {
            TextView continueVip2 = (TextView) findCachedView(ViewIds.continueVip);
            continueVip2.setVisibility(View.VISIBLE);
            TextView vipState2 = (TextView) findCachedView(ViewIds.vipState);
            vipState2.setText("未开通会员");
            TextView vipType2 = (TextView) findCachedView(ViewIds.vipType);
            vipType2.setText("普通用户");
            TextView vipAvailableDays3 = (TextView) findCachedView(ViewIds.vipAvailableDays);
            vipAvailableDays3.setText("0");
        }
    }

    /**
     * Finds a view by id, remembering it for later lookups.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Matches the tapped view by reference against the cached views; a view that is none of the
     * four does nothing.
     */
    public final void btnClick(View view) {
        if (view == (RelativeLayout) findCachedView(ViewIds.changePassword)) {
            AnkoInternals.internalStartActivity(this, ChangePasswordActivity.class, new Pair[0]);
        } else if (view == (TextView) findCachedView(ViewIds.continueVip)) {
            // Started through vipLauncher rather than directly so that its result can trigger
            // refreshVipInfo.
            vipLauncher.launch(new Intent(this, VipActivity.class));
        } else if (view == (TextView) findCachedView(ViewIds.logout)) {
            // Logs out locally only, with no server request, then sends the same UserEvent that
            // account deletion sends.
            UserManager.getInstance().logout();
            EventBus.getDefault().post(new UserEvent());
            Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT).show();
            finish();
        } else if (view == (TextView) findCachedView(ViewIds.deleteAccount)) {
            showDeleteAccountDialog();
        }
    }

    // Opens the VIP page and refreshes the VIP info when it returns RESULT_OK
    private final ActivityResultLauncher<Intent> vipLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public final void onActivityResult(ActivityResult result) {
                    // Cancelled or failed purchases leave the displayed
                    // VIP info unchanged.
                    if (result.getResultCode() == RESULT_OK) {
                        refreshVipInfo();
                    }
                }
            });

    /**
     * Null until the first findCachedView call; maps autoboxed ids to their views.
     */
    private HashMap viewCache;
}
