/*
 * Shows the signed-in teacher's balance and tags and offers a withdrawal button. onCreateView
 * binds the views with the data views hidden and then requests the teacher record. updateUi stores
 * that record, shows the rounded balance, which opens the revenue detail when tapped, and joins
 * the tags. handleWithdrawal does nothing until the record has arrived; after that it posts a
 * withdrawal of the stored balance and shows a confirmation dialog on success. Errors from either
 * request only show a toast.
 */
package com.torrodex.treehole.ui.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.database.Record;

/**
 * It displays the setting portal of the teacher.
 */
public class TeacherMineFragment extends Fragment {

    /**
     * Null until the first successful load; handleWithdrawal relies on this to ignore taps made
     * before the data arrives.
     */
    private Teacher mTeacher;

    private TextView mMoneyView;

    private TextView mAvailableView;
    private TextView mAskToolView;

    public TeacherMineFragment() {
        mTeacher = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_teacher_mine, container, false);
        bindUi(root);
        loadTeacherMine();
        return root;
    }

    /**
     * Set a data binding for down-top UI view.
     *
     * @param view Fragment layout view.
     */
    private void bindUi(View view) {
        mMoneyView = view.findViewById(R.id.teacher_mine_money);
        // INVISIBLE rather than GONE keeps the space in the layout, so nothing shifts when
        // updateUi reveals the views.
        mMoneyView.setVisibility(View.INVISIBLE);
        mAvailableView = view.findViewById(R.id.teacher_mine_available_time_tv);
        mAvailableView.setVisibility(View.INVISIBLE);
        mAskToolView = view.findViewById(R.id.teacher_mine_ask_tools);
        mAskToolView.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.teacher_mine_withdrawal_btn).setOnClickListener(v -> {
            Tracker.onClick(v);
            handleWithdrawal();
        });
    }

    /**
     * Update views after requesting display data.
     *
     * @param teacher Teacher response data from network.
     */
    private void updateUi(Teacher teacher) {

        // Save the data entity.
        mTeacher = teacher;

        mMoneyView.setVisibility(View.VISIBLE);
        // Adding 0.5 before the int cast rounds non-negative balances half up, because the cast
        // truncates: 12.5 shows as 13 and 12.4 shows as 12.
        mMoneyView.setText(String.valueOf((int) (teacher.balance + 0.5f)));
        mMoneyView.setOnClickListener(v -> {
            Tracker.onClick(v);
            RevenueDetailActivity.startRevenueDetail(requireContext());
        });

        // Made visible here without new text, so it shows whatever text the layout gives it.
        mAvailableView.setVisibility(View.VISIBLE);

        // Tags are joined with a comma and a space, so [a, b, c] becomes "a, b, c"; with no tags
        // the view stays invisible.
        if (teacher.tags.size() > 0) {
            StringBuilder contentBuilder = new StringBuilder(teacher.tags.get(0));
            for (int i = 1; i < teacher.tags.size(); i++) {
                contentBuilder.append(", ");
                contentBuilder.append(teacher.tags.get(i));
            }
            mAskToolView.setText(contentBuilder.toString());
            mAskToolView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load teacher data for this session user.
     */
    private void loadTeacherMine() {
        MinappApiRequest.queryTeacherMine(new MinappApiRequest.LoadCallback<Teacher>() {
            @Override
            public void onResponse(Teacher response) {
                updateUi(response);
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
            }
        });
    }

    /**
     * Apply for the withdrawal from current balance.
     * A corresponding record will be created in the database.
     */
    private void handleWithdrawal() {
        if (mTeacher == null) return;

        // Requests the whole balance as it was at the last load, not a fresh value read from the
        // server.
        MinappApiRequest.postWithdrawal(mTeacher._id, mTeacher.balance,
                new MinappApiRequest.LoadCallback<Record>() {
                    @Override
                    public void onResponse(Record response) {
                        // The screen may have been left while the request was under way.
                        if (!isAdded()) return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        View dialogView = View.inflate(requireContext(), R.layout.dialog_withdrawal, null);
                        builder.setView(dialogView);

                        AlertDialog dialog = builder.create();
                        // A transparent window background lets the dialog layout's own shape and
                        // corners show instead of the default frame.
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        // The listener closes the dialog it was created with; the request itself
                        // has already succeeded at this point.
                        dialogView.findViewById(R.id.dlg_withdrawal_dismiss_btn).setOnClickListener(v -> {
                            Tracker.onClick(v);
                            dialog.dismiss();
                        });
                        dialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
                    }
                });
    }
}
