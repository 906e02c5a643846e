/*
 * A grid adapter for picking up to maxCount media items. It registers itself as its own item-click
 * listener, so each tap reaches onItemClick, which toggles the item in selectedList and redraws
 * the grid. convert then draws every cell from that list: the pick order gives the badge number,
 * and the flag picks an audio icon or a Glide image and decides whether a duration shows. Callers
 * can read or swap the selection through the getters and setters.
 */
package com.melvozo.editor.totd.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.entity.MediaModel;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> implements OnItemClickListener {

    private final int maxCount;
    /**
     * Holds the position of the most recently added item; removing an item leaves it unchanged.
     */
    private int selectedIndex = 0;
    /**
     * Order matters here because index + 1 is the badge number. contains, indexOf and remove rely
     * on MediaModel equality.
     */
    private ArrayList<MediaModel> selectedList = new ArrayList<>();

    public MediaPickerAdapter(List<MediaModel> modelList, int maxCount) {
        super(R.layout.item_picker_media, modelList);
        // Registers this adapter as its own item-click listener, so onItemClick receives the taps.
        setOnItemClickListener(this);
        this.maxCount = maxCount;
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 iv = (QMUIRadiusImageView2) helper.getView(R.id.qiv2_item);
        // Flag 1 items show a fixed audio icon, centred without cropping. All other flags load the
        // path with Glide and crop it to fill the cell.
        if (item.getFlag() == 1) {
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setImageResource(R.drawable.icon_audio);
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext())
                    .load(item.getPath())
                    .into(iv);
        }
        TextView rb1 = (TextView) helper.getView(R.id.rb_item1);
        // The radio button is hidden, and the rb_item1 TextView serves as the visible numbered
        // badge.
        helper.setGone(R.id.rb_item, true);
        if (selectedList.contains(item)) {
            rb1.setBackgroundResource(R.mipmap.select);
            // For example, the third item picked shows "3"; after the first pick is removed, it
            // shows "2".
            rb1.setText("" + (selectedList.indexOf(item) + 1));
        } else {
            rb1.setBackgroundResource(R.mipmap.un_select);
            rb1.setText("");
        }
        RadioButton rb = (RadioButton) helper.getView(R.id.rb_item);
        rb.clearFocus();
        // The hidden radio is still set to match the selection, so it reports the same state as
        // the badge.
        rb.setChecked(selectedList.contains(item));

        TextView tvTime = (TextView) helper.getView(R.id.tv_item);
        // The duration label shows for every flag except 0, so both audio and video items show it.
        if (item.getFlag() == 0) {
            tvTime.setVisibility(View.GONE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(item.getDuration());
        }
    }

    public ArrayList<MediaModel> getSelectedList() {
        return selectedList;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The list is replaced by reference and the grid is not redrawn, so callers must call
     * notifyDataSetChanged themselves.
     */
    public void setSelectedList(ArrayList<MediaModel> selectedList) {
        this.selectedList = selectedList;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        MediaModel model = getItem(position);
        // Tapping a picked item deselects it, which frees a slot and shifts the badge numbers of
        // all later picks down by one.
        if (selectedList.contains(model)) {
            selectedList.remove(model);
        } else {
            // At the limit a new pick is refused with a dialog. The dialog names the count and a
            // unit word chosen by flag: 0 gives images, 1 gives audio and any other flag gives
            // video. For example, with maxCount 9 the tenth pick shows the dialog and nothing is
            // added.
            if (selectedList.size() >= maxCount) {
                String type = "";
                if (model.getFlag() == 0) {
                    type = "张图片";
                } else if (model.getFlag() == 1) {
                    type = "个音频";
                } else {
                    type = "个视频";
                }
                QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getContext());
                builder.setMessage("最多" + this.maxCount + type + "！");
                builder.addAction("确定", (dialog, which) -> dialog.dismiss());
                builder.show();
                return;
            }
            selectedList.add(model);
            selectedIndex = position;
        }
        // The whole grid is redrawn because one add or remove can change the badge number of every
        // other picked cell.
        notifyDataSetChanged();
    }
}
