/*
 * Screen for buying a VIP plan with WeChat Pay. On start it selects the lifetime plan and loads
 * the prices of the three plans; taps then switch the selected plan or start a payment. After a
 * successful payment, requestVipUpdate reports the order to the server. Its callbacks retry while
 * retryCount allows and then fall back to a local VIP flag, and the activity saves the user and
 * closes with RESULT_OK. The package's callback classes reach the private state through the static
 * helpers, and every view is looked up once through getCachedView.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvozo.editor.totd.App;
import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.activity.PrivacyActivity;
import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.config.AppState;
import com.melvozo.editor.totd.loginAndVip.model.ApiModel;
import com.melvozo.editor.totd.loginAndVip.model.User;
import com.melvozo.editor.totd.loginAndVip.model.VipConfigModel;
import com.melvozo.editor.totd.loginAndVip.model.VipGoodsModel;
import com.melvozo.editor.totd.loginAndVip.wechatpay.WechatModel;
import com.melvozo.editor.totd.loginAndVip.wechatpay.WechatPayTools;
import com.melvozo.editor.totd.common.MemberLevelUtil;
import com.melvozo.editor.totd.common.UserManager;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public final class VipActivity extends BaseActivity {

    /**
     * Plan entries from the price query. refreshPriceViews and getCurrentPrice match them to the
     * screen only by product name, so each name should be one of the three plan names used in
     * viewClick.
     */
    private final ArrayList<VipGoodsModel> vipList = new ArrayList<>();
    // 当前选择的会员类型
    private String vipType;
    /**
     * Retries left for reporting the current order. startWechatPay resets it to 3, and both update
     * callbacks lower it by one before each delayed resend.
     */
    private int retryCount = 3;
    /**
     * Created on first use; maps a view id to the view found for it.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vip;
    }

    /**
     * Final step of a purchase, reached from the update callbacks with either the server's user or
     * the locally marked one. It saves that user, turns ads off and returns RESULT_OK to the
     * caller before closing.
     */
    private final void onVipOpened(User user) {
        Toast.makeText(this, "会员开通成功", Toast.LENGTH_SHORT).show();
        UserManager.getInstance().saveUser(user);
        AppState.showAd = false;
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Click handler for the three plan cards, the open button and the agreement link. Picking a
     * card sets vipType to that plan's name, copies the card's price text onto the open button,
     * and moves both the selected state and the checked background to that card.
     */
    @SuppressLint("SetTextI18n")
    public final void viewClick(View view) {
        if (view == (LinearLayout) getCachedView(ViewIds.vipLayout1)) {
            vipType = "永久会员";
            TextView vip = (TextView) getCachedView(ViewIds.openVip);
            // With price1 showing ¥198, the button reads "¥198  开通VIP", that is, the price
            // followed by "Open VIP".
            vip.setText(((TextView) getCachedView(ViewIds.price1)).getText() + "  开通VIP");
            LinearLayout vipLayout1 = (LinearLayout) getCachedView(ViewIds.vipLayout1);
            vipLayout1.setSelected(true);
            LinearLayout vipLayout2 = (LinearLayout) getCachedView(ViewIds.vipLayout2);
            vipLayout2.setSelected(false);
            LinearLayout vipLayout3 = (LinearLayout) getCachedView(ViewIds.vipLayout3);
            vipLayout3.setSelected(false);
            // Card 1 has its own check and normal images, unlike cards 2 and 3, so every branch
            // sets all three backgrounds itself.
            getCachedView(ViewIds.vipLayout1).setBackgroundResource(R.mipmap.login_vip_price_check1);
            getCachedView(ViewIds.vipLayout2).setBackgroundResource(R.mipmap.login_vip_price_normal);
            getCachedView(ViewIds.vipLayout3).setBackgroundResource(R.mipmap.login_vip_price_normal);
        } else if (view == (LinearLayout) getCachedView(ViewIds.vipLayout2)) {
            vipType = "年度会员";
            TextView vip = (TextView) getCachedView(ViewIds.openVip);
            vip.setText(((TextView) getCachedView(ViewIds.price2)).getText() + "  开通VIP");
            LinearLayout vipLayout1 = (LinearLayout) getCachedView(ViewIds.vipLayout1);
            vipLayout1.setSelected(false);
            LinearLayout vipLayout2 = (LinearLayout) getCachedView(ViewIds.vipLayout2);
            vipLayout2.setSelected(true);
            LinearLayout vipLayout3 = (LinearLayout) getCachedView(ViewIds.vipLayout3);
            vipLayout3.setSelected(false);
            getCachedView(ViewIds.vipLayout1).setBackgroundResource(R.mipmap.login_vip_price_normal1);
            getCachedView(ViewIds.vipLayout2).setBackgroundResource(R.mipmap.login_vip_price_check);
            getCachedView(ViewIds.vipLayout3).setBackgroundResource(R.mipmap.login_vip_price_normal);
        } else if (view == (LinearLayout) getCachedView(ViewIds.vipLayout3)) {
            vipType = "月度会员";
            TextView vip = (TextView) getCachedView(ViewIds.openVip);
            vip.setText(((TextView) getCachedView(ViewIds.price3)).getText() + "  开通VIP");
            LinearLayout vipLayout1 = (LinearLayout) getCachedView(ViewIds.vipLayout1);
            vipLayout1.setSelected(false);
            LinearLayout vipLayout2 = (LinearLayout) getCachedView(ViewIds.vipLayout2);
            vipLayout2.setSelected(false);
            LinearLayout vipLayout3 = (LinearLayout) getCachedView(ViewIds.vipLayout3);
            vipLayout3.setSelected(true);
            getCachedView(ViewIds.vipLayout1).setBackgroundResource(R.mipmap.login_vip_price_normal1);
            getCachedView(ViewIds.vipLayout2).setBackgroundResource(R.mipmap.login_vip_price_normal);
            getCachedView(ViewIds.vipLayout3).setBackgroundResource(R.mipmap.login_vip_price_check);
        } else if (view == (TextView) getCachedView(ViewIds.openVip)) {
            //校验当前用户是否已经是会员
            UserManager userManager = UserManager.getInstance();
            // Users who are already members are turned away before any price lookup or order is
            // made.
            if (userManager.isVip()) {
                showTimedErrorTip((QMUITopBarLayout) getCachedView(ViewIds.topBar), "您已经是会员了");
                return;
            }
            // Null until the config has loaded, or when no entry matches vipType; in that case the
            // tap only shows a tip.
            String price = getCurrentPrice();
            if (price == null || price.length() == 0) {
                showTimedTip((QMUITopBarLayout) getCachedView(ViewIds.topBar), "会员数据加载失败");
                return;
            }

            // The stored price is read as whole yuan and turned into fen, so "98" becomes 9800.
            // parseInt needs the string to be a plain integer.
            startWechatPay(Integer.parseInt(price) * 100);
        } else {
            // Every other view ends up here; only the agreement link does anything, opening
            // PrivacyActivity.
            if (view == (TextView) getCachedView(ViewIds.agreement)) {
                //打开协议页面
                PrivacyActivity.Companion.start(this, 2);
            }
        }
    }

    /**
     * 加载会员价格配置
     */
    private final void loadVipConfig() {
        // Shows a loading dialog, posts the price query and handles the reply on the main thread.
        // A 200 reply appends its entries to vipList and fills the price views only when the list
        // then holds exactly three entries. Otherwise the load-failed dialog offers exit or retry.
        showLoadingDialog("请稍后...");
        RxHttpFormParam request = RxHttp.postForm("api/queryVipPriceByKey");
        request.add("key", "YOUR_WECHAT_APP_ID");
        request.asClass(VipConfigModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<VipConfigModel>() {
            @Override
            public final void accept(VipConfigModel apiModel) {
                if (apiModel.getCode() == 200) {
                    Collection tmpList = apiModel.getObj();
                    if (!tmpList.isEmpty()) {
                        vipList.addAll(tmpList);
                        // 三种会员套餐都加载到才显示价格
                        if (vipList.size() == 3) {
                            refreshPriceViews();
                        } else {
                            showLoadFailedDialog();
                        }
                    } else {
                        showLoadFailedDialog();
                    }
                    dismissLoadingDialog();
                }
            }
        }, new Consumer<Throwable>() {
            // Network or parse failures close the loading dialog and show the same retry dialog.
            @Override
            public final void accept(Throwable it) {
                dismissLoadingDialog();
                showLoadFailedDialog();
            }
        });
    }

    /**
     * 更新会员信息，success和error需要重试3次
     */
    private final void requestVipUpdate(final String orderNo) {
        // Sends the current user's name and password, the level code of the selected plan and the
        // order number. Both callbacks get this order number, so every retry resends the same
        // order.
        RxHttpFormParam request = RxHttp.postForm("api/updateVip");
        request.add("appid", "YOUR_APP_ID");
        UserManager userManager = UserManager.getInstance();
        User user = userManager.getCurUser();
        request.add("username", user.getUsername());
        UserManager userManager2 = UserManager.getInstance();
        User user2 = userManager2.getCurUser();
        request.add("psw", user2.getPassword());
        // vipType is read each time this runs, so a retry sends whatever plan is selected at that
        // moment.
        request.add("vipType", MemberLevelUtil.levelCode(vipType));
        request.add("orderNo", orderNo);
        // Replies arrive on the main thread and are tied to this activity through RxLife.
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new UpdateVipSuccessCallback<>(this, orderNo), new UpdateVipErrorCallback<>(this, orderNo));
    }

    /**
     * Writes each known plan's name, ¥-prefixed price and original price into its card: lifetime
     * to card 1, annual to card 2 and monthly to card 3. It then copies the selected plan's price
     * onto the open button. Entries with a null or any other name are skipped.
     */
    @SuppressLint("SetTextI18n")
    private final void refreshPriceViews() {
        int index = 0;

        for (int size = this.vipList.size(); index < size; ++index) {
            final VipGoodsModel model = this.vipList.get(index);
            String productName = model.getProductName();
            if (productName != null) {
                // The hash picks a candidate name and equals confirms it, so different text with
                // the same hash is skipped. In each case, both break and continue move on to the
                // next entry.
                switch (productName.hashCode()) {
                    case 744280752:
                        if (productName.equals("年度会员")) {
                            ((TextView) this.getCachedView(ViewIds.name2)).setText((CharSequence) model.getProductName());
                            ((TextView) this.getCachedView(ViewIds.price2)).setText((CharSequence) ("¥" + model.getProductPrice()));
                            ((TextView) this.getCachedView(ViewIds.originalPrice2)).setText((CharSequence) ("¥" + model.getProductOriginalPrice()));
                            break;
                        }
                        continue;
                    case 809701788:
                        if (productName.equals("月度会员")) {
                            ((TextView) this.getCachedView(ViewIds.name3)).setText((CharSequence) model.getProductName());
                            ((TextView) this.getCachedView(ViewIds.price3)).setText((CharSequence) ("¥" + model.getProductPrice()));
                            ((TextView) this.getCachedView(ViewIds.originalPrice3)).setText((CharSequence) ("¥" + model.getProductOriginalPrice()));
                            break;
                        }
                        continue;
                    case 845234763:
                        if (productName.equals("永久会员")) {
                            ((TextView) this.getCachedView(ViewIds.name1)).setText((CharSequence) model.getProductName());
                            ((TextView) this.getCachedView(ViewIds.price1)).setText((CharSequence) ("¥" + model.getProductPrice()));
                            ((TextView) this.getCachedView(ViewIds.originalPrice1)).setText((CharSequence) ("¥" + model.getProductOriginalPrice()));
                            break;
                        }
                        continue;
                }
            }
        }

        // initData sets vipType before the config load starts, so it is non-null here. A value
        // that matches no case leaves the button text as it is.
        String curVipType = this.vipType;
        TextView openVip;
        switch (curVipType.hashCode()) {
            case 744280752:
                if (curVipType.equals("年度会员")) {
                    openVip = (TextView) this.getCachedView(ViewIds.openVip);
                    openVip.setText((CharSequence) (((TextView) this.getCachedView(ViewIds.price2)).getText().toString() + "  " + "开通VIP"));
                }
                break;
            case 809701788:
                if (curVipType.equals("月度会员")) {
                    openVip = (TextView) this.getCachedView(ViewIds.openVip);
                    openVip.setText((CharSequence) (((TextView) this.getCachedView(ViewIds.price3)).getText().toString() + "  " + "开通VIP"));
                }
                break;
            case 845234763:
                if (curVipType.equals("永久会员")) {
                    openVip = (TextView) this.getCachedView(ViewIds.openVip);
                    openVip.setText((CharSequence) (((TextView) this.getCachedView(ViewIds.price1)).getText().toString() + "  " + "开通VIP"));
                }
        }

    }


    /**
     * Makes the top bar transparent with a back button that finishes the screen, preselects the
     * lifetime plan, strikes through the three original-price labels, and only then starts the
     * price load.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void initData() {
        ((QMUITopBarLayout) this.getCachedView(ViewIds.topBar)).setBackgroundAlpha(0);
        ((QMUITopBarLayout) this.getCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                VipActivity.this.finish();
            }
        }));
        // The default plan matches card 1 being selected, so the price lookup and the open button
        // agree with the screen before any tap.
        vipType = "永久会员";
        LinearLayout vipLayout1 = (LinearLayout) this.getCachedView(ViewIds.vipLayout1);
        vipLayout1.setSelected(true);
        TextView originalPrice1 = (TextView) this.getCachedView(ViewIds.originalPrice1);
        // 16 is Paint.STRIKE_THRU_TEXT_FLAG; OR-ing it in keeps the label's existing paint flags.
        originalPrice1.setPaintFlags(((TextView) this.getCachedView(ViewIds.originalPrice1)).getPaintFlags() | 16);
        TextView originalPrice2 = (TextView) this.getCachedView(ViewIds.originalPrice2);
        originalPrice2.setPaintFlags(((TextView) this.getCachedView(ViewIds.originalPrice2)).getPaintFlags() | 16);
        TextView originalPrice3 = (TextView) this.getCachedView(ViewIds.originalPrice3);
        originalPrice3.setPaintFlags(((TextView) this.getCachedView(ViewIds.originalPrice3)).getPaintFlags() | 16);
        loadVipConfig();
    }

    /**
     * These static helpers let the package's callback and runnable classes read and change this
     * activity's private state; each forwards directly to one field or method.
     */
    public static final String getVipType(VipActivity vipActivity) {
        return vipActivity.vipType;
    }

    public static final int getRetryCount(VipActivity vipActivity) {
        return vipActivity.retryCount;
    }

    public static final ArrayList getVipList(VipActivity vipActivity) {
        return vipActivity.vipList;
    }

    public static final void retryLoadVipConfig(VipActivity vipActivity) {
        vipActivity.loadVipConfig();
    }

    public static final void showLoadFailed(VipActivity vipActivity) {
        vipActivity.showLoadFailedDialog();
    }

    public static final void dismissLoadingDialog(VipActivity vipActivity) {
        vipActivity.dismissLoadingDialog();
    }

    /**
     * Used both after a successful payment and by the delayed retries, always with the original
     * order number.
     */
    public static final void submitVipUpdate(VipActivity vipActivity, String orderNo) {
        vipActivity.requestVipUpdate(orderNo);
    }

    public static final void setRetryCount(VipActivity vipActivity, int retryCount) {
        vipActivity.retryCount = retryCount;
    }

    public static final void showTipOnView(VipActivity vipActivity, View view, String message) {
        vipActivity.showTimedTip(view, message);
    }

    public static final void handleVipResult(VipActivity vipActivity, User user) {
        vipActivity.onVipOpened(user);
    }

    public static final void updatePriceViews(VipActivity vipActivity) {
        vipActivity.refreshPriceViews();
    }


    /**
     * Builds an order number as current millis, a random part and the channel string, joined by
     * underscores. The random part is (int)((r*9+1)*1000) with r in [0,1), so it runs from 1000 to
     * 9999; for example, r = 0.5 gives 5500.
     */
    private final String createOrderNo() {
        int random = (int) ((Math.random() * 9 + 1) * 1000);
        return System.currentTimeMillis() + "_" + random + "_" + getString(R.string.channel);
    }

    /**
     * Reads the package name back through PackageManager. Any exception is printed, and null is
     * returned instead.
     */
    private final String getAppPackageName() {
        PackageManager pm;
        String packageName = null;

        try {
            pm = App.getContext().getPackageManager();
            packageName = pm.getPackageInfo(App.getContext().getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageName;
    }

    /**
     * Linear search for the entry whose product name equals vipType. It returns that entry's raw
     * price string, or null when the list is empty or no name matches.
     */
    private final String getCurrentPrice() {
        int index = 0;

        for (int size = this.vipList.size(); index < size; ++index) {
            VipGoodsModel model = this.vipList.get(index);
            if (this.vipType.equals(model.getProductName())) {
                return model.getProductPrice();
            }
        }

        return null;
    }

    /**
     * 发起微信支付，price单位为分
     */
    private final void startWechatPay(int price) {
        String orderNo = createOrderNo();
        if (TextUtils.isEmpty(orderNo)) {
            finish();
            Toast.makeText(this, "请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        WechatModel model;
        // Each plan takes its order description from its own card's name label plus the app name,
        // as "<card name>-<app name>", and sends the price in fen as a string.
        switch (vipType) {
            case "永久会员": {
                TextView nameView = (TextView) getCachedView(ViewIds.name1);
                String body = nameView.getText() + "-" + getString(R.string.app_name);
                model = new WechatModel(orderNo, String.valueOf(price), body, getAppPackageName(), "https://www.baidu.com/");
                break;
            }
            case "月度会员": {
                TextView nameView = (TextView) getCachedView(ViewIds.name3);
                String body = nameView.getText() + "-" + getString(R.string.app_name);
                model = new WechatModel(orderNo, String.valueOf(price), body, getAppPackageName(), "https://www.baidu.com/");
                break;
            }
            case "年度会员": {
                TextView nameView = (TextView) getCachedView(ViewIds.name2);
                String body = nameView.getText() + "-" + getString(R.string.app_name);
                model = new WechatModel(orderNo, String.valueOf(price), body, getAppPackageName(), "https://www.baidu.com/");
                break;
            }
            // A vipType outside the three plans leaves no model, which closes the screen with a
            // toast.
            default:
                model = null;
                break;
        }
        if (model == null) {
            finish();
            Toast.makeText(this, "会员信息获取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog("正在支付，请稍后...");
        // Each new payment gets a fresh budget of three update retries before the callbacks fall
        // back to the local VIP flag.
        retryCount = 3;
        // The pay result comes back through WechatPayCallback with this order number, which
        // requestVipUpdate later sends to the server unchanged.
        WechatPayTools.wechatPayUnifyOrder(this, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_MCH_ID", "YOUR_WECHAT_API_KEY",
                model, new WechatPayCallback(this, orderNo));
    }

    /**
     * Non-cancelable, so the user must choose: Exit closes the screen and Retry runs loadVipConfig
     * again.
     */
    private final void showLoadFailedDialog() {
        final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
        builder.setTitle("提示");
        builder.setMessage("会员数据加载失败");
        builder.setCancelable(false);
        builder.addAction("退出", new QMUIDialogAction.ActionListener() {
            @Override
            public final void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                finish();
            }
        });
        builder.addAction(0, "重试", 0, new QMUIDialogAction.ActionListener() {
            @Override
            public final void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                retryLoadVipConfig(VipActivity.this);
            }
        });
        builder.create(R.style.QMUI_Dialog).show();
    }

    /**
     * Looks up each id with findViewById once and stores the result under the boxed id. A null
     * result is stored too, but since get then returns null, the next call searches again.
     */
    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

}
