/*
 * Shows the user's orders in three swipeable tabs. Each tab is a MyOrderFragment built for its
 * position, and TabLayoutMediator gives each tab its title. The caller picks the starting tab
 * through an intent extra.
 */
package com.torrodex.treehole.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MyOrderActivity extends AppCompatActivity {
    private static final String EXTRA_START_TAB = "extra_start_tab";

    /**
     * startTab is the index of the tab to show first: 0, 1 or 2, as counted by the adapter.
     */
    public static void startMyOrder(Context from, int startTab) {
        Intent intent = new Intent(from, MyOrderActivity.class);
        intent.putExtra(EXTRA_START_TAB, startTab);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        // Tab 0 is used when no extra was given.
        int startTab = 0;
        if (getIntent() != null) {
            startTab = getIntent().getIntExtra(EXTRA_START_TAB, 0);
        }

        // create page adapter
        MyOrderFragmentAdapter adapter = new MyOrderFragmentAdapter(this);
        // bind the view pager
        ViewPager2 pagerView = findViewById(R.id.my_order_viewpager);
        pagerView.setAdapter(adapter);
        // bind the tab layout for title
        TabLayout titleTab = findViewById(R.id.my_order_tab_title);
        // Position 0 gets the request title and position 1 the book title; every other position,
        // here only 2, gets the finish title.
        new TabLayoutMediator(titleTab, pagerView, (tab, position) -> {
            if (position == 0) {
                tab.setText(R.string.mine_my_order_request);
            } else if(position == 1) {
                tab.setText(R.string.mine_my_order_book);
            } else {
                tab.setText(R.string.mine_my_order_finish);
            }
        }).attach();
        // Runs after the adapter and tabs are attached; false switches to the tab without the
        // swipe animation.
        pagerView.setCurrentItem(startTab, false);

        // back button
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });
    }

    /**
     * Creates each tab's fragment when ViewPager2 first needs it and passes the position as that
     * fragment's order tab, so the position and the tab value are the same number.
     */
    private static class MyOrderFragmentAdapter extends FragmentStateAdapter {
        public MyOrderFragmentAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            return MyOrderFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            // 已发起，进行中，已完成
            return 3;
        }
    }
}
