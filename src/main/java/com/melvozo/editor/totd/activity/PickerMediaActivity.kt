/*
 * Shows a four-column grid of local images, videos or audio, chosen by the "type" extra, and
 * returns the user's picks. Once storage permission is granted, the matching MediaQueryUtils
 * loader fills the adapter and the empty view is updated. If permission is denied, the empty view
 * offers a button to the system permission screen, and coming back from that screen reloads.
 * Confirming checks the selection against the minimum and sends it back as the "pickerMedia" extra
 * with RESULT_OK.
 */
package com.melvozo.editor.totd.activity

import android.Manifest
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.ViewIds
import com.melvozo.editor.totd.adapter.MediaPickerAdapter
import com.melvozo.editor.totd.base.BaseActivity
import com.melvozo.editor.totd.entity.MediaModel
import com.melvozo.editor.totd.util.MediaQueryUtils
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

class PickerMediaActivity : BaseActivity() {
    private lateinit var adapter: MediaPickerAdapter
    private var mediaType = 1 // 1-图片 2-视频 其他-音频
    /**
     * Set in initData and reused in the empty, error and permission messages.
     */
    private lateinit var title: String
    /**
     * Handed only to the adapter; this class checks minCount itself on submit.
     */
    private var maxCount = 1 // 最大
    private var minCount = 1 // 最小

    private val topBar: QMUITopBarLayout
        get() = findViewById(ViewIds.top_bar)

    private val emptyView: QMUIEmptyView
        get() = findViewById(ViewIds.empty_view)

    private val recyclerView: RecyclerView
        get() = findViewById(ViewIds.recycler_picker_media)

    override fun getLayoutId(): Int {
        return R.layout.activity_picker_media
    }

    override fun initData() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("确定", R.id.top_bar_right_text).setOnClickListener { submitSelection() }
        mediaType = intent.getIntExtra("type", mediaType)
        title = when (mediaType) {
            1 -> "图片"
            2 -> "视频"
            else -> "音频"
        }
        topBar.setTitle(title)
        maxCount = intent.getIntExtra("max", maxCount)
        minCount = intent.getIntExtra("min", minCount)
        // The adapter starts empty and gets its items when a loader calls back.
        adapter = MediaPickerAdapter(ArrayList(), maxCount)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = adapter
        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        XXPermissions.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).request(object : OnPermissionCallback {
            override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                // Loading needs both permissions; a partial grant shows the same denied view as a
                // refusal.
                if (allGranted) {
                    when (mediaType) {
                        1 -> loadImages()
                        2 -> loadVideos()
                        else -> loadAudios()
                    }
                } else {
                    showStoragePermissionDenied()
                }
            }

            override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                showStoragePermissionDenied()
            }
        })
    }

    private fun loadAudios() {
        MediaQueryUtils.loadAudios(this, object : MediaQueryUtils.OnMediaLoadedListener {
            override fun onLoaded(audios: ArrayList<MediaModel>) {
                // The data is set before updateEmptyView so that it reads the new item count.
                adapter.setData(audios)
                updateEmptyView()
            }
        })
    }

    private fun loadImages() {
        MediaQueryUtils.loadImages(this, object : MediaQueryUtils.OnMediaLoadedListener {
            override fun onLoaded(images: ArrayList<MediaModel>) {
                adapter.setData(images)
                updateEmptyView()
            }
        })
    }

    private fun loadVideos() {
        MediaQueryUtils.loadVideos(this, object : MediaQueryUtils.OnMediaLoadedListener {
            override fun onLoaded(videos: ArrayList<MediaModel>) {
                adapter.setData(videos)
                updateEmptyView()
            }
        })
    }

    private fun updateEmptyView() {
        if (adapter.itemCount > 0) emptyView.hide()
        else emptyView.show(false, "暂无$title", null, null, null)
    }

    private fun submitSelection() {
        // An empty selection and a selection below minCount get separate messages on the top bar.
        if (adapter.getSelectedList().isEmpty()) {
            showTimedErrorTip(topBar, "请选择$title")
            return
        } else if (adapter.getSelectedList().size < minCount) {
            // Images are counted with 张 and everything else with 个; with minCount 3 and two images
            // picked, the tip reads 最少3张图片.
            val unit = if (mediaType == 1) "张" else "个"
            showTimedErrorTip(topBar, "最少$minCount$unit$title")
            return
        }
        val intent = Intent()
        intent.putExtra("pickerMedia", adapter.getSelectedList())
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * This runs on return from the system permission screen. When both permissions are now held,
     * it reloads the media of the screen's type.
     */
    override fun onSystemPermissionReturn() {
        super.onSystemPermissionReturn()
        if (XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Shows a loading state until the loader's callback replaces it through
            // updateEmptyView.
            emptyView.show(true, "正在加载...", null, null, null)
            if (mediaType == 1) loadImages() else if (mediaType == 2) loadVideos() else loadAudios()
        }
    }

    private fun showStoragePermissionDenied() {
        // The button opens the system permission screen; onSystemPermissionReturn reloads when the
        // user comes back holding both permissions.
        emptyView.show(false, "未授予访问存储权限，无法访问本地${title}！", "", "去授权",
            View.OnClickListener {
                XXPermissions.startPermissionActivity(this@PickerMediaActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            })
    }
}
