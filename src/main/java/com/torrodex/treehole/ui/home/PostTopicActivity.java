/*
 * Lets the user write a post, check up to three tags, and send both as a Topic, then returns
 * RESULT_OK to the fragment that opened it. onCreate attaches the tag adapter, wires the send and
 * back buttons and a live character counter, and then asks for the tag list. Tags arrive later
 * through LoadResponse and are appended to the adapter. The send button reads the checked tag
 * names from the adapter at tap time. mIsPosting blocks repeat sends until an error clears it.
 */
package com.torrodex.treehole.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Tag;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class PostTopicActivity extends AppCompatActivity implements TagsRecyclerViewAdapter.OnClickTag {
    private EditText mPostContent;
    private TextView mWordCount;
    private TagsRecyclerViewAdapter mAdapter;
    /**
     * Set to true when a request goes out and cleared only in onError; on success the activity
     * finishes while it is still true.
     */
    private boolean mIsPosting = false;

    /**
     * The request code GlobalParams.REQUEST_POST lets the fragment's onActivityResult recognise
     * this screen; RESULT_OK is set only after a successful post.
     */
    public static void startPostTopicForResult(Fragment fragment) {
        Intent intent = new Intent(fragment.requireContext(), PostTopicActivity.class);
        fragment.startActivityForResult(intent, GlobalParams.REQUEST_POST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_topic);

        mAdapter = new TagsRecyclerViewAdapter(this);
        RecyclerView tagList = findViewById(R.id.post_topic_tag_list);
        tagList.setLayoutManager(new LinearLayoutManager(this));
        tagList.setAdapter(mAdapter);

        mPostContent = findViewById(R.id.post_content_et);
        mWordCount = findViewById(R.id.post_content_text_count_tv);
        // The field is empty at creation, so the counter starts at 0; afterTextChanged keeps it
        // current from then on.
        mWordCount.setText(getString(R.string.teacher_ask_text_count, 0));
        TextView postTopicButton = findViewById(R.id.post_topic_btn);
        postTopicButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            int contentLength = mPostContent.getText().length();
            // This check runs before the posting guard, so an over-long text is reported even
            // while a send is pending; 200 characters pass and 201 are refused.
            if (contentLength > 200) {
                ToastUtils.PostToast(this, ToastUtils.POST_TOO_LONG);
                return;
            }
            // Taps while the post is on its way are ignored, so it is sent once.
            if (mIsPosting) {
                return;
            }
            mIsPosting = true;
            // The tag list is whatever the adapter holds as checked right now; it is empty if
            // nothing was picked or the tags never loaded.
            Topic topic = new Topic(mPostContent.getText().toString(), mAdapter.getCheckedTags());
            MinappApiRequest.postTopic(topic, new MinappApiRequest.LoadCallback<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    ToastUtils.PostToast(PostTopicActivity.this, ToastUtils.REQUEST_SUCCESS);
                    // The result must be set before finish() so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(Throwable error) {
                    // Clearing the flag lets the user tap send again after a failure.
                    mIsPosting = false;
                    ToastUtils.PostToast(PostTopicActivity.this, ToastUtils.REQUEST_FAIL);
                }
            });
        });

        TextView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = mPostContent.getText().length();
                mWordCount.setText(getString(R.string.teacher_ask_text_count, length));
            }
        };
        mPostContent.addTextChangedListener(textWatcher);

        // Runs last, after the adapter is attached, so the loaded tags land in the adapter the
        // list already shows.
        loadTags();
    }

    private void loadTags() {
        // Results go to LoadResponse, which appends them to the adapter and shows a toast either
        // way.
        MinappApiRequest.listTags(0, new LoadResponse());
    }

    @Override
    public void exceedMaxCount() {
        ToastUtils.TagToast(this, ToastUtils.TAG_TOO_MUCH);
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Tag>> {
        @Override
        public void onResponse(List<Tag> response) {
            // addData appends rather than replaces, so each response adds rows after any that are
            // already there.
            mAdapter.addData(response);
            ToastUtils.TagToast(PostTopicActivity.this, ToastUtils.REQUEST_SUCCESS);
        }

        @Override
        public void onError(Throwable error) {
            ToastUtils.TagToast(PostTopicActivity.this, ToastUtils.REQUEST_FAIL);
        }
    }
}
