package com.melvozo.editor.totd.view;

import androidx.recyclerview.widget.RecyclerView;

import com.melvozo.editor.totd.util.OnPageSelectedListener;

/**
 * Adapter of a SlidingRecyclerView, which tells it which page settled.
 */
public abstract class VideoPlayAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements OnPageSelectedListener {
}
