package com.melvozo.editor.totd.adapter;

import com.chad.library.a.a.a;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melvozo.editor.totd.R;

import java.util.List;

/**
 * Each item is an Integer drawable resource id, shown in iv_item.
 */
public class MineIconAdapter extends a<Integer, BaseViewHolder> {

    public MineIconAdapter(List<Integer> iconList) {
        super(R.layout.item_mine, iconList);
    }

    @Override
    protected void h(BaseViewHolder helper, Integer icon) {
        helper.setImageResource(R.id.iv_item, icon);
    }
}
