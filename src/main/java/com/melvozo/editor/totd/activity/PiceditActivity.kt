/*
 * Loads the picture named by the "picturePath" extra into a BeautifyImageView and lets the user
 * paint on it, rotate it, crop it and save it, optionally recompressing the saved file with Luban.
 * Taps on the bottom buttons all go to one click handler. That handler switches the image view
 * between paint and crop mode and swaps the paint or crop fragment into the shared edit container.
 * The fragments call back into the public methods here to confirm a paint, apply a crop, or change
 * modes and brush settings.
 */
package com.melvozo.editor.totd.activity

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import com.muzhi.camerasdk.library.utils.PhotoUtils
import com.melvozo.editor.totd.App
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.ViewIds
import com.melvozo.editor.totd.base.BaseActivity
import com.melvozo.editor.totd.base.BaseFragment
import com.melvozo.editor.totd.fragment.CropFragment
import com.melvozo.editor.totd.fragment.PaintFragment
import com.melvozo.editor.totd.util.MediaQueryUtils
import com.melvozo.editor.totd.util.ToastUtils
import com.melvozo.editor.totd.view.BeautifyImageView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.yyx.beautifylib.view.CropImageView

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import java.io.File

class PiceditActivity : BaseActivity(), View.OnClickListener {

    /**
     * Each fragment is created on first use and then kept, so reopening a panel reuses the same
     * instance and its state.
     */
    private var cropFragment: CropFragment? = null
    private var paintFragment: PaintFragment? = null
    /**
     * The fragment last put in the edit container; showFragment hides it when a different one is
     * shown.
     */
    private var currentFragment: BaseFragment? = null
    private var compressEnabled = false// true - 压缩
    private var picturePath = ""

    private val topBar: QMUITopBarLayout
        get() = findViewById(ViewIds.top_bar)

    private val beautifyImageView: BeautifyImageView
        get() = findViewById(ViewIds.beautify_image_view)

    override fun getLayoutId(): Int {
        return R.layout.activity_picedit
    }

    protected override fun initData() {
        topBar.setTitle("图片编辑")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // 缺少参数时为 "null"
        picturePath = intent.extras?.getString("picturePath").toString()
        // Only an empty string stops here, before any listener is bound or decoding starts.
        if (picturePath.isEmpty()) {
            finish()
            return
        }
        bindClickListeners()
        // Decodes the file off the main thread, then hands the bitmap to the view and closes the
        // loading dialog on the UI thread, because views may only be touched there.
        Thread {
            val bitmap = PhotoUtils.getBitmap(picturePath)
            runOnUiThread {
                dismissLoadingDialog()
                beautifyImageView.setImage(bitmap)
            }
        }.start()
    }

    private fun bindClickListeners() {
        findViewById<View>(ViewIds.cb_picture_edit1).setOnClickListener(this)
        findViewById<View>(ViewIds.cb_picture_edit2).setOnClickListener(this)
        findViewById<View>(ViewIds.cb_picture_edit3).setOnClickListener(this)
        findViewById<View>(ViewIds.cb_picture_edit4).setOnClickListener(this)
        findViewById<View>(ViewIds.tv_save).setOnClickListener(this)
        findViewById<View>(ViewIds.cb_picture_edit4).setOnClickListener(this)
    }

