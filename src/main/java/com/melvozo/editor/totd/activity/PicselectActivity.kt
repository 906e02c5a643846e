/*
 * Lets the user pick one or more local images from a grid, then either returns the selection to
 * the caller, opens a preview, or opens the editor for one image. A caller starts it through
 * launch, which passes min and max counts as extras and registers a result callback;
 * confirmSelection writes the chosen list back under the same "pickerMedia" key that the callback
 * reads. The image grid fills only after storage permission is granted, either right away in
 * initData or later in onSystemPermissionReturn. Both paths call loadMedia, which sets both the
 * adapter's data and mediaList.
 */
package com.melvozo.editor.totd.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.ViewIds
import com.melvozo.editor.totd.adapter.MediaPickerAdapter
import com.melvozo.editor.totd.base.BaseActivity
import com.melvozo.editor.totd.entity.MediaModel
import com.melvozo.editor.totd.util.MediaQueryUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity
import java.util.UUID

class PicselectActivity : BaseActivity() {
    private lateinit var adapter: MediaPickerAdapter
    /**
     * Index of the current item, copied from the adapter before preview or edit and updated when
     * the preview screen reports back.
     */
    private var selectedPosition = 0
    /**
     * Full list of loaded images; it stays empty until loadMedia delivers, so index checks against
     * it fail before then.
     */
    private var mediaList = ArrayList<MediaModel>()
    /**
     * Defaults used when the launching intent carries no "max" or "min" extra.
     */
    private var maxCount = 1
    private var minCount = 1
    /**
     * Receives the non-empty selection once the picker finishes with RESULT_OK.
     */
    interface OnMediaSelectedListener {
        fun onMediaSelected(mediaList: ArrayList<MediaModel>)
    }

