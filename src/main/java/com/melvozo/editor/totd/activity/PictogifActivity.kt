/*
 * Turns a list of chosen images into a GIF and shows the result. initData reads the images' paths
 * from the intent and hands them to a presenter. Through the GifCallback methods, the presenter
 * then drives the rest: a frames update starts GIF creation under a loading dialog. On success,
 * the finished file is registered with the media store and displayed; on failure, a toast is
 * shown, and in both cases the dialog is dismissed.
 */
package com.melvozo.editor.totd.activity

import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.ViewIds
import com.melvozo.editor.totd.ad.BaseTopBarActivity
import com.melvozo.editor.totd.entity.MediaModel
import com.melvozo.editor.totd.util.MediaQueryUtils
import com.melvozo.editor.totd.util.ToastUtils
import com.melvozo.editor.totd.gif.GifCallback
import com.melvozo.editor.totd.gif.GifPresenter
import com.qmuiteam.qmui.alpha.QMUIAlphaButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class PictogifActivity : BaseTopBarActivity(), GifCallback {

    private val converter: GifPresenter? = GifPresenter(this)
    override fun getLayoutId(): Int {
        return R.layout.activity_pictogif
    }

    override fun onFramesUpdated() {
        showLoadingDialog("转换中")
        // Runs after the presenter reports its frames, so creation always follows addPaths in
        // initData.
        converter!!.createGif(300, 480, 640)
    }

    override fun onGifFinished(success: Boolean) {
        Log.i("LHD", "finishCreate: $success")
        if (success) {
            // The file is scanned into the media store before it is loaded into the view, and the
            // dialog is dismissed only after both steps.
            converter?.let {
                MediaQueryUtils.scanMediaFile(this, it.gifPath)
                Glide.with(this).load(
                    it.gifPath,
                ).into(
                    findViewById<ImageView>(ViewIds.iv_gif),
                )
                dismissLoadingDialog()
            }
            if (converter != null) {
                Log.i("LHD", "gif path:" + converter.gifPath)
            }
        } else {
            Toast.makeText(
                this, "生成失败",
                Toast.LENGTH_SHORT,
            ).show()
            dismissLoadingDialog()
        }
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).apply {
            setTitle("图片转GIF")
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        // The caller must supply a "mediaList" extra, because a missing one makes this cast throw.
        val mediaList = intent.getParcelableArrayListExtra<MediaModel>("mediaList") as ArrayList<MediaModel>
        val paths = ArrayList<String>()
        for (model in mediaList) {
            paths.add(model.path)
        }
        converter?.frames
        // Handing over the paths is what leads the presenter to call onFramesUpdated, and that
        // call starts the conversion.
        converter?.addPaths(paths)
        findViewById<QMUIAlphaButton>(ViewIds.btn_done).setOnClickListener {
            finish()
            ToastUtils.showToast("Gif转换成功,已保存到相册")
        }
        initAd()
        loadAd(findViewById<FrameLayout>(ViewIds.ad_container))
    }
}
