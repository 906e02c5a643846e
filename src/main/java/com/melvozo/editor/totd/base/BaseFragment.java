/*
 * Base for QMUI fragments. onCreateView inflates getLayoutId, binds ButterKnife to that view and
 * calls initViews. onViewCreated then calls lazyInit only the first time this instance gets a
 * view. Like BaseActivity, it routes request code 1025 to onSystemPermissionReturn, unregisters
 * from EventBus in onDestroy, and cancels any dialogs that are set.
 */
package com.melvozo.editor.totd.base;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends QMUIFragment {

    private QMUITipDialog timedDialog;
    private QMUITipDialog dialog;
    protected Activity activity;
    /**
     * This flag stays false for the life of the instance, so a view recreated later, such as on
     * return from the back stack, skips lazyInit and gets only initViews.
     */
    private boolean firstShow = true;

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void lazyInit() {
    }

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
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
    protected View onCreateView() {
        activity = getActivity();
        getContext();
        // Because the view is inflated with no parent, the layout attributes on the layout's root
        // element are not applied.
        View view = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null);
        // Binding happens before initViews, so initViews can use the bound views.
        ButterKnife.bind(this, view);
        initViews();
        return view;
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        if (firstShow) {
            lazyInit();
            firstShow = false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so no events reach the fragment while it is torn
        // down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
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
