/*
 * Callback given a selected page's position and its view.
 */
package com.melvozo.editor.totd.util;

import android.view.View;

public interface OnPageSelectedListener {
    void onPageSelected(int position, View view);
}
