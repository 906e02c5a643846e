/*
 * Drives a drawing panel through the hosting PiceditActivity. A palette RecyclerView sets the
 * stroke color, a SeekBar sets the stroke width, a checkbox switches eraser mode and a confirm
 * button ends painting. The PaintModeView pmv_paint holds the current color and width. After each
 * color choice or finished drag, the fragment reads both back from it and passes them to
 * updatePaintSize. lazyInit sets up the stroke controls before the palette, and getCachedView with
 * viewCache serves every view lookup until onDestroyView clears it.
 */
package com.melvozo.editor.totd.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.activity.PiceditActivity;
import com.melvozo.editor.totd.adapter.PaintColorAdapter;
import com.melvozo.editor.totd.base.BaseFragment;
import com.melvozo.editor.totd.view.ColorPickerDialog;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.yyx.beautifylib.view.PaintModeView;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;

/**
 * Drawing panel with a color palette, a stroke-width slider and an eraser toggle, all reported to
 * the PiceditActivity it is attached to.
 */
public final class PaintFragment extends BaseFragment {
   /**
    * Id-to-view map for the current view tree, created on first lookup and emptied in
    * onDestroyView.
    */
   private HashMap viewCache;

   /**
    * The system re-creates the fragment with this constructor too, e.g. after a rotation.
    */
   public PaintFragment() {
      super();
   }

   /**
    * The activity the fragment is attached to, which the listeners report to.
    */
   private PiceditActivity getEditorActivity() {
      return (PiceditActivity)this.getActivity();
   }

   // The last entry opens the custom color picker.
   private final ArrayList<Integer> getPaletteColors() {
      // Twelve color ints in palette order; a new list is built on every call.
      return CollectionsKt.arrayListOf(new Integer[]{Integer.valueOf(-65536), Integer.valueOf(-16711936), Integer.valueOf(-16776961), Integer.valueOf(-256), Integer.valueOf(-16711681), Integer.valueOf(-65281), Integer.valueOf(-16777216), Integer.valueOf(-12303292), Integer.valueOf(-7829368), Integer.valueOf(-3355444), Integer.valueOf(-1), Integer.valueOf(0)});
   }

