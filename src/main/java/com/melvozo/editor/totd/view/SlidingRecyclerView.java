/*
 * Builds its own horizontal LinearLayoutManager and attaches a PagerSnapHelper in the constructor.
 * A settled page is reported in one of two ways: by the ScrollPageListener callback after
 * scrolling, or by onLayout for the first page, retried until the snap helper can find a view.
 * Both go through notifyPageSelected, which hands the position and that position's item view to
 * the adapter, and does nothing for an adapter of any other type.
 */
package com.melvozo.editor.totd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melvozo.editor.totd.util.ScrollPageListener;

/**
 * Horizontal RecyclerView that pages one item at a time and tells its VideoPlayAdapter which page
 * settled: on first layout and whenever scrolling comes to rest on another page.
 */
public class SlidingRecyclerView extends RecyclerView {
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    /**
     * Set once the first page is reported and never cleared, so later layouts, even after an
     * adapter change, report nothing from here.
     */
    private boolean firstPageReported;

    public SlidingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
        // Only page selection is used; the raw scroll callbacks stay empty.
        addOnScrollListener(new ScrollPageListener(snapHelper, new ScrollPageListener.ScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onPageSelected(int position) {
                notifyPageSelected(position);
            }
        }));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // With no item laid out yet, findSnapView gives null, so the check runs again on each
        // layout until a view is found.
        if (!firstPageReported) {
            View view = snapHelper.findSnapView(getLayoutManager());
            if (view != null) {
                firstPageReported = true;
                notifyPageSelected(getLayoutManager().getPosition(view));
            }
        }
    }

    private void notifyPageSelected(int position) {
        if (getAdapter() instanceof VideoPlayAdapter) {
            ((VideoPlayAdapter<?>) getAdapter()).onPageSelected(position, getLayoutManager().findViewByPosition(position));
        }
    }
}
