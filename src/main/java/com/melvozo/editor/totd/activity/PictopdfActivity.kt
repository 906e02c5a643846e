/*
 * Builds a PDF from the images passed in the intent, saves it under the app's pictures directory,
 * and shows it. All the work happens in initData in a fixed order: collect the paths, write the
 * PDF, register it with the media store, then render it in the PDF view. If writing fails, the
 * screen closes with a toast before any view is filled. The path label copies the file path to the
 * clipboard when tapped, and the done button closes the screen.
 */
package com.melvozo.editor.totd.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.github.barteksc.pdfviewer.PDFView
import com.melvozo.editor.totd.App
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.ViewIds
import com.melvozo.editor.totd.ad.BaseTopBarActivity
import com.melvozo.editor.totd.entity.MediaModel
import com.melvozo.editor.totd.util.FileUtils
import com.melvozo.editor.totd.util.MediaQueryUtils
import com.melvozo.editor.totd.util.PdfUtils
import com.melvozo.editor.totd.util.ToastUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.io.File

class PictopdfActivity : BaseTopBarActivity() {

    private var clipboardManager: ClipboardManager? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_pictopdf
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).apply {
            setTitle("图片转PDF")
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        val mediaList = intent.getParcelableArrayListExtra<MediaModel>("mediaList") as ArrayList<MediaModel>
        val images = ArrayList<String>()
        for (model in mediaList) {
            images.add(model.path)
        }

        val dir = App.getContext().picturesPath
        // A timestamp-based name gives each conversion its own file in the same directory.
        val fullPath = "$dir/${FileUtils.createTimestampName()}.pdf"

        // The PDF is written inline, before the rest of the setup, and a false result ends the
        // activity before any view or listener is set up.
        if (!PdfUtils.imagesToPdf(images, fullPath)) {
            ToastUtils.showToast("生成失败")
            finish()
            return
        }
        findViewById<TextView>(ViewIds.tv_path).text = "PDF文件地址:$fullPath"
        // Registering the file with the media store lets other apps see the new PDF.
        MediaQueryUtils.scanMediaFile(activity, fullPath)
        showPdf(
            File(
                fullPath,
            ),
        )
        findViewById<QMUIAlphaButton>(ViewIds.btn_done).setOnClickListener {
            finish()
            ToastUtils.showToast("PDF已保存到:$fullPath")
        }
        findViewById<TextView>(ViewIds.tv_path).setOnClickListener {
            // The clipboard service is fetched on the first tap and kept for later taps; the
            // copied text is the bare path without the label prefix.
            if (clipboardManager == null) {
                clipboardManager = getSystemService(
                    Context.CLIPBOARD_SERVICE,
                ) as ClipboardManager
            }
            if (clipboardManager != null) {
                clipboardManager?.setPrimaryClip(
                    ClipData.newPlainText(
                        null,
                        fullPath,
                    ),
                )
            }
            Toast.makeText(
                this@PictopdfActivity,
                "复制成功！",
                Toast.LENGTH_SHORT,
            ).show()
        }
        initAd()
        loadAd(findViewById<FrameLayout>(ViewIds.ad_container))
    }

    /**
     * Shows the file as a vertically scrolling document starting at the first page, with
     * double-tap zoom and antialiasing. It also turns off annotation rendering and the scroll
     * handle, uses no password, and puts no spacing between pages.
     */
    fun showPdf(path: File) {
        findViewById<PDFView>(ViewIds.pdf_view)
            .fromFile(path)
            .apply {
                enableSwipe(true)
                swipeHorizontal(false)
                enableDoubletap(true)
                defaultPage(0)
                enableAnnotationRendering(false)
                password(null)
                scrollHandle(null)
                enableAntialiasing(true)
                spacing(0)
                load()
            }
    }
}