   private final void setupColorPalette() {
      // Declared final so the click listener can compare positions against this adapter's item
      // count.
      final PaintColorAdapter adapter = new PaintColorAdapter(this.getPaletteColors());
      adapter.setOnItemClickListener(new OnItemClickListener() {
         @Override
         public final void onItemClick(BaseQuickAdapter<?, ?> baseAdapter, View itemView, int position) {
            // With the twelve-entry list and no extra rows in the adapter, positions 0 to 10 set
            // their color directly and position 11 opens ColorPickerDialog.
            if(position != adapter.getItemCount() - 1) {
               PaintModeView paintView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
               Object item = adapter.getItem(position);
               // The item is a boxed Integer read as a Number. After setting it, color and width
               // are read back from the view, so the activity gets exactly what the preview holds.
               paintView.setPaintStrokeColor(((Number)item).intValue());
               PiceditActivity editor = getEditorActivity();
               PaintModeView strokeView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
               int strokeColor = strokeView.getStokeColor();
               strokeView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
               editor.updatePaintSize(strokeColor, strokeView.getStokeWidth());
            } else {
               ColorPickerDialog dialog = new ColorPickerDialog();
               PaintModeView paintView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
               // The dialog opens on the current stroke color. The chosen color reaches the view
               // and the activity only when onEnsure is called.
               dialog.setColor(paintView.getStokeColor()).setOnColorListener(new ColorPickerDialog.OnColorListener() {
                  @Override
                  public final void onEnsure(int color) {
                     ((PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint)).setPaintStrokeColor(color);
                     PiceditActivity editor = getEditorActivity();
                     PaintModeView colorView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
                     int strokeColor = colorView.getStokeColor();
                     PaintModeView widthView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
                     editor.updatePaintSize(strokeColor, widthView.getStokeWidth());
                  }
               }).show(PaintFragment.this.getChildFragmentManager(), "color_picker");
            }

         }
      });
      RecyclerView recyclerView = (RecyclerView)this.getCachedView(ViewIds.recycler_paint);
      // Orientation 0 is horizontal and false keeps the normal item order, giving a single
      // scrolling row of swatches.
      recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), 0, false));
      recyclerView = (RecyclerView)this.getCachedView(ViewIds.recycler_paint);
      recyclerView.setAdapter(adapter);
   }

   private final void setupStrokeControls() {
      ((PaintModeView)this.getCachedView(ViewIds.pmv_paint)).setPaintStrokeColor(-65536);
      // Runs after layout so the preview height is known.
      ((PaintModeView)this.getCachedView(ViewIds.pmv_paint)).postDelayed(new Runnable() {
         @Override
         public final void run() {
            SeekBar seekBar = (SeekBar)PaintFragment.this.getCachedView(ViewIds.sb_paint);
            PaintModeView paintView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
            // The slider range equals the preview's measured height in pixels. A preview 300 px
            // tall gives progress 0 to 300.
            seekBar.setMax(paintView.getMeasuredHeight());
            seekBar = (SeekBar)PaintFragment.this.getCachedView(ViewIds.sb_paint);
            // Progress is set after the maximum because SeekBar keeps progress within 0 to max.
            // This change also reaches onProgressChanged, giving a starting width of 10.
            seekBar.setProgress(10);
         }
      }, 100L);
      ((SeekBar)this.getCachedView(ViewIds.sb_paint)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         // The width follows the thumb on every change, whether from a drag or from setProgress,
         // but the activity is told only when a drag ends.
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ((PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint)).setPaintStrokeWidth(progress);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            SeekBar strokeBar = (SeekBar)PaintFragment.this.getCachedView(ViewIds.sb_paint);
            // Drags that end below 5 snap back to 5. For example, releasing at 3 sets progress 5,
            // which calls onProgressChanged and sets the width to 5 before it is read back.
            if(strokeBar.getProgress() < 5) {
               strokeBar = (SeekBar)PaintFragment.this.getCachedView(ViewIds.sb_paint);
               strokeBar.setProgress(5);
            }

            // Color and width are both read from the preview, so the activity sees the clamped
            // width.
            PiceditActivity editor = getEditorActivity();
            PaintModeView colorView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
            int strokeColor = colorView.getStokeColor();
            PaintModeView widthView = (PaintModeView)PaintFragment.this.getCachedView(ViewIds.pmv_paint);
            editor.updatePaintSize(strokeColor, widthView.getStokeWidth());
         }
      });
   }

   /**
    * Keeps the map and drops its entries; nothing happens before the first lookup.
    */
   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if(cache != null) {
         cache.clear();
      }

   }

   // Looks views up once and keeps them until the view is destroyed.
   public View getCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      // A null from the map, whether for a new id or for one earlier found missing, leads to a
      // fresh search.
      View cached = (View)this.viewCache.get(Integer.valueOf(id));
      View view = cached;
      if(cached == null) {
         cached = this.getView();
         if(cached == null) {
            // No view yields null with nothing cached, so the lookup is retried on the next call.
            return null;
         }

         view = cached.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected int getLayoutId() {
      return R.layout.fragment_paint;
   }

   @Override
   protected void lazyInit() {
      ((QMUIAlphaImageButton)this.getCachedView(ViewIds.ib_paint_confirm)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            getEditorActivity().confirmPaint();
         }
      });
      // Stroke controls run first and give the preview its starting color, which the picker dialog
      // later opens on.
      this.setupStrokeControls();
      this.setupColorPalette();
      ((CheckBox)this.getCachedView(ViewIds.cb_eraser)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // The checkbox state goes straight to the activity. The fragment keeps no eraser flag
            // of its own.
            getEditorActivity().setEraserMode(isChecked);
         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Clearing after the view is destroyed stops later lookups from returning views of the old
      // tree.
      this.clearViewCache();
   }
}
