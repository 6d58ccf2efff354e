/*
 * Hosts three TeacherOrderFragment pages (request, booked and finished) in a ViewPager2, with a
 * TabLayout above them. Each page index is passed to newInstance as its tab, and the mediator
 * names the tabs by the same index. These two mappings and the count of 3 in getItemCount must
 * therefore change together.
 */
package com.torrodex.treehole.ui.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.torrodex.treehole.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class TeacherOrderMainFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_order_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built from this fragment, so the page fragments belong to its child manager and go
        // with it when its view is destroyed.
        TeacherOrderFragmentAdapter adapter = new TeacherOrderFragmentAdapter(this);
        ViewPager2 vpMain = view.findViewById(R.id.teacher_order_main_viewpager);
        vpMain.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.teacher_order_main_tab_title);
        // attach() must come after setAdapter, because the mediator reads the adapter to create
        // one tab for each page.
        new TabLayoutMediator(tabLayout, vpMain, (tab, position) -> {
            if (position == 0) {
                tab.setText(R.string.mine_my_order_request);
            } else if (position == 1) {
                tab.setText(R.string.mine_my_order_book);
            } else {
                // Covers position 2 and anything above it, so a fourth page would also get the
                // finished label.
                tab.setText(R.string.mine_my_order_finish);
            }
        }).attach();
    }


    private static class TeacherOrderFragmentAdapter extends FragmentStateAdapter {

        public TeacherOrderFragmentAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // 0: request, 1: booked, 2: finished
            return TeacherOrderFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }
}
