package com.melvozo.editor.totd.common;

import android.util.Log;

import com.melvozo.editor.totd.base.BaseFragment;
import com.melvozo.editor.totd.config.AppState;

/**
 * Tab fragment with the ad point that follows the choice of a feature.
 */
public abstract class BaseTabFragment extends BaseFragment {

    /**
     * The ad service is a plain stand-in: it only logs the interstitial it would show, and shows
     * nothing while ads are off or the user is VIP.
     */
    protected void onFeatureClicked() {
        // This is the same rule the banner follows: nothing while ads are off or the user is VIP.
        if (!AppState.showAd || UserManager.getInstance().isVip()) {
            return;
        }
        Log.i("Ad", "interstitial");
    }
}
