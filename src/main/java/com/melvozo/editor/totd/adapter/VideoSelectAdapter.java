/*
 * Feeds a page-by-page media browser built on VideoPlayAdapter. Each page shows a Glide-loaded
 * image and a numbered badge for multi-selection, capped at maxCount. setData fills mediaList, and
 * onBindViewHolder draws each badge from the order of selectedList. It also wires a click on the
 * image that toggles the item and redraws. onPageSelected forwards each page index to the listener
 * given at construction, and callers can read or swap the shared selection list.
 */
package com.melvozo.editor.totd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.entity.MediaModel;
import com.melvozo.editor.totd.view.VideoPlayAdapter;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectAdapter extends VideoPlayAdapter<VideoSelectAdapter.ItemViewHolder> {

    /**
     * Used for inflating pages, for Glide requests and as the host of the limit dialog.
     */
    private Context context;
    private final int maxCount;

    /**
     * The badge is looked up by the id rb_item and used only as a TextView for its number and
     * background.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView numberBadge;

        ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img);
            numberBadge = itemView.findViewById(R.id.rb_item);
        }
    }

    private OnPageSelectedListener listener;
    private ArrayList<MediaModel> selectedList = new ArrayList<>();
    /**
     * This list is public, but setData clears and refills the same instance rather than replacing
     * it.
     */
    public List<MediaModel> mediaList;

    public VideoSelectAdapter(Context context, int maxCount, OnPageSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        mediaList = new ArrayList<>();
        this.maxCount = maxCount;
    }

    public ArrayList<MediaModel> getSelectedList() {
        return selectedList;
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public VideoSelectAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_details, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // DATA caches the fetched source bytes on disk rather than the resized result.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA);
        Glide.with(context)
                .load(mediaList.get(position).getPath().trim())
                .placeholder(R.mipmap.img_default)
                .apply(options)
                .into(holder.image);
        holder.numberBadge.clearFocus();
        if (selectedList.contains(mediaList.get(position))) {
            holder.numberBadge.setBackgroundResource(R.mipmap.select);
            // The badge number is the 1-based position in selectedList, so the second pick shows
            // "2".
            holder.numberBadge.setText("" + (selectedList.indexOf(mediaList.get(position)) + 1));
        } else {
            holder.numberBadge.setBackgroundResource(R.mipmap.un_select);
            holder.numberBadge.setText("");
        }
        // Each bind sets a new listener that captures that bind's position. Every data change is
        // followed by notifyDataSetChanged, which rebinds the pages, so the captured position
        // matches the current mediaList.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaModel model = mediaList.get(position);
                if (selectedList.contains(model)) {
                    selectedList.remove(model);
                } else {
                    // At the limit the pick is refused with a dialog. Its message always uses the
                    // image unit word, whatever the item's flag.
                    if (selectedList.size() >= maxCount) {
                        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(context);
                        builder.setMessage("最多" + VideoSelectAdapter.this.maxCount + "张图片！");
                        builder.addAction("确定", (dialog, which) -> dialog.dismiss());
                        builder.show();
                        return;
                    }
                    selectedList.add(model);
                }
                // The whole list is redrawn because adding or removing one pick can renumber every
                // other badge.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The list is swapped by reference without a redraw. Later taps then change the caller's list
     * directly.
     */
    public void setSelectedList(ArrayList<MediaModel> selectedList) {
        this.selectedList = selectedList;
    }

    @Override
    public void onPageSelected(int index, View view) {
        // With no listener, page changes are silently ignored.
        if (listener != null) listener.onPageSelected(index);
    }

    public void setData(List<MediaModel> data) {
        // The existing list is emptied before copying, so setData replaces the items rather than
        // appending them. The data argument must be non-null for addAll.
        if (mediaList != null && mediaList.size() > 0) {
            mediaList.clear();
        }
        mediaList.addAll(data);
        notifyDataSetChanged();
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int index);
    }
}
