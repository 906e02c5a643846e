package com.melvozo.editor.totd.adapter;

import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melvozo.editor.totd.R;

import java.util.List;

/**
 * Each item is an Integer colour, and the last position always uses the "more" layout.
 */
public class PaintColorAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    public PaintColorAdapter(List<Integer> data) {
        super(R.layout.item_paint, data);
    }


    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 is the one returned by getDefItemViewType for the last position.
        if (viewType == 1) {
            return createBaseViewHolder(parent, R.layout.item_paint_more);
        }
        return super.onCreateDefViewHolder(parent, viewType);
    }

    // 最后一项使用“更多”布局
    @Override
    protected int getDefItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 1;
        }
        return super.getDefItemViewType(position);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        // Skips the last item so the "more" cell keeps its own look; getItemPosition(item) finds
        // the first matching value, so a duplicate of the last colour is also skipped.
        if (getItemPosition(item) != getItemCount() - 1) {
            helper.setBackgroundColor(R.id.v_item, item);
        }
    }

}
