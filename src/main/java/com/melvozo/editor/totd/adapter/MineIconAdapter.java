/*
 * Shows a list of drawable resource ids, one item_mine row each. Every Integer is set as the image
 * resource of the row's iv_item.
 */
package com.melvozo.editor.totd.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melvozo.editor.totd.R;

import java.util.List;

public class MineIconAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public MineIconAdapter(List<Integer> iconList) {
        super(R.layout.item_mine, iconList);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer icon) {
        helper.setImageResource(R.id.iv_item, icon);
    }
}
