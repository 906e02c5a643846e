/*
 * Lets Luban compress a path only when the path is non-empty and does not end in .gif, in any
 * letter case.
 */
package com.melvozo.editor.totd.activity

import android.text.TextUtils

import top.zibin.luban.CompressionPredicate

import java.util.Locale

internal object NonGifFilter : CompressionPredicate {
    override fun apply(path: String?): Boolean {
        return if (TextUtils.isEmpty(path)) false else !path!!.lowercase(Locale.getDefault()).endsWith(".gif")
    }
}
