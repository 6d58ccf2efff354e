/*
 * Chat-style screen for one order's answer, working in teacher mode or viewer mode. In teacher
 * mode it restores a locally saved draft of entries. The teacher adds text or voice entries, and
 * submitting posts the answer, then updates the order status, posts a reply message and updates
 * the teacher's revenue. In viewer mode it loads the posted answer, hides the input area, and its
 * action opens the comment screen. Voice entries are recorded by press-and-hold into the external
 * cache, uploaded to cloud storage and added as path plus duration. Tapping a voice entry plays it
 * through a single shared MediaPlayer with the speakerphone on.
 */
package com.torrodex.treehole.ui.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Answer;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.mine.CommentOrderActivity;
import com.torrodex.treehole.utils.AppSettings;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.minapp.android.sdk.database.BatchResult;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.storage.CloudFile;
import com.minapp.android.sdk.storage.Storage;
import com.minapp.android.sdk.util.BaseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AnswerActivity extends AppCompatActivity implements AnswerRecyclerViewAdapter.OnClickListener {

    /**
     * Intent extra keys shared by the two start methods and onCreate.
     */
    private static final String EXTRA_ORDER = "extra_order";
    private static final String EXTRA_IS_TEACHER = "is_teacher";
    /**
     * Cloud storage category that uploaded voice clips are filed under.
     */
    private static final String ANSWER_VOICE_CATEGORY_ID = "6039d942eeb2f13aae2e9e0b";

    /**
     * Replaced from the intent in onCreate; true selects teacher mode.
     */
    private boolean mIsTeacher = true;

    private RecyclerView mRecyclerView;
    private EditText mInputEt;
    private TextView mActionTv;
    private TextView mActionBtn;

    private TextView mVoicePressBtn;
    private ImageView mVoiceBtn;

    private KProgressHUD mUploading;

    private AudioManager mAudioManager;
    private MediaPlayer mAudioPlayer;
    /**
     * Path of the clip now playing, so a tap on the same clip can stop it instead of restarting
     * it.
     */
    private String mPlayingAudio;

    /**
     * Non-null only between a successful start of recording and its stop; stopAudioRecord uses
     * null to ignore a release with no recording.
     */
    private MediaRecorder mAudioRecorder = null;
    private String mOutputFilePath;
    private String mAudioFileName;
    private long mStartTime;
    /**
     * Length of the last recording in milliseconds, read by both the short-clip check and the
     * upload.
     */
    private long mAudioTime;

    Order mOrder;

    private AnswerRecyclerViewAdapter mAdapter;

    boolean mIsSending = false;

    /**
     * Opens teacher mode; RESULT_OK comes back after a successful submission.
     */
    public static void startAnswerForResult(Fragment fragment, Order order){
        Intent intent = new Intent(fragment.requireActivity(), AnswerActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        intent.putExtra(EXTRA_IS_TEACHER, true);
        fragment.startActivityForResult(intent, GlobalParams.REQUEST_ANSWER);
    }

    /**
     * Opens viewer mode; RESULT_OK comes back once the viewer has commented.
     */
    public static void viewAnswerForResult(Fragment fragment, Order order){
        Intent intent = new Intent(fragment.requireActivity(), AnswerActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        intent.putExtra(EXTRA_IS_TEACHER, false);
        fragment.startActivityForResult(intent, GlobalParams.REQUEST_COMMENT_ORDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        // Without an intent only the layout is set, and no order, views or adapter are prepared.
        if (getIntent() == null) return;
        // The order must be present, because initView and bindUi read its fields directly.
        mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);
        mIsTeacher = getIntent().getBooleanExtra(EXTRA_IS_TEACHER, true);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        initView();
        bindUi();
        // This must run after bindUi, because both loaders add to mAdapter, which bindUi creates.
        if (!mIsTeacher) loadAnswer();
        else loadAnswerFromSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a comment is made, both action controls are hidden so the order cannot be
        // commented again, and RESULT_OK is passed up to the caller.
        if (requestCode == GlobalParams.REQUEST_COMMENT_ORDER) {
            if (resultCode == RESULT_OK) {
                mActionTv.setVisibility(View.INVISIBLE);
                mActionBtn.setVisibility(View.INVISIBLE);
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The speakerphone is turned on only while a clip plays, so it is reset together with the
        // player.
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
            mAudioManager.setSpeakerphoneOn(false);
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The current entry list is saved under the order id in both modes, and
        // loadAnswerFromSettings restores it next time in teacher mode.
        AppSettings.saveAnswerList(this, mOrder.id, mAdapter.getAnswer().answerList);
        finish();
    }

    private void initView() {
        ((TextView)findViewById(R.id.answer_user_name)).setText(mOrder.userName);
        ((TextView)findViewById(R.id.answer_question_tv)).setText(getString(R.string.answer_question, mOrder.question));
        ((TextView)findViewById(R.id.answer_user_birth_location)).setText(getString(R.string.answer_birth_location, mOrder.birthLocation));
        ((TextView)findViewById(R.id.answer_user_birthday)).setText(getString(R.string.answer_birthday, mOrder.birthday));
        ((TextView)findViewById(R.id.answer_ask_tool)).setText(mOrder.askTool);
        View inputArea = findViewById(R.id.answer_input_area);
        // Viewers cannot add entries, so the text and voice input is hidden for them.
        if (!mIsTeacher) inputArea.setVisibility(View.GONE);
    }

    private void bindUi(){
        findViewById(R.id.back_btn).setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });
        // The activity is passed as the listener, so taps on voice entries reach onClickVoice.
        mAdapter = new AnswerRecyclerViewAdapter(mOrder.id, mOrder.teacherName, mOrder.teacherAvatar, this);
        mRecyclerView = findViewById(R.id.answer_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mInputEt = findViewById(R.id.answer_input_et);
        findViewById(R.id.answer_send_btn).setOnClickListener(view -> {
            Tracker.onClick(view);
            // Empty text is ignored; otherwise the entry is appended, the box is cleared and the
            // list scrolls to the new last item.
            if(mInputEt.getText().toString().length() > 0) {
                mAdapter.addText(mInputEt.getText().toString());
                mInputEt.setText("");
                mRecyclerView.smoothScrollToPosition(mAdapter.getEndPosition());
            }
        });
        mActionTv = findViewById(R.id.answer_action_tv);
        if (mIsTeacher) mActionTv.setText(getString(R.string.answer_submit));
        else {
            // 8: order already commented
            if (mOrder.orderStatus == GlobalParams.ORDER_STATUS_COMMENTED) {
                mActionTv.setVisibility(View.INVISIBLE);
            } else {
                mActionTv.setText(getString(R.string.answer_comment));
            }
        }
        mActionBtn = findViewById(R.id.answer_action_btn);
        // The action is wired only for orders not yet commented; for commented orders a tap does
        // nothing in either mode.
        if (mOrder.orderStatus != GlobalParams.ORDER_STATUS_COMMENTED) {
            mActionBtn.setOnClickListener(view -> {
                Tracker.onClick(view);
                if (mIsTeacher) {
                    // Blocks repeated taps while posting. The flag is cleared when the status update
                    // succeeds or when posting the answer fails; after a failed status update
                    // further taps do nothing on this screen.
                    if (mIsSending) return;
                    mIsSending = true;
                    // The answer is posted first. Only after it succeeds are the status update,
                    // the reply message and the revenue update sent, all at once. Only the status
                    // update's success clears the draft and closes the screen; failures of the
                    // other two only show a toast.
                    MinappApiRequest.postAnswer(mAdapter.getAnswer(), new MinappApiRequest.LoadCallback<Record>() {
                        @Override
                        public void onResponse(Record data) {
                            MinappApiRequest.updateOrderStatus(GlobalParams.ORDER_STATUS_FINISH, mOrder.id,
                                    new MinappApiRequest.LoadCallback<BatchResult>() {
                                        @Override
                                        public void onResponse(BatchResult data) {
                                            AppSettings.removeAnswerList(AnswerActivity.this, mOrder.id);
                                            mIsSending = false;
                                            ToastUtils.PostToast(AnswerActivity.this, ToastUtils.REQUEST_SUCCESS);
                                            AnswerActivity.this.setResult(RESULT_OK);
                                            AnswerActivity.this.finish();
                                        }

                                        @Override
                                        public void onError(Throwable ex) {
                                            ToastUtils.RequestMinApiError(AnswerActivity.this, ex);
                                        }
                                    });
                            MinappApiRequest.postMessage(new Message(mOrder, GlobalParams.MSG_TYPE_ASK_REPLY),
                                    new MinappApiRequest.LoadCallback<Record>() {
                                        @Override
                                        public void onResponse(Record data) {
                                        }

                                        @Override
                                        public void onError(Throwable ex) {
                                            ToastUtils.RequestMinApiError(AnswerActivity.this, ex);
                                        }
                                    });
                            // The teacher's revenue is updated with this order's price.
                            MinappApiRequest.updateTeacherRevenue(mOrder.teacherInfoId, mOrder.price,
                                    new MinappApiRequest.LoadCallback<Record>() {
                                        @Override
                                        public void onResponse(Record data) {
                                        }

                                        @Override
                                        public void onError(Throwable ex) {
                                            ToastUtils.RequestMinApiError(AnswerActivity.this, ex);
                                        }
                                    });
                        }

                        @Override
                        public void onError(Throwable ex) {
                            mIsSending = false;
                            ToastUtils.RequestMinApiError(AnswerActivity.this, ex);
                        }
                    });
                } else {
                    // The comment screen's result comes back to onActivityResult as
                    // REQUEST_COMMENT_ORDER.
                    CommentOrderActivity.startCommentOrderForResult(this, mOrder);
                }
            });
        }
        mVoiceBtn = findViewById(R.id.answer_input_voice_btn);
        mVoiceBtn.setOnClickListener(view -> {
            Tracker.onClick(view);
            // True while the text box is visible, so a tap switches to voice input; a tap while
            // the press button shows switches back to text.
            boolean voiceMode = mInputEt.getVisibility() == View.VISIBLE;
            if (voiceMode) {
                mInputEt.setVisibility(View.INVISIBLE);
                mVoicePressBtn.setVisibility(View.VISIBLE);
                mVoiceBtn.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_keyboard_32_x_32_selected);
            } else {
                mInputEt.setVisibility(View.VISIBLE);
                mVoicePressBtn.setVisibility(View.INVISIBLE);
                mVoiceBtn.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_sound_32_x_32_selected);
            }
        });
        mVoicePressBtn = findViewById(R.id.answer_voice_press_btn);
        // Press starts recording; release, or a cancelled touch, stops and uploads it. Other
        // actions return false.
        mVoicePressBtn.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mVoicePressBtn.setText(R.string.answer_voice_btn_pressed);
                mVoicePressBtn.setBackgroundResource(R.drawable.bg_round_19_grey_05_button);
                startAudioRecord();
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                mVoicePressBtn.setText(R.string.answer_voice_btn_desc);
                mVoicePressBtn.setBackgroundResource(R.drawable.bg_round_19_white_button);
                stopAudioRecord();
                return true;
            }
            return false;
        });
    }

    private void loadAnswer() {
        // Fetches the posted answer for this order and hands the whole record to the adapter.
        MinappApiRequest.listAnswer(mOrder.id, new MinappApiRequest.LoadCallback<Answer>() {
            @Override
            public void onResponse(Answer data) {
                mAdapter.addAnswer(data);
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtils.RequestMinApiError(AnswerActivity.this, ex);
            }
        });
    }

    private void loadAnswerFromSettings() {
        // Returns the draft saved by onBackPressed, or null when none was saved, and then nothing
        // is added.
        ArrayList<String> list = AppSettings.restoreAnswerList(this, mOrder.id);
        if (list != null) {
            mAdapter.addAnswerList(list);
        }
    }

    private boolean checkOrRequestPermission() {
        String[] permissions = new String[] {
                Manifest.permission.RECORD_AUDIO
        };
        // Below API 23 the permission is granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The press that triggers this request records nothing; a later press records once
                // the permission is granted.
                this.requestPermissions(permissions, 200);
                return false;
            }
        }
        return true;
    }

    private void startAudioRecord() {
        if (!checkOrRequestPermission()) return;
        mStartTime = System.currentTimeMillis();
        // Name is the order id plus the start time in seconds, rounded and taken mod 10000. For
        // example, a start time of 12,345,678 ms gives 12,346,178 / 1000 = 12346, then 12346 %
        // 10000 = 2346, so the name is "<id>-2346.3gp".
        mAudioFileName = mOrder.id + "-" +
                (mStartTime + 500) / 1000 % 10000 + ".3gp";
        mOutputFilePath = getExternalCacheDir().getAbsolutePath() + "/" + mAudioFileName;
        // Source, output format, encoder and output file are set in the order MediaRecorder
        // requires before prepare.
        mAudioRecorder = new MediaRecorder();
        mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mAudioRecorder.setOutputFile(mOutputFilePath);
        try {
            mAudioRecorder.prepare();
            mAudioRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing is recorded, so the release is ignored as without the permission.
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    private void stopAudioRecord() {
        if (mAudioRecorder == null) return;
        // Duration is measured from the press to the release, including any time spent preparing
        // the recorder.
        mAudioTime = System.currentTimeMillis() - mStartTime;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example after a very quick release. It is caught so the recorder is still released
            // below.
            mAudioRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mAudioRecorder.release();
        mAudioRecorder = null;
        // Clips shorter than one second are dropped with a toast and not uploaded.
        if (mAudioTime < 1000) {
            ToastUtils.LoginToast(this, getString(R.string.answer_voice_too_short));
            return;
        }
        uploadAudioRecord();
    }

    private void uploadAudioRecord() {
        // A non-cancellable progress dialog blocks the screen until the upload ends, and every
        // exit path dismisses it.
        mUploading = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel("上传中..")
                .show();

        File audioFile = new File(mOutputFilePath);
        // The whole file is read into memory in one read call, sized by the file length cast to
        // int.
        byte[] fileByte = new byte[(int) audioFile.length()];
        try (FileInputStream fis = new FileInputStream(audioFile)) {
            fis.read(fileByte);
        } catch (IOException e) {
            e.printStackTrace();
            mUploading.dismiss();
            ToastUtils.RequestMinApiError(this, e);
            return;
        }

        Storage.uploadFileAndFetchInBackground(mAudioFileName, ANSWER_VOICE_CATEGORY_ID,
                fileByte, new BaseCallback<CloudFile>() {
                    @Override
                    public void onSuccess(CloudFile data) {
                        // Entry text is the cloud path, then ANSWER_VOICE_SPLIT, then the duration
                        // rounded to whole seconds. For example, 2,600 ms gives 3,100 / 1000 = 3
                        // and 1,499 ms gives 1,999 / 1000 = 1.
                        String content = data.getPath() + GlobalParams.ANSWER_VOICE_SPLIT + (mAudioTime + 500) / 1000;
                        mAdapter.addText(content);
                        mRecyclerView.smoothScrollToPosition(mAdapter.getEndPosition());
                        mUploading.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        mUploading.dismiss();
                        ToastUtils.RequestMinApiError(AnswerActivity.this, ex);
                    }
                });
    }

    @Override
    public void onClickVoice(String path) {
        // Computed before the release below, because the release clears mPlayingAudio.
        boolean isPlaySame = mPlayingAudio != null && mPlayingAudio.equals(path);
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
            mPlayingAudio = null;
            mAudioManager.setSpeakerphoneOn(false);
        }
        // clicking the clip that is playing only stops it
        if (isPlaySame) return;
        mAudioPlayer = new MediaPlayer();
        try {
            mAudioPlayer.setDataSource(path);
            mAudioPlayer.prepare();
            // When a clip ends, all playback state is cleared, so the next tap on the same clip
            // plays it again instead of only stopping it.
            mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
                mAudioPlayer.release();
                mAudioPlayer = null;
                mPlayingAudio = null;
                mAudioManager.setSpeakerphoneOn(false);
            });
            // The speakerphone is turned on only here, and each place that releases the player
            // turns it off.
            mAudioManager.setSpeakerphoneOn(true);
            mAudioPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mAudioPlayer.release();
            mAudioPlayer = null;
            ToastUtils.RequestMinApiError(this, e);
            return;
        }
        // Set only after playback has started, so a failed start leaves no clip marked as playing.
        mPlayingAudio = path;
    }
}
