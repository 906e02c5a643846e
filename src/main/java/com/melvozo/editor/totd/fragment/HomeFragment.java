/*
 * Holds three feature buttons, and each one opens PicselectActivity through its companion launch
 * method. Once media are chosen, the button starts its matching screen, FormatconversionActivity,
 * PictopdfActivity or PictogifActivity. The selection is passed to that screen under the
 * "mediaList" key. Views are reached through getCachedView, which fills viewCache from the
 * fragment's view tree on demand. onDestroyView empties that cache so a new view is searched
 * again.
 */
package com.melvozo.editor.totd.fragment;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.activity.FormatconversionActivity;
import com.melvozo.editor.totd.activity.PicselectActivity;
import com.melvozo.editor.totd.activity.PictogifActivity;
import com.melvozo.editor.totd.activity.PictopdfActivity;
import com.melvozo.editor.totd.common.BaseTabFragment;
import com.melvozo.editor.totd.entity.MediaModel;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import org.jetbrains.anko.internals.AnkoInternals;

public final class HomeFragment extends BaseTabFragment {
   /**
    * View ids, boxed as Integer, mapped to views found in the current view tree. Created on the
    * first lookup and cleared in onDestroyView.
    */
   private HashMap viewCache;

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

      View cached = (View)this.viewCache.get(Integer.valueOf(id));
      View view = cached;
      if(cached == null) {
         // With no view, null is returned without caching, so the id is looked up again once a
         // view exists.
         cached = this.getView();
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
      return R.layout.fragment_home;
   }

   @Override
   protected void lazyInit() {
      ((QMUIAlphaImageButton)this.getCachedView(ViewIds.ib_format_conversion)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // The picker gets the host activity and a listener. The next screen starts only when
            // that listener is called with the chosen list, not when the button is tapped.
            PicselectActivity.Companion.launch((ComponentActivity)activity, 1, 12, new PicselectActivity.OnMediaSelectedListener() {
               @Override
               public void onMediaSelected(ArrayList<MediaModel> mediaList) {
                  HomeFragment fragment = HomeFragment.this;
                  // The list travels as an extra named "mediaList", so the started activity can
                  // find it only under that same key.
                  Pair pair = TuplesKt.to("mediaList", mediaList);
                  // requireActivity runs when the selection comes back, not at tap time, and it
                  // throws if the fragment is no longer attached by then.
                  FragmentActivity fragmentActivity = fragment.requireActivity();
                  AnkoInternals.internalStartActivity(fragmentActivity, FormatconversionActivity.class, new Pair[]{pair});
               }
            });
            // Called right after the picker is launched, before any selection arrives. The same
            // happens for each of the three buttons.
            onFeatureClicked();
         }
      });
      ((QMUIAlphaImageButton)this.getCachedView(ViewIds.ib_pic_to_pdf)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            PicselectActivity.Companion.launch((ComponentActivity)activity, 1, 12, new PicselectActivity.OnMediaSelectedListener() {
               @Override
               public void onMediaSelected(ArrayList<MediaModel> mediaList) {
                  HomeFragment fragment = HomeFragment.this;
                  Pair pair = TuplesKt.to("mediaList", mediaList);
                  FragmentActivity fragmentActivity = fragment.requireActivity();
                  AnkoInternals.internalStartActivity(fragmentActivity, PictopdfActivity.class, new Pair[]{pair});
               }
            });
            onFeatureClicked();
         }
      });
      ((QMUIAlphaImageButton)this.getCachedView(ViewIds.ib_pic_to_gif)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            PicselectActivity.Companion.launch((ComponentActivity)activity, 1, 12, new PicselectActivity.OnMediaSelectedListener() {
               @Override
               public void onMediaSelected(ArrayList<MediaModel> mediaList) {
                  HomeFragment fragment = HomeFragment.this;
                  Pair pair = TuplesKt.to("mediaList", mediaList);
                  FragmentActivity fragmentActivity = fragment.requireActivity();
                  AnkoInternals.internalStartActivity(fragmentActivity, PictogifActivity.class, new Pair[]{pair});
               }
            });
            onFeatureClicked();
         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Emptied after the superclass has destroyed the view, so views from the old tree are not
      // returned later.
      this.clearViewCache();
   }
}
