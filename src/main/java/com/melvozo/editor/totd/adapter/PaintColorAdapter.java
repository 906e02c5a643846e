package com.melvozo.editor.totd.adapter;

import android.view.ViewGroup;

import com.chad.library.a.a.a;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melvozo.editor.totd.R;

import java.util.List;

/**
 * Each item is an Integer colour, and the last position always uses the "more" layout.
 */
public class PaintColorAdapter extends a<Integer, BaseViewHolder> {
    public PaintColorAdapter(List<Integer> data) {
        super(R.layout.item_paint, data);
    }


    @Override
    protected BaseViewHolder E(ViewGroup parent, int viewType) {
        // viewType 1 is the one returned by q for the last position.
        if (viewType == 1) {
            return l(parent, R.layout.item_paint_more);
        }
        return super.E(parent, viewType);
    }

    // 最后一项使用“更多”布局
    @Override
    protected int q(int position) {
        if (position == getItemCount() - 1) {
            return 1;
        }
        return super.q(position);
    }

    @Override
    protected void h(BaseViewHolder helper, Integer item) {
        // Skips the last item so the "more" cell keeps its own look; x(item) finds the first
        // matching value, so a duplicate of the last colour is also skipped.
        if (x(item) != getItemCount() - 1) {
            helper.setBackgroundColor(R.id.v_item, item);
        }
    }

}
