package com.melvozo.editor.totd.base;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.dialog.e_2;

/**
 * Base fragment: inflates and binds on view creation, and runs lazyInit once on first display.
 */
public abstract class BaseFragment extends com.qmuiteam.qmui.arch.c {

    private e_2 timedDialog;
    private e_2 dialog;
    protected Activity activity;
    private boolean firstShow = true;

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void lazyInit() {
    }

    protected void registerEventBus() {
        if (!org.greenrobot.eventbus.c.c().j(this)) {
            org.greenrobot.eventbus.c.c().p(this);
        }
    }

    protected void onSystemPermissionReturn() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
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

    @Override
    protected View N() {
        activity = getActivity();
        getContext();
        // Inflates with no parent, so root layout params in the XML are not applied.
        View view = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null);
        ButterKnife.b(this, view);
        initViews();
        return view;
    }

    @Override
    protected void Y(View rootView) {
        super.Y(rootView);
        // firstShow keeps lazyInit to one call per fragment instance, even when the view is shown
        // again.
        if (firstShow) {
            lazyInit();
            firstShow = false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters any EventBus subscription taken through registerEventBus before teardown.
        if (org.greenrobot.eventbus.c.c().j(this)) {
            org.greenrobot.eventbus.c.c().r(this);
        }
        super.onDestroy();
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (timedDialog != null) {
            timedDialog.cancel();
            timedDialog = null;
        }
    }
}
