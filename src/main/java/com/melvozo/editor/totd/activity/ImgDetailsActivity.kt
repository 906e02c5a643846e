/*
 * Pages through a list of media so the user can change a selection, then returns that selection to
 * the caller. launch packs the lists, counts and start position into the intent and registers a
 * result launcher. initData reads these back, fills the VideoSelectAdapter and scrolls to the
 * start position. The adapter reports page changes through onPageSelected, which keeps selectedPos
 * and the title current. The finish button checks the selection against minCount and returns it
 * with selectedPos, and PickerResultCallback passes both to the caller.
 */
package com.melvozo.editor.totd.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.adapter.VideoSelectAdapter
import com.melvozo.editor.totd.base.BaseActivity
import com.melvozo.editor.totd.entity.MediaModel
import com.melvozo.editor.totd.view.SlidingRecyclerView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.util.UUID

class ImgDetailsActivity : BaseActivity(), VideoSelectAdapter.OnPageSelectedListener {
    /**
     * These defaults apply only when the "max" or "min" extra is missing.
     */
    private var maxCount  = 1
    private var minCount = 1
    /**
     * Other classes can read this, but only this activity changes it.
     */
    var selectedPos = 0
        private set
    var adapter: VideoSelectAdapter? = null
        private set
    private val allMedia = ArrayList<MediaModel>()
    private var pickedMedia = ArrayList<MediaModel>()

    override fun getLayoutId(): Int =
        R.layout.activity_img_detail

    override fun initData() {
        maxCount = intent.getIntExtra("max", maxCount)
        pickedMedia = intent.getParcelableArrayListExtra<MediaModel>("pickerMedia") as ArrayList<MediaModel>
        minCount = intent.getIntExtra("min", minCount)
        // The key spelling must match launch exactly, or the start position silently becomes 0.
        selectedPos = intent.getIntExtra("sleectpos", 0)
        // The activity is both the adapter's context and its page listener, so page changes arrive
        // in onPageSelected.
        adapter =
            VideoSelectAdapter(this, maxCount, this)
        findViewById<SlidingRecyclerView>(R.id.content_rv).setAdapter(adapter)

        val listExtra = intent.getParcelableArrayListExtra<MediaModel>("allMedia")
        if (null != listExtra) {
            allMedia.addAll(listExtra)
        }
        // The previously picked items are handed over before the full list is set.
        adapter!!.setSelectedList(pickedMedia)
        adapter!!.setData(allMedia)
        findViewById<SlidingRecyclerView>(R.id.content_rv).scrollToPosition(selectedPos)

        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        val rightTextButton = findViewById<QMUITopBarLayout>(R.id.topbar).addRightTextButton("完成", R.id.top_bar_right_text)
        rightTextButton.setTextColor(resources.getColor(R.color.white))
        rightTextButton.setOnClickListener(View.OnClickListener {
            // An empty selection is checked first, so with minCount 1 the user sees the "请选择" tip
            // instead of the minimum-count tip.
            if (adapter!!.getSelectedList().isEmpty()) {
                showTimedErrorTip(findViewById(R.id.topbar), "请选择" + getTitle())
                return@OnClickListener
            }
            if (adapter!!.getSelectedList().size < minCount) {
                showTimedErrorTip(findViewById(R.id.topbar), "最少" + minCount + "张" + getTitle())
                return@OnClickListener
            }
            val intent = Intent()
            // The keys "pickerMedia" and "pos" must match the ones PickerResultCallback reads.
            intent.putExtra("pickerMedia", adapter!!.getSelectedList())
            intent.putExtra("pos", selectedPos)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    override fun onPageSelected(position: Int) {
        selectedPos = position
        // For example, position 0 of 5 items shows "1/5".
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle((selectedPos + 1).toString() + "/" + allMedia.size)
    }

    interface PickerCallback {
        fun onMediaPicked(pickedMedia: ArrayList<MediaModel>, pos: Int)// pick完成后的回调
    }

    companion object {
        // 打开图片详情页，选择完成后通过pickerCallback返回结果
        fun launch(
            activity: ComponentActivity?,
            allMedia: ArrayList<MediaModel>,
            selectedMedia: ArrayList<MediaModel>,
            position: Int,
            minCount: Int,
            maxCount: Int,
            pickerCallback: PickerCallback?
        ) {
            // A null activity returns without launching anything.
            if (activity == null) return
            val intent = Intent(
                activity,

                ImgDetailsActivity::class.java
            )
            intent.putExtra("max", maxCount)
            intent.putExtra("min", minCount)
            // This key must match the one read in initData.
            intent.putExtra("sleectpos", position)
            intent.putExtra("allMedia", allMedia)
            intent.putExtra("pickerMedia", selectedMedia)
            // The result is registered through the activity's result registry on every call, which
            // is allowed after the activity has started. The callback receives only OK results.
            activity.activityResultRegistry.register(
                UUID.randomUUID().toString(),
                ActivityResultContracts.StartActivityForResult(),
                PickerResultCallback(pickerCallback)
            ).launch(intent)
        }
    }
}
