/*
 * Turns RecyclerView scroll events and a PagerSnapHelper into page callbacks. Each scroll event
 * goes to a non-null listener. When scrolling comes to rest on a snapped item at a new position,
 * onPageSelected fires once with that position.
 */
package com.melvozo.editor.totd.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollPageListener extends RecyclerView.OnScrollListener {
    private PagerSnapHelper snapHelper;
    private ScrollListener listener;
    //最近一次滚动后停留的位置
    private int lastPosition = -1;

    public ScrollPageListener(PagerSnapHelper snapHelper, ScrollListener listener) {
        this.snapHelper = snapHelper;
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // With no snapped view, the position stays 0.
        int position = 0;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final View view = snapHelper.findSnapView(layoutManager);
        if (view != null) {
            position = layoutManager.getPosition(view);
        }
        // A null listener also keeps lastPosition from updating.
        if (listener != null) {
            listener.onScrollStateChanged(recyclerView, newState);
            // lastPosition starts at -1, so the first idle state reports even page 0. Settling
            // back on the same page reports nothing.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastPosition != position) {
                lastPosition = position;
                listener.onPageSelected(lastPosition);
            }
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (listener != null) {
            listener.onScrolled(recyclerView, dx, dy);
        }
    }

    public interface ScrollListener {
        void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState);

        void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy);

        void onPageSelected(int position);
    }
}
