/*
 * Shows a vertical list of four settings icons and sends each tap to a screen chosen by its
 * position. lazyInit builds a MineIconAdapter from the icon resources, attaches the click listener
 * and hands the adapter to the RecyclerView found through getCachedView. viewCache keeps those
 * lookups and is emptied in onDestroyView.
 */
package com.melvozo.editor.totd.fragment;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.melvozo.editor.totd.R;
import com.melvozo.editor.totd.ViewIds;
import com.melvozo.editor.totd.activity.AboutUsActivity;
import com.melvozo.editor.totd.activity.FeedbackActivity;
import com.melvozo.editor.totd.activity.PrivacyActivity;
import com.melvozo.editor.totd.adapter.MineIconAdapter;
import com.melvozo.editor.totd.base.BaseFragment;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import org.jetbrains.anko.internals.AnkoInternals;

public final class MineFragment extends BaseFragment {
   /**
    * Id-to-view lookups from the current view tree. It stays null until the first lookup.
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
      return R.layout.fragment_mine;
   }

   @Override
   protected void lazyInit() {
      // The order of this list fixes what each position means in the click listener below, so
      // adding or moving an icon means changing both.
      MineIconAdapter adapter = new MineIconAdapter(CollectionsKt.arrayListOf(new Integer[]{R.mipmap.icon_set_privacy_policy, R.mipmap.icon_set_user_agreement, R.mipmap.icon_set_feedback, R.mipmap.icon_set_about_us}));
      adapter.setOnItemClickListener(new OnItemClickListener() {
         @Override
         public final void onItemClick(BaseQuickAdapter<?, ?> baseAdapter, View itemView, int position) {
            // Positions 0 and 1 both start PrivacyActivity and pass the position on as its second
            // argument. Position 2 starts FeedbackActivity, 3 starts AboutUsActivity, and any
            // other position does nothing.
            if(position != 0) {
               if(position != 1) {
                  if(position != 2) {
                     if(position == 3) {
                        MineFragment fragment = MineFragment.this;
                        // An empty Pair array starts the activity with no extras.
                        Pair[] params = new Pair[0];
                        FragmentActivity fragmentActivity = fragment.requireActivity();
                        AnkoInternals.internalStartActivity(fragmentActivity, AboutUsActivity.class, params);
                     }
                  } else {
                     MineFragment fragment = MineFragment.this;
                     Pair[] params = new Pair[0];
                     FragmentActivity fragmentActivity = fragment.requireActivity();
                     AnkoInternals.internalStartActivity(fragmentActivity, FeedbackActivity.class,
							params);
                  }
               } else {
                  PrivacyActivity.Companion.start(MineFragment.this.getContext(), 1);
               }
            } else {
               PrivacyActivity.Companion.start(MineFragment.this.getContext(), 0);
            }

         }
      });
      RecyclerView recyclerView = (RecyclerView)this.getCachedView(ViewIds.recycler_mine);
      // A LinearLayoutManager built from just a context lays the rows out vertically.
      recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
      recyclerView = (RecyclerView)this.getCachedView(ViewIds.recycler_mine);
      recyclerView.setAdapter(adapter);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Dropping the cached lookups lets a re-created view be searched afresh.
      this.clearViewCache();
   }
}
