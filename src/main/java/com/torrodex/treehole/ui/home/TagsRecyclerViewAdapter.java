/*
 * Shows a flat list of tags as rows of four, where each RecyclerView item is one row with four
 * fixed text slots, and tracks which tag names are checked, up to three. onBindViewHolder maps a
 * row position to a slice of mValues, styles each slot from mTagChecked, and installs click
 * listeners that flip a tag's state in place. A tap that would check a fourth tag goes to the
 * owner through OnClickTag instead. addData appends tags and redraws everything; getCheckedTags
 * returns the selection list itself.
 */
package com.torrodex.treehole.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsRecyclerViewAdapter
        extends RecyclerView.Adapter<TagsRecyclerViewAdapter.ViewHolder> {
    /**
     * Tags in arrival order; row r shows indices 4r to 4r+3.
     */
    private final List<Tag> mValues = new ArrayList<>();
    private final OnClickTag mCallback;
    /**
     * Checked tags are kept by name, so two tags with the same name share one checked state.
     */
    private final List<String> mTagChecked = new ArrayList<>();
    /**
     * Must match the four slot ids that ViewHolder looks up.
     */
    private static final int TAG_PER_ROW = 4;
    private static final int TAG_MAX_COUNT = 3;

    public interface OnClickTag {
        public void exceedMaxCount();
    }

    public TagsRecyclerViewAdapter(OnClickTag cb) {
        mCallback = cb;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tags_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Row position 2 starts at index 8 and shows indices 8 to 11, as far as they exist.
        int tagIndex = position * TAG_PER_ROW;
        int tagViewIndex = 0;
        // The loop stops at the end of the data or after four slots, so only the last row can be
        // partial.
        while (tagIndex < mValues.size() && tagViewIndex < TAG_PER_ROW) {
            String tag = mValues.get(tagIndex).tagName;
            tagIndex++;
            // A recycled holder may have slots hidden by an earlier bind of a short last row, so
            // each used slot is made visible again.
            holder.mTagsView[tagViewIndex].setVisibility(View.VISIBLE);
            holder.mTagsView[tagViewIndex].setText(tag);
            // Styling is taken from mTagChecked on every bind, so recycled views show the current
            // selection and not a stale one.
            if (mTagChecked.contains(tag)) {
                holder.mTagsView[tagViewIndex].setTextColor(
                        holder.mView.getResources().getColor(R.color.white));
                holder.mTagsView[tagViewIndex].setBackground(
                        ContextCompat.getDrawable(holder.mView.getContext(),
                                R.drawable.bg_round_tag_button_2));
            } else {
                holder.mTagsView[tagViewIndex].setTextColor(
                        holder.mView.getResources().getColor(R.color.grey_light));
                holder.mTagsView[tagViewIndex].setBackground(
                        ContextCompat.getDrawable(holder.mView.getContext(),
                                R.drawable.bg_round_teacher_tag_button_2));
            }

            // The listener captures the tag name and checks mTagChecked at tap time. It restyles
            // only the tapped view and does not notify the adapter.
            holder.mTagsView[tagViewIndex].setOnClickListener(view -> {
                Tracker.onClick(view);
                boolean isTagChecked = mTagChecked.contains(tag);
                TextView tv = (TextView) view;
                if (isTagChecked) {
                    tv.setTextColor(holder.mView.getResources().getColor(R.color.grey_light));
                    tv.setBackground(ContextCompat.getDrawable(holder.mView.getContext(),
                            R.drawable.bg_round_teacher_tag_button_2));
                    mTagChecked.remove(tag);
                } else {
                    // With three tags already checked, tapping an unchecked tag only calls the
                    // owner; the view and the list stay as they are.
                    if (mTagChecked.size() == TAG_MAX_COUNT) {
                        mCallback.exceedMaxCount();
                    } else {
                        tv.setTextColor(holder.mView.getResources().getColor(R.color.white));
                        tv.setBackground(
                                ContextCompat.getDrawable(holder.mView.getContext(),
                                        R.drawable.bg_round_tag_button_2));
                        mTagChecked.add(tag);
                    }
                }
            });
            tagViewIndex++;

        }
        // Leftover slots in a short row become INVISIBLE rather than GONE, so they keep their
        // space and the columns stay aligned.
        while (tagViewIndex < TAG_PER_ROW) {
            holder.mTagsView[tagViewIndex].setVisibility(View.INVISIBLE);
            tagViewIndex++;
        }
    }

    @Override
    public int getItemCount() {
        // Without this early return the formula below would give (0 - 1) / 4 + 1 = 1 row for an
        // empty list.
        if (mValues.size() == 0) {
            return 0;
        }
        // This is a ceiling division: 9 tags give 8 / 4 + 1 = 3 rows, and 8 tags give 7 / 4 + 1 =
        // 2 rows.
        return (mValues.size() - 1) / TAG_PER_ROW + 1;
    }

    public void addData(List<Tag> data) {
        mValues.addAll(data);
        // A full redraw is used because new tags can fill the old last row as well as add new
        // rows.
        notifyDataSetChanged();
    }

    public List<String> getCheckedTags() {
        // The caller gets the adapter's own list, not a copy, so later taps change what it holds.
        return mTagChecked;
    }

    /**
     * Holds the row's root view and four slots found by fixed ids; the array index is the column.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView[] mTagsView = new TextView[TAG_PER_ROW];
        public final View[] mTagsBtn = new View[TAG_PER_ROW];

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTagsView[0] = view.findViewById(R.id.post_topic_tag_1_tv);
            mTagsView[1] = view.findViewById(R.id.post_topic_tag_2_tv);
            mTagsView[2] = view.findViewById(R.id.post_topic_tag_3_tv);
            mTagsView[3] = view.findViewById(R.id.post_topic_tag_4_tv);
            mTagsBtn[0] = view.findViewById(R.id.post_topic_tag_1_btn);
            mTagsBtn[1] = view.findViewById(R.id.post_topic_tag_2_btn);
            mTagsBtn[2] = view.findViewById(R.id.post_topic_tag_3_btn);
            mTagsBtn[3] = view.findViewById(R.id.post_topic_tag_4_btn);
        }
    }
}
