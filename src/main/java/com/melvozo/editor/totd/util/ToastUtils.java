package com.melvozo.editor.totd.util;

import android.widget.Toast;

import com.melvozo.editor.totd.App;

/**
 * ToastUtils 单例
 */
public final class ToastUtils {

    /**
     * close the constructor
     */
    private ToastUtils() {
    }

    /**
     * The single shared instance; the constructor is private.
     */
    public static final ToastUtils INSTANCE = new ToastUtils();

    /**
     * 弹出短时 Toast
     *
     * @param value 弹出的内容
     */
    public static void showToast(String value) {
        Toast.makeText(App.getInstance(), value, Toast.LENGTH_SHORT).show();
    }


}
