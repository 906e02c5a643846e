package com.melvozo.editor.totd.config;

/**
 * Process-wide switches: non-VIP mode (off once a VIP user is saved) and whether ads are shown.
 */
public class AppState {
    public static boolean nonVipMode = true;
    /**
     * Off by default, so no ad point shows anything until this is set.
     */
    public static boolean showAd = false;
}
