/*
 * Feedback screen: a blank text is refused locally with a toast; otherwise submit posts a form
 * with the text, and the signed-in user's name when there is one, and reads an ApiModel answer.
 * Code 200 thanks the user and closes the screen. Any other code shows the server's message, or a
 * stock failure text, under the top bar, and so does a network error.
 */
package com.melvozo.editor.totd.activity

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.base.BaseActivity
import com.melvozo.editor.totd.common.UserManager
import com.melvozo.editor.totd.loginAndVip.model.ApiModel
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import rxhttp.wrapper.param.RxHttp

/**
 * Posts a feedback text to the account service; an empty one, a refused or a failed post gives a
 * tip and the screen stays open.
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
            val content = findViewById<EditText>(R.id.et_feedback).text.toString()
            // isBlank also refuses text made only of spaces or line breaks.
            if (content.isBlank()) {
                Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            } else {
                submit(content)
            }
        }
    }

    private fun submit(content: String) {
        val topBar = findViewById<QMUITopBarLayout>(R.id.top_bar)
        val api = RxHttp.postForm("api/feedback").add("appid", "YOUR_APP_ID").add("content", content)
        UserManager.getInstance().curUser?.let { api.add("username", it.username) }
        // RxLife.toMain delivers the answer on the main thread and ends the subscription with this
        // activity, so the toasts and finish never act on a destroyed screen.
        api.asClass(ApiModel::class.java).to(RxLife.toMain(this)).subscribe({
            if (it.code == 200) {
                Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                showTimedErrorTip(topBar, it.msg ?: getString(R.string.feedback_failed))
            }
        }, {
            showTimedErrorTip(topBar, getString(R.string.feedback_failed))
        })
    }
}
