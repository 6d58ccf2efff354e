/*
 * Shows the post screen layout and, once the host activity exists, requests the first page of
 * tags, handing the result or the error to an inner callback.
 */
package com.torrodex.treehole.ui.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Tag;

import java.util.List;

public class PostFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_post, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadTags();
    }

    private void loadTags() {
        // Page 0 is the first page of tags; LoadResponse receives the list on success or the
        // throwable on failure.
        MinappApiRequest.listTags( 0, new LoadResponse());
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Tag>> {

        @Override
        public void onResponse(List<Tag> result) {

        }

        @Override
        public void onError(Throwable t) {

        }
    }
}
