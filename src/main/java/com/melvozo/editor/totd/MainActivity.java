/*
 * Builds the two-page launcher: a ViewPager over a home and a mine fragment, with one bottom
 * TextView per page. A tab click moves the pager, and the pager's page-change callback marks the
 * matching tab, so tapping and swiping both end in selectTab.
 */
package com.melvozo.editor.totd;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvozo.editor.totd.adapter.FragmentListPagerAdapter;
import com.melvozo.editor.totd.base.BaseActivity;
import com.melvozo.editor.totd.base.BaseFragment;
import com.melvozo.editor.totd.fragment.HomeFragment;
import com.melvozo.editor.totd.fragment.MineFragment;

import java.util.ArrayList;

/**
 * Launcher: the home and mine pages, switched by the two bottom tabs.
 */
public class MainActivity extends BaseActivity {

    private TextView[] tabs;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new HomeFragment());
        fragments.add(new MineFragment());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
        // The tab order must match the fragment order above, because a tab's index is both the
        // page it opens and the page that lights it up.
        tabs = new TextView[]{findViewById(R.id.tab_home), findViewById(R.id.tab_mine)};
        for (int i = 0; i < tabs.length; i++) {
            int page = i;
            tabs[i].setOnClickListener(v -> viewPager.setCurrentItem(page));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The page-change callback fires only on a change, so the first tab has to be marked here
        // by hand.
        selectTab(0);
    }

    /**
     * Only the tab at position ends up selected; for example, 1 selects tab_mine and clears
     * tab_home.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }
}
