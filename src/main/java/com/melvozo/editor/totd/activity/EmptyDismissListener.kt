/*
 * A popup dismiss listener whose callback does nothing when the popup closes.
 */
package com.melvozo.editor.totd.activity

import android.widget.PopupWindow

internal object EmptyDismissListener : PopupWindow.OnDismissListener {
    override fun onDismiss() {
    }
}