    /**
     * Each branch compares the tapped view to a freshly looked-up button in order, so the first
     * branch that matches wins.
     */
    override fun onClick(view: View?) {
        when (view) {

            /**
             * 涂鸦
             */
            findViewById<View>(ViewIds.cb_picture_edit1) -> {
                println("adCloseCallBack-cb_picture_edit4")
                findViewById<ImageButton>(ViewIds.cb_picture_edit1).isSelected = true
                if (paintFragment == null) {
                    paintFragment = PaintFragment()
                }
                showFragment(paintFragment!!)
                // Paint and crop mode are kept exclusive on the image view, and of the four
                // buttons only the paint button stays selected.
                beautifyImageView.isPaint(true)
                beautifyImageView.isCrop(false)
                findViewById<ImageButton>(ViewIds.cb_picture_edit2).isSelected = false
                findViewById<ImageButton>(ViewIds.cb_picture_edit3).isSelected = false
                findViewById<ImageButton>(ViewIds.cb_picture_edit4).isSelected = false
            }

            /**
             * 旋转
             */
            findViewById<View>(ViewIds.cb_picture_edit2) -> {
                rotateImage()
                hideEditPanel()
            }

            /**
             * 裁切
             */
            findViewById<View>(ViewIds.cb_picture_edit3) -> {
                println("adCloseCallBack-cb_picture_edit3")
                findViewById<ImageButton>(ViewIds.cb_picture_edit3).isSelected = true
                if (cropFragment == null) {
                    cropFragment = CropFragment()
                }
                showFragment(cropFragment!!)
                beautifyImageView.isPaint(false)
                beautifyImageView.isCrop(true)
                findViewById<ImageButton>(ViewIds.cb_picture_edit1).isSelected = false
                findViewById<ImageButton>(ViewIds.cb_picture_edit2).isSelected = false
                findViewById<ImageButton>(ViewIds.cb_picture_edit4).isSelected = false
            }

            /**
             * 压缩
             */
            findViewById<View>(ViewIds.cb_picture_edit4) -> {
                // Only flips the flag and its icon; nothing is compressed until the user saves.
                compressEnabled = !compressEnabled
                findViewById<QMUIAlphaImageButton>(ViewIds.cb_picture_edit4).setImageResource(if (compressEnabled) R.mipmap.ic_ys_s else R.mipmap.iv_ys)
            }

            findViewById<View>(ViewIds.cb_picture_edit4) -> {
                hideEditPanel()
            }

            /**
             * 保存
             */
            findViewById<View>(ViewIds.tv_save) -> {
                // The saved file is scanned first, so it shows up in the gallery even if later
                // compression fails.
                val path = beautifyImageView.save()
                MediaQueryUtils.scanMediaFile(this, path)
                // With compression on, closing waits for the success callback in compressAndSave;
                // otherwise the screen closes and the toast shows at once.
                if (compressEnabled) {
                    compressAndSave(path)
                } else {
                    finish()
                    Toast.makeText(this, "保存成功！", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showFragment(fragment: BaseFragment) {
        println("updateFragment: $fragment")
        // The transaction is built now but committed 100 ms later, together with showing the
        // container, while currentFragment is updated at once.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (fragment.isAdded) {
            fragmentTransaction.show(fragment)
        } else {
            fragmentTransaction.add(R.id.fl_picture_edit, fragment)
        }
        // Hiding the previous fragment keeps one panel visible at a time; showing the same
        // fragment again skips the hide.
        if (currentFragment != null && currentFragment != fragment) {
            fragmentTransaction.hide(currentFragment!!)
        }
        currentFragment = fragment
        findViewById<View>(ViewIds.fl_picture_edit).postDelayed({
            fragmentTransaction.commit()
            findViewById<View>(ViewIds.fl_picture_edit).visibility = View.VISIBLE
        }, 100)
    }

    /**
     * Closes whichever panel is open and leaves crop mode, but does not change paint mode or
     * currentFragment.
     */
    fun hideEditPanel() {
        findViewById<View>(ViewIds.fl_picture_edit).visibility = View.GONE
        beautifyImageView.isCrop(false)
        findViewById<QMUIAlphaImageButton>(ViewIds.cb_picture_edit3).isSelected = false
    }

    fun cropAndHide() {
        // The panel is closed first, then the view applies the crop.
        hideEditPanel()
        beautifyImageView.crop()
    }

    fun setCropMode(cropMode: CropImageView.CropMode) {
        beautifyImageView.setCropMode(cropMode)
    }

    fun setEraserMode(enable: Boolean) {
        beautifyImageView.setEraser(enable)
    }


    fun rotateImage() {
        val matrix = Matrix()
        val currentBitmap = beautifyImageView.currentBitmap
        // Each call turns the shown bitmap a further 90 degrees clockwise, swapping width and
        // height, so a 400 by 300 bitmap becomes 300 by 400.
        matrix.setRotate(90f)
        var rotateBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.width, currentBitmap.height, matrix, true)
        beautifyImageView.setImage(rotateBitmap)
    }

    fun confirmPaint() {
        // 确认涂鸦的图片
        findViewById<View>(ViewIds.fl_picture_edit).visibility = View.GONE
        // Strokes are merged into the image before paint mode is switched off.
        beautifyImageView.surePaint()
        hideEditPanel()
        beautifyImageView.isPaint(false)
    }

    fun updatePaintSize(color: Int, width: Float) {
        beautifyImageView.updatePaintView(color, width)
    }

    fun compressAndSave(newPath: String) {
        // Luban skips files under 50 KB, writes its output to the app's pictures directory and,
        // through NonGifFilter, leaves GIFs uncompressed.
        Luban.with(this).load(newPath).ignoreBy(50).setTargetDir(App.getContext().picturesPath).filter(NonGifFilter).setCompressListener(object: OnCompressListener {
            // On failure the saved file stays as it is and the screen stays open.
            override fun onError(e: Throwable?) {
                runOnUiThread {
                    dismissLoadingDialog()
                    ToastUtils.showToast("压缩失败")
                }
            }

            override fun onStart() {
                runOnUiThread { showLoadingDialog("压缩中") }
            }

            override fun onSuccess(file: File?) {
                // The uncompressed file is removed from media storage and the compressed file is
                // registered in its place before the screen closes.
                MediaQueryUtils.deleteMediaByPath(activity, newPath)
                MediaQueryUtils.scanMediaFile(activity, file?.absolutePath)
                runOnUiThread {
                    dismissLoadingDialog()
                    ToastUtils.showToast("处理成功")
                    finish()
                }
            }

        }).launch()
    }

}