    // Hands the picked media to the listener when the picker returns a non-empty selection.
    private class PicselectResultCallback(private val listener: OnMediaSelectedListener?) :
        ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data ?: return
                // This key must match the one confirmSelection uses when it builds the result
                // intent.
                val mediaList = data.getParcelableArrayListExtra<MediaModel>("pickerMedia")
                if (!mediaList.isNullOrEmpty()) {
                    listener?.onMediaSelected(mediaList)
                }
            }
        }
    }
    companion object {
        /**
         * Each call registers a new result launcher through the activity's result registry before
         * launching. A null activity makes the call do nothing.
         */
        fun launch(
            activity: ComponentActivity?,
            minCount: Int,
            maxCount: Int,
            listener: OnMediaSelectedListener?,
        ) {
            activity ?: return
            val intent = Intent(activity, PicselectActivity::class.java)
            intent.putExtra("max", maxCount)
            intent.putExtra("min", minCount)
            val callback = PicselectResultCallback(listener)
            // A random key gives every call its own registry entry, so repeated launches do not
            // collide on one key.
            val launcher = activity.activityResultRegistry.register(
                UUID.randomUUID().toString(),
                ActivityResultContracts.StartActivityForResult(),
                callback,
            )
            launcher.launch(intent)
        }

    }
    override fun getLayoutId(): Int {
        return R.layout.activity_picselect
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).apply {
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
            val button = addRightTextButton("取消", R.id.top_bar_right_text)
            button.setTextColor(this@PicselectActivity.resources.getColor(R.color.white))
            button.setOnClickListener {
                finish()
            }
            setTitle("选择照片")
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
        }
        // These read the extras written by launch; the adapter below is built with the resulting
        // maxCount, so they must be read first.
        maxCount = intent.getIntExtra("max", maxCount)
        minCount = intent.getIntExtra("min", minCount)
        // The adapter starts with no items and is filled by loadMedia once permission is granted.
        adapter = MediaPickerAdapter(ArrayList(), maxCount)
        // The grid has four columns, and change animations are off so that refreshing an item
        // redraws it in place.
        findViewById<RecyclerView>(ViewIds.recycler_picker_media).apply {
            layoutManager = GridLayoutManager(this@PicselectActivity, 4)
            adapter = this@PicselectActivity.adapter
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        // Both storage permissions are requested together, and the callback decides whether to
        // load images or show the rationale.
        val permissionRequest = XXPermissions.with(this)
        permissionRequest.permission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        )
        permissionRequest.request(
            object : OnPermissionCallback {
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    showPermissionRationale()
                }

                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant is treated like a denial, so images load only when every
                    // requested permission was granted.
                    if (allGranted) {
                        loadMedia()
                    } else {
                        showPermissionRationale()
                    }
                }
            },
        )


        findViewById<QMUIAlphaTextView>(ViewIds.tv_preview).setOnClickListener {
            // The preview screen gets the full list, the current selection and the limits, and can
            // hand back an edited selection.
            selectedPosition = adapter.selectedIndex
            ImgDetailsActivity.launch(
                activity as ComponentActivity,
                mediaList,
                adapter.selectedList,
                selectedPosition,
                minCount, maxCount,
                object : ImgDetailsActivity.PickerCallback {
                    override fun onMediaPicked(
                        mediaList: ArrayList<MediaModel>,
                        selectedIndex: Int,
                    ) {
                        selectedPosition = selectedIndex
                        // The returned list replaces the adapter's selection, and a full refresh
                        // redraws every check state.
                        adapter.setSelectedList(mediaList)
                        adapter.notifyDataSetChanged()
                    }
                },
            )
        }
        findViewById<QMUIAlphaTextView>(ViewIds.tv_confirm).setOnClickListener(
            View.OnClickListener {
                confirmSelection()
            },
        )
        findViewById<QMUIAlphaTextView>(ViewIds.tv_edit).setOnClickListener(
            View.OnClickListener {
                selectedPosition = adapter.selectedIndex
                // This guards both an empty selection and the case where images have not loaded
                // yet, since mediaList is then empty.
                if (selectedPosition !in mediaList.indices) {
                    showTimedErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "请选择$title")
                    return@OnClickListener
                }
                // Only the path of the single item at the selected index is passed on, and the
                // picker closes without returning a result.
                startActivity<PiceditActivity>(
                    "picturePath" to mediaList[selectedPosition].path,
                )
                finish()
            },
        )
    }

    private fun loadMedia() {
        MediaQueryUtils.loadImages(
            this@PicselectActivity,
            object : MediaQueryUtils.OnMediaLoadedListener {
                override fun onLoaded(mediaList: ArrayList<MediaModel>) {
                    // The adapter gets its data before updateEmptyView runs, because that method
                    // decides from the adapter's item count.
                    adapter.setData(mediaList)
                    this@PicselectActivity.mediaList = mediaList
                    updateEmptyView()
                }
            },
        )
    }

    private fun updateEmptyView() {
        // The empty view is hidden when at least one image is present; otherwise it shows a
        // message built from the activity title.
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).hide()
        } else {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).show(
                false,
                "暂无$title", null, null, null,
            )
        }
    }

    private fun confirmSelection() {
        // An empty selection gets its own message first; after that, a selection below minCount is
        // rejected. For example, with minCount 3 and 2 picked, the second tip shows and nothing is
        // returned.
        if (adapter.selectedList.isEmpty()) {
            showTimedErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "请选择$title")
            return
        }
        if (adapter.selectedList.size < minCount) {
            showTimedErrorTip(
                findViewById<QMUITopBarLayout>(ViewIds.top_bar),
                "最少" + minCount + "张" + title,
            )
            return
        }

        val intent = Intent()
        // No upper-bound check is made here; the maximum is only passed to the adapter at
        // construction.
        intent.putExtra("pickerMedia", adapter.selectedList)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun showPermissionRationale() {
        findViewById<QMUIEmptyView>(ViewIds.empty_view).show(
            false,
            "未授予访问存储权限，无法访问本地" + title + "！",
            "", "去授权",
            View.OnClickListener {
                // Opens the system permission page for the same two permissions, and
                // onSystemPermissionReturn handles the return.
                XXPermissions.startPermissionActivity(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                )
            },
        )
    }

    override fun onSystemPermissionReturn() {
        super.onSystemPermissionReturn()
        // The check runs again on return, and only a full grant replaces the rationale with a
        // loading state and starts loadMedia.
        if (XXPermissions.isGranted(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        ) {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).show(true, "正在加载...", null, null, null)
            loadMedia()
        }
    }
}
