package com.torrodex.treehole.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.torrodex.treehole.R;
import com.torrodex.treehole.utils.GlobalParams;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

/**
 * Home screen with two pager tabs and a button that starts a new post.
 */
public class HomeFragment extends Fragment {

    ViewPager2 mViewPager;
    HomeFragmentAdapter mAdapter;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new HomeFragmentAdapter(this);
        mViewPager = view.findViewById(R.id.home_viewpager);
        mViewPager.setAdapter(mAdapter);

        TabLayout tabs = view.findViewById(R.id.home_tab_title);
        new TabLayoutMediator(
                tabs,
                mViewPager,
                (tab, position) -> {
                    // Position 0 is the discovery tab and any other position is the help tab. This
                    // must stay in line with createFragment.
                    if(position == 0) {
                        tab.setText(R.string.home_tab_discovery);
                    } else {
                        tab.setText(R.string.home_tab_help);
                    }
                }
        ).attach();

        ImageView postIconView = view.findViewById(R.id.home_post_iv);
        TextView postBtn = view.findViewById(R.id.home_post_btn);
        // DOWN returns true so the following UP is delivered here. UP restores the icon and starts
        // posting if the finger is still on the button; CANCEL only restores the icon. Other
        // actions return false.
        postBtn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    postIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_write_32_x_32_pressed);
                    return true;
                case MotionEvent.ACTION_UP:
                    postIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_write_32_x_32_normal);
                    if (event.getX() >= 0 && event.getX() < v.getWidth()
                            && event.getY() >= 0 && event.getY() < v.getHeight()) {
                        PostTopicActivity.startPostTopicForResult(this);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    postIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_write_32_x_32_normal);
                    return true;
            }

            return false;
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 with RESULT_OK is handled. The pager jumps to the first tab and the
        // result is forwarded to the topic page among the child fragments, since results for
        // requests this fragment started come back here rather than to its children. A topic page
        // that has been released loads afresh when the pager creates it again.
        if(requestCode == GlobalParams.REQUEST_POST && resultCode == Activity.RESULT_OK) {
            mViewPager.setCurrentItem(0, true);
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof TopicFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private static class HomeFragmentAdapter extends FragmentStateAdapter {

        public HomeFragmentAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Page 0 is TopicFragment and every other position is TeacherFragment.
            if (position == 0) {
                return new TopicFragment();
            } else {
                return new TeacherFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at two pages, matching the two tab titles.
            return 2;
        }
    }
}
