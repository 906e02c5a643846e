/*
 * Shows the images passed in the intent as horizontal pages, lets the user pick png, jpg or webp
 * from a popup list, and passes each image through a BitmapUtils save call for that format.
 * initData wires everything up. The page reported by the scroll listener sets pageIndex, which
 * controls whether the arrow buttons are visible and where they scroll. The popup writes
 * formatIndex, which the convert button reads to choose one of the three conversion methods. Each
 * conversion decodes every path in mediaList on a new thread, then goes back to the UI thread to
 * show a toast and finish the activity.
 */
package com.melvozo.editor.totd.activity

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.melvozo.editor.totd.R
import com.melvozo.editor.totd.adapter.MediaImageAdapter
import com.melvozo.editor.totd.ad.BaseTopBarActivity
import com.melvozo.editor.totd.entity.MediaModel
import com.melvozo.editor.totd.util.BitmapUtils
import com.melvozo.editor.totd.util.ScrollPageListener
import com.melvozo.editor.totd.util.ToastUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaButton
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

class FormatconversionActivity : BaseTopBarActivity() {
    override fun getLayoutId(): Int =
        R.layout.activity_formatconversion
    /**
     * Position chosen in the popup list: 0 png, 1 jpg, 2 webp. It starts at 0, so png is used if
     * the popup is never opened.
     */
    private var formatIndex = 0
    /**
     * Last page reported by onPageSelected; the arrow buttons scroll one page before or after it.
     */
    private var pageIndex = 0
    private var formatPopup: QMUIPopup? = null
    private var mediaList=ArrayList<MediaModel>()
    override fun initData() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("格式转换")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        mediaList = intent.getParcelableArrayListExtra<MediaModel>("mediaList") as ArrayList<MediaModel>
        // The pager opens on page 0, so the left arrow starts hidden. With a single image there is
        // no next page, so the right arrow is hidden as well.
        if (mediaList != null) {
            findViewById<TextView>(R.id.tv_num).setText(mediaList.size.toString())
            findViewById<QMUIAlphaImageButton>(R.id.qib_left).setVisibility(View.GONE)
            if (mediaList.size==1){
                findViewById<QMUIAlphaImageButton>(R.id.qib_right).setVisibility(View.GONE)
            }
        }
        val imgAdapter = MediaImageAdapter(mediaList)
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv).setLayoutManager(linearLayoutManager)
        findViewById<RecyclerView>(R.id.rv).setAdapter(imgAdapter)
        //将RecyclerView设置为像ViewPager一样分页滑动
        val pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.rv))
        // The listener is given the snap helper so it can report whole pages; only onPageSelected
        // does anything here.
        findViewById<RecyclerView>(R.id.rv).addOnScrollListener(ScrollPageListener(pagerSnapHelper, object :ScrollPageListener.ScrollListener{
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }

            override fun onPageSelected(position: Int) {
                pageIndex = position
                // With 3 images, page 0 hides the left arrow, page 2 hides the right arrow, and
                // page 1 shows both.
                if (pageIndex == 0) {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_left).setVisibility(View.GONE)
                } else {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_left).setVisibility(View.VISIBLE)
                }
                if (pageIndex == imgAdapter.itemCount - 1) {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_right).setVisibility(View.GONE)
                } else {
                    findViewById<QMUIAlphaImageButton>(R.id.qib_right).setVisibility(View.VISIBLE)
                }

            }
        }))

        // Page 0 hides the left arrow and the last page hides the right arrow, so a click normally
        // targets an existing position.
        findViewById<QMUIAlphaImageButton>(R.id.qib_left).setOnClickListener {
            findViewById<RecyclerView>(R.id.rv).smoothScrollToPosition(pageIndex - 1)
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_right).setOnClickListener {
            findViewById<RecyclerView>(R.id.rv).smoothScrollToPosition(pageIndex + 1)
        }
        findViewById<TextView>(R.id.tv_format).setOnClickListener {
            // The order of this list must match the branches of the when block in the convert
            // button.
            val arrayList = ArrayList<String>()

            arrayList.add("png")
            arrayList.add("jpg")
            arrayList.add("webp")
            val itemOnClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    formatIndex =position
                    findViewById<TextView>(R.id.tv_format).setText(arrayList[position])
                    // formatPopup holds the value returned by show below, so the item listener can
                    // close the popup it belongs to.
                    formatPopup?.dismiss()
                }

            val arrayAdapter = ArrayAdapter<String>(activity, R.layout.simple_list_item, arrayList)
            // The popup is 90dp wide and at most 300dp high, both converted to pixels for this
            // device.
            val listPopup = QMUIPopups.listPopup(
                activity,
                QMUIDisplayHelper.dp2px(activity, 90),
                QMUIDisplayHelper.dp2px(activity, 300),
                arrayAdapter,
                itemOnClickListener
            )

            listPopup.animStyle(3)
            listPopup.preferredDirection(0)
            listPopup.shadow(true)
            listPopup.offsetYIfTop(QMUIDisplayHelper.dp2px(activity, 5))
            listPopup.skinManager(QMUISkinManager.defaultInstance(activity))
            // Closing the popup runs no extra action.
            listPopup.onDismiss(EmptyDismissListener)


            formatPopup = listPopup.show(findViewById<TextView>(R.id.tv_format))
        }


        findViewById<QMUIAlphaButton>(R.id.btn_convert).setOnClickListener {

            // Values other than 0, 1 or 2 match no branch, and nothing is converted.
            when (formatIndex){
                0->{

                    convertToPng()
                }
                1->{
                    convertToJpg()

                }
                2->{
                    convertToWebp()
                }

            }
        }


        // initAd runs before loadAd fills the ad container.
        initAd()
        loadAd(findViewById<FrameLayout>(R.id.ad_container))

    }

    /**
     * The loading dialog is shown first. The decoding and saving run on a new thread, and the
     * toast and finish must go through runOnUiThread because they touch the UI.
     */
    fun convertToJpg() {
            showLoadingDialog("转换中")
        Thread(Runnable {
                for (model in mediaList) {
                    val bitmap = BitmapUtils.decodeFile(model.path)
                    BitmapUtils.saveJpgToDefaultDir(activity, bitmap)
                }
                runOnUiThread {
                    ToastUtils.showToast("转换成功,已保存到相册")

                    finish()
                }

        }).start()
    }

    /**
     * Same flow as convertToJpg, but each bitmap is saved as png and the loading dialog is
     * dismissed before the toast.
     */
    fun convertToPng() {
        showLoadingDialog("转换中")
        Thread(Runnable {

            for (model in mediaList) {
                val bitmap = BitmapUtils.decodeFile(model.path)
                BitmapUtils.savePngToDefaultDir(activity, bitmap)
            }
            runOnUiThread {
                dismissLoadingDialog()
                ToastUtils.showToast("转换成功")

                finish()
            }
        }).start()
    }

    /**
     * Same flow as convertToJpg, but each decoded bitmap is saved as webp.
     */
    fun convertToWebp() {
        showLoadingDialog("转换中")

        Thread(Runnable {
            for (model in mediaList) {
                val bitmap = BitmapUtils.decodeFile(model.path)
                BitmapUtils.saveWebpToDefaultDir(activity, bitmap)
            }
            runOnUiThread {

                    ToastUtils.showToast("转换成功")

                finish()
            }
        }).start()
    }
}
