/*
 * Base for the app's QMUI activities. onCreate sets the status bar mode and the enter animation,
 * runs beforeSetContentView, sets the getLayoutId layout, binds ButterKnife views and finally
 * calls initData, so bound views are ready inside initData. It keeps one loading dialog and one
 * timed tip dialog, and each new one closes its predecessor. onDestroy unregisters from EventBus
 * if registered and cancels both dialogs. Results with request code 1025 are routed to
 * onSystemPermissionReturn.
 */
package com.melvozo.editor.totd.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.melvozo.editor.totd.R;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends QMUIActivity {

    protected Activity activity;
    protected Context context;
    /**
     * This is the loading dialog, shown until dismissLoadingDialog is called or the activity is
     * destroyed.
     */
    private QMUITipDialog dialog;
    /**
     * This is the timed tip, shared by showTimedTip and showTimedErrorTip, so at most one of them
     * is on screen at a time.
     */
    private QMUITipDialog timedDialog;

    protected abstract int getLayoutId();

    protected abstract void initData();

    /**
     * The isShowing check turns a late delayed dismiss into a no-op once the tip is already
     * closed.
     */
    private void dismissTimedDialog() {
        if (timedDialog != null && timedDialog.isShowing()) {
            timedDialog.dismiss();
        }
    }

    protected void dismissLoadingDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The guard matters because EventBus throws if the same subscriber registers twice.
     */
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * This hook runs after the status bar and animation are set but before the layout exists. It
     * is empty by default.
     */
    protected void beforeSetContentView() {
    }

    /**
     * 定时提示
     */
    protected void showTimedTip(View view, String tip) {
        // Type 3 with a 1-second auto-dismiss; a new tip closes an older one still showing.
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(3);
        builder.setTipWord(tip);
        dismissTimedDialog();
        timedDialog = builder.create();
        timedDialog.show();
        // Each call posts its own dismiss, which closes whichever timed tip is current at that
        // moment. For example, a tip shown 0.5 s after another is closed at the first tip's 1 s
        // mark.
        view.postDelayed(() -> dismissTimedDialog(), 1000);
    }

    /**
     * 加载提示
     */
    protected void showLoadingDialog(String tip) {
        // A new loading dialog closes the old one before replacing the reference.
        dismissLoadingDialog();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(1);
        builder.setTipWord(tip);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Plays the back animation on close, the counterpart of the push animation applied in
     * onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    /**
     * 定时提示
     */
    protected void showTimedErrorTip(View view, String tip) {
        // Follows the same flow as showTimedTip, with a different icon type and the same 1-second
        // auto-dismiss.
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(4);
        builder.setTipWord(tip);
        dismissTimedDialog();
        timedDialog = builder.create();
        timedDialog.show();
        view.postDelayed(() -> dismissTimedDialog(), 1000);
    }

    /**
     * The default hook only prints a line; subclasses override it to react after the user returns
     * from the settings screen.
     */
    protected void onSystemPermissionReturn() {
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    /**
     * 从系统权限设置页返回（请求码 1025）
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1025) {
            onSystemPermissionReturn();
        }
    }

    /**
     * Returning true selects light mode for the status bar; subclasses return false to get dark
     * mode.
     */
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLightStatusBar()) {
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        } else {
            QMUIStatusBarHelper.setStatusBarDarkMode(this);
        }
        context = this;
        activity = this;
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        beforeSetContentView();
        setContentView(getLayoutId());
        // ButterKnife can only bind after setContentView, because the views it looks up must
        // already exist.
        ButterKnife.bind(this);
        initData();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching the activity during and after teardown.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        // Both dialogs are cancelled and their references cleared, so no window outlives the
        // activity.
        if (timedDialog != null) {
            timedDialog.cancel();
            timedDialog = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }
}
