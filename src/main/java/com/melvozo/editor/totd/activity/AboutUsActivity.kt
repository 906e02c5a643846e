/*
 * Fills the about screen with a top bar whose back button closes it, and puts the package's
 * version name into the app_version string.
 */
package com.melvozo.editor.totd.activity

import android.widget.TextView
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * Shows the app's name and version.
 */
class AboutUsActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(R.id.top_bar).apply {
            setTitle(R.string.about_us)
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        // Flag 0 asks for no extra package data, since only versionName is read.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.app_version, versionName)
    }
}
