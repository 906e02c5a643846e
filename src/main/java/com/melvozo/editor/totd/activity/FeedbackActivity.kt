package com.melvozo.editor.totd.activity

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * Takes a feedback text; an empty one gives a tip and the screen stays open.
 */
class FeedbackActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(R.id.top_bar).apply {
            setTitle(R.string.feedback)
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        findViewById<View>(R.id.btn_submit).setOnClickListener {
            if (findViewById<EditText>(R.id.et_feedback).text.isBlank()) {
                Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
