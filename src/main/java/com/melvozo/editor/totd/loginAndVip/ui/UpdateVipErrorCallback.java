/*
 * Handles a network or parse error from the VIP update request. While the activity's shared retry
 * counter is above zero, it spends one retry and sends the request again a second later. Once no
 * retries are left, it marks the current user as VIP locally and closes the activity through the
 * same path a success takes.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.common.MemberLevelUtil;
import com.melvozo.editor.totd.common.UserManager;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import io.reactivex.rxjava3.functions.Consumer;

final class UpdateVipErrorCallback<T> implements Consumer<Throwable> {
    final VipActivity vipActivity;
    final String orderNo;

    UpdateVipErrorCallback(final VipActivity vipActivity, final String orderNo) {
        this.vipActivity = vipActivity;
        this.orderNo = orderNo;
    }

    @Override
    public final void accept(Throwable it) {
        VipActivity.dismissLoadingDialog(vipActivity);
        // The counter starts at 3 for each payment and is shared with the success callback, so a
        // failing order is sent at most four times.
        if (VipActivity.getRetryCount(vipActivity) > 0) {
            VipActivity.setRetryCount(vipActivity, VipActivity.getRetryCount(vipActivity) - 1);
            ((QMUITopBarLayout) vipActivity.getCachedView(ViewIds.topBar)).postDelayed((new RetryUpdateVipErrorRunnable(this)), 1000L);
        } else {
            VipActivity.dismissLoadingDialog(vipActivity);
            UserManager userManager = UserManager.getInstance();
            User user = userManager.getCurUser();
            user.setIsVip(1);
            user.setVipType(MemberLevelUtil.levelCode(VipActivity.getVipType(vipActivity)));
            user.setOrderNo(orderNo);
            user.setOpenVipFaild(true); //上报服务器失败，先在本地开通会员

            VipActivity.handleVipResult(vipActivity, user);
        }

    }
}
