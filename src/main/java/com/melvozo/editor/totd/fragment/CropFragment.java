/*
 * Shows a row of five aspect-ratio buttons plus close and confirm buttons, and turns each tap into
 * a call on the hosting PiceditActivity. lazyInit wires the listeners through getCachedView, which
 * finds views in the fragment's view tree and keeps them in viewCache. onDestroyView empties that
 * cache, so a re-created view is searched afresh. Choosing a ratio first sets the crop mode on the
 * activity. updateCropModeIcons then redraws all five buttons so that only the chosen one shows
 * its selected icon.
 */
package com.melvozo.editor.totd.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.activity.PiceditActivity;
import com.melvozo.editor.totd.base.BaseFragment;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.yyx.beautifylib.view.CropImageView;

import java.util.HashMap;

/**
 * Editing panel for picking a crop aspect ratio; every action is forwarded to the PiceditActivity
 * it is attached to.
 */
public final class CropFragment extends BaseFragment {
   /**
    * Maps view ids, boxed as Integer, to the views found for them. It is created on the first
    * lookup and emptied when the view is destroyed, so entries are never served from an old view
    * tree.
    */
   private HashMap viewCache;

   /**
    * The system re-creates the fragment with this constructor too, e.g. after a rotation.
    */
   public CropFragment() {
      super();
   }

   /**
    * The activity the fragment is attached to, which the listeners report to.
    */
   private PiceditActivity getEditorActivity() {
      return (PiceditActivity)this.getActivity();
   }

   /**
    * Empties the map but keeps it, so the next getCachedView call searches the current view tree
    * again. Does nothing when no lookup has happened yet.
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

      // A miss here falls through to a fresh findViewById. That covers both a new id and an id
      // whose earlier lookup stored null.
      View cached = (View)this.viewCache.get(Integer.valueOf(id));
      View view = cached;
      if(cached == null) {
         cached = this.getView();
         // With no view yet, or after it is gone, null is returned and nothing is cached, so a
         // later call can still succeed.
         if(cached == null) {
            return null;
         }

         view = cached.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected int getLayoutId() {
      return R.layout.fragment_crop;
   }

   /**
    * Every listener is attached to a view from getCachedView, so this needs the fragment's view to
    * exist. Without it the lookup returns null and the setOnClickListener call cannot run.
    */
   @Override
   protected void lazyInit() {
      ((QMUIAlphaImageButton)this.getCachedView(ViewIds.ib_crop_close)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Close only asks the activity to hide the panel. Confirm, below, hands the work to
            // cropAndHide instead.
            getEditorActivity().hideEditPanel();
         }
      });
      ((QMUIAlphaImageButton)this.getCachedView(ViewIds.ib_crop_confirm)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            getEditorActivity().cropAndHide();
         }
      });
      ((TextView)this.getCachedView(ViewIds.rb_crop1)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // The mode goes to the activity before the icons change. The same two steps repeat for
            // each of the five ratio buttons, each with its own mode and selected icon.
            getEditorActivity().setCropMode(CropImageView.CropMode.RATIO_FREE);
            CropFragment fragment = CropFragment.this;
            TextView button = (TextView)CropFragment.this.getCachedView(ViewIds.rb_crop1);
            Drawable icon = CropFragment.this.getResources().getDrawable(R.mipmap.ic_zdys);
            fragment.updateCropModeIcons(button, icon);
         }
      });
      ((TextView)this.getCachedView(ViewIds.rb_crop2)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            getEditorActivity().setCropMode(CropImageView.CropMode.RATIO_16_9);
            CropFragment fragment = CropFragment.this;
            TextView button = (TextView)CropFragment.this.getCachedView(ViewIds.rb_crop2);
            Drawable icon = CropFragment.this.getResources().getDrawable(R.mipmap.ic_169s);
            fragment.updateCropModeIcons(button, icon);
         }
      });
      ((TextView)this.getCachedView(ViewIds.rb_crop3)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            getEditorActivity().setCropMode(CropImageView.CropMode.RATIO_9_16);
            CropFragment fragment = CropFragment.this;
            TextView button = (TextView)CropFragment.this.getCachedView(ViewIds.rb_crop3);
            Drawable icon = CropFragment.this.getResources().getDrawable(R.mipmap.ic_916s);
            fragment.updateCropModeIcons(button, icon);
         }
      });
      ((TextView)this.getCachedView(ViewIds.rb_crop4)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            getEditorActivity().setCropMode(CropImageView.CropMode.RATIO_1_1);
            CropFragment fragment = CropFragment.this;
            TextView button = (TextView)CropFragment.this.getCachedView(ViewIds.rb_crop4);
            Drawable icon = CropFragment.this.getResources().getDrawable(R.mipmap.ic_11s);
            fragment.updateCropModeIcons(button, icon);
         }
      });
      ((TextView)this.getCachedView(ViewIds.rb_crop5)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            getEditorActivity().setCropMode(CropImageView.CropMode.RATIO_4_3);
            CropFragment fragment = CropFragment.this;
            TextView button = (TextView)CropFragment.this.getCachedView(ViewIds.rb_crop5);
            Drawable icon = CropFragment.this.getResources().getDrawable(R.mipmap.ic_43s);
            fragment.updateCropModeIcons(button, icon);
         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Runs after the superclass has torn the view down, so views from the old tree are not
      // reused when the view is created again.
      this.clearViewCache();
   }

   // Resets every ratio button to its unselected icon, then marks the chosen one.
   public final void updateCropModeIcons(TextView rb, Drawable drawable) {
      // setCompoundDrawables needs drawables whose bounds are already set, so each icon is sized
      // to its minimum width and height first.
      Drawable icon = this.getResources().getDrawable(R.mipmap.ic_zdyu);
      icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
      ((TextView)this.getCachedView(ViewIds.rb_crop1)).setCompoundDrawables(null, icon, null, null);
      icon = this.getResources().getDrawable(R.mipmap.ic_169u);
      icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
      ((TextView)this.getCachedView(ViewIds.rb_crop2)).setCompoundDrawables(null, icon, null, null);
      icon = this.getResources().getDrawable(R.mipmap.ic_916u);
      icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
      ((TextView)this.getCachedView(ViewIds.rb_crop3)).setCompoundDrawables(null, icon, null, null);
      icon = this.getResources().getDrawable(R.mipmap.ic_11u);
      icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
      ((TextView)this.getCachedView(ViewIds.rb_crop4)).setCompoundDrawables(null, icon, null, null);
      icon = this.getResources().getDrawable(R.mipmap.ic_43u);
      icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
      ((TextView)this.getCachedView(ViewIds.rb_crop5)).setCompoundDrawables(null, icon, null, null);
      // The chosen icon is applied last, over the reset above. For a tap on rb_crop2, that button
      // first gets ic_169u and then the passed ic_169s.
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      rb.setCompoundDrawables(null, drawable, null, null);
   }
}
