package com.melvozo.editor.totd.ad;

import android.view.View;
import android.view.ViewGroup;

import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.common.UserManager;
import com.melvozo.editor.totd.config.AppState;

/**
 * Screen with the banner ad points. The ad service is a plain stand-in: the banner container is
 * shown only while ads are on and the user is not VIP.
 */
public abstract class BaseTopBarActivity extends BaseActivity {

    protected void initAd() {
        // The stand-in ad service needs no set-up.
    }

    protected void loadAd(ViewGroup container) {
        // This is checked on every call, so a user who has become VIP gets no banner on the next
        // load.
        boolean show = AppState.showAd && !UserManager.getInstance().isVip();
        // GONE rather than INVISIBLE, so the empty container takes no layout space.
        container.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
