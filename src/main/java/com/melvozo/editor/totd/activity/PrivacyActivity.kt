/*
 * Shows one of three fixed agreement texts, chosen by the type extra; start builds the intent that
 * carries that extra.
 */
package com.melvozo.editor.totd.activity

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * Shows one agreement text: 0 privacy policy, 1 user agreement, 2 VIP agreement.
 */
class PrivacyActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy
    }

    override fun initData() {
        // A missing extra means 0, the privacy policy; the value must be 0, 1 or 2 because it
        // indexes both tables.
        val type = intent.getIntExtra("type", 0)
        findViewById<QMUITopBarLayout>(R.id.top_bar).apply {
            setTitle(TITLES[type])
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.tv_content).setText(TEXTS[type])
    }

    companion object {
        /**
         * TITLES and TEXTS are parallel, so one index gives a matching title and body; for
         * example, 2 gives the VIP agreement and its text.
         */
        private val TITLES = intArrayOf(R.string.privacy_policy, R.string.user_agreement, R.string.vip_agreement)
        private val TEXTS = intArrayOf(R.string.privacy_policy_text, R.string.user_agreement_text, R.string.vip_agreement_text)

        fun start(context: Context, type: Int) {
            context.startActivity(Intent(context, PrivacyActivity::class.java).putExtra("type", type))
        }
    }
}
