/*
 * Handles the server's reply to the VIP update request. A 200 reply carries the updated user,
 * which is then saved and closes the activity. Any other reply spends one of the shared retries
 * and resends a second later. When no retries are left, it marks the current user VIP locally with
 * the failure flag set, the same as the error callback.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.loginAndVip.model.ApiModel;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.common.MemberLevelUtil;
import com.melvozo.editor.totd.common.UserManager;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import io.reactivex.rxjava3.functions.Consumer;

final class UpdateVipSuccessCallback<T> implements Consumer<ApiModel> {
    final VipActivity vipActivity;
    final String orderNo;

    UpdateVipSuccessCallback(final VipActivity vipActivity, final String orderNo) {
        this.vipActivity = vipActivity;
        this.orderNo = orderNo;
    }

    @Override
    public final void accept(ApiModel apiModel) {
        VipActivity.dismissLoadingDialog(vipActivity);
        User user;

        if (apiModel.getCode() == 200) {
            user = apiModel.getObj();
            UserManager userManager = UserManager.getInstance();
            User u = userManager.getCurUser();
            // The password is copied from the locally held user, so the saved record keeps it
            // whatever the reply's user holds.
            String s = u.getPassword();
            user.setPassword(s);
        } else {
            if (VipActivity.getRetryCount(vipActivity) > 0) {
                VipActivity.setRetryCount(vipActivity, VipActivity.getRetryCount(vipActivity) - 1);
                ((QMUITopBarLayout) vipActivity.getCachedView(ViewIds.topBar)).postDelayed((new RetryUpdateVipRunnable(this)), 1000L);
                // Returning here keeps handleVipResult from running while a retry is still
                // pending.
                return;
            }

            VipActivity.dismissLoadingDialog(vipActivity);
            UserManager userManager = UserManager.getInstance();
            user = userManager.getCurUser();
            user.setIsVip(1);
            user.setVipType(MemberLevelUtil.levelCode(VipActivity.getVipType(vipActivity)));
            user.setOrderNo(orderNo);
            user.setOpenVipFaild(true);
        }

        VipActivity.handleVipResult(vipActivity, user);
    }
}
