/*
 * Shows each MediaModel as an image in a BaseQuickAdapter list, inflating item_imag for each row
 * and loading the item's path into that row's image view with Glide.
 */
package com.melvozo.editor.totd.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.entity.MediaModel;

import java.util.List;

public class MediaImageAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public MediaImageAdapter(List<MediaModel> modelList) {
        super(R.layout.item_imag, modelList);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        ImageView iv = (ImageView) helper.getView(R.id.iv);
        // Glide's into() replaces any earlier request on the recycled view, so a reused row never
        // shows the previous item's image.
        Glide.with(getContext())
                .load(item.getPath())
                .into(iv);
    }
}
