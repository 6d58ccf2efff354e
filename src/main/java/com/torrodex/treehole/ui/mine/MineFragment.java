/*
 * Shows the user's profile header and entry links, and lets the user replace the avatar. An avatar
 * tap checks camera and storage permissions, asking for them if needed, then offers camera or
 * gallery, and the picture comes back through onActivityResult. Each upload runs on its own
 * thread: it compresses the image to JPEG, stores it with the cloud storage API, writes the
 * returned path to the user's avatar2 field and saves the user, then swaps the picture in on the
 * main thread. A progress HUD in mUploading covers the upload and is dismissed on success or
 * failure.
 */
package com.torrodex.treehole.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.minapp.android.sdk.auth.CurrentUser;
import com.minapp.android.sdk.storage.CloudFile;
import com.minapp.android.sdk.storage.Storage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MineFragment extends Fragment {

    /**
     * Category id sent with every avatar upload.
     */
    private static final String AVATAR_CATEGORY_ID = "60238abbd447d6469973d157";
    /**
     * These three codes differ so that onActivityResult and onRequestPermissionsResult can tell
     * camera, gallery and permission replies apart, and none of them equals
     * ChangeNicknameActivity's 100.
     */
    private static final int REQUEST_AVATAR_CAMERA = 200;
    private static final int REQUEST_AVATAR_GALLERY = 300;
    private static final int REQUEST_PERMISSIONS = 400;

    private CircleImageView mUserAvatar;

    private ImageView mUserHeader;

    private TextView mUserName;

    /**
     * A new HUD is created for each upload and replaces this reference; the UI callbacks dismiss
     * whichever one it holds at that moment.
     */
    private KProgressHUD mUploading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ChangeNicknameActivity.REQUEST_CHANGE_NICKNAME) {
            if (resultCode == Activity.RESULT_OK) {
                // ChangeNicknameActivity already set the nickname on the shared current user, so
                // it is read back from there; its result intent carries no data.
                mUserName.setText(THApplication.getCurrentUser().getNickname());
            }
        } else if (requestCode == REQUEST_AVATAR_CAMERA){
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The capture intent is sent without an output location, so the camera returns
                // only a small thumbnail bitmap in the "data" extra, and that thumbnail is what
                // gets uploaded.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                uploadToCloud(bitmap);
            }
        } else if (requestCode == REQUEST_AVATAR_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The gallery returns a content URI; the URI upload decodes and downsamples the
                // image itself.
                uploadToCloud(data.getData());
            }
        }
    }

    private void initView(View rootView) {
        CurrentUser user = THApplication.getCurrentUser();
        // The avatar2 field, written by the uploads below, takes priority over the SDK's own
        // avatar; a user who never uploaded falls back to that one.
        String avatar = user.getString("avatar2");
        if (avatar == null) {
            avatar = user.getAvatar();
        }

        // 头像和昵称
        mUserAvatar = rootView.findViewById(R.id.mine_header_avatar_iv);
        Glide.with(rootView)
                .load(avatar)
                .placeholder(R.color.white_green_light)
                .into(mUserAvatar);
        mUserAvatar.setOnClickListener(v -> {
            Tracker.onClick(v);
            // When permissions are missing the dialog is not shown now; onRequestPermissionsResult
            // opens it once both are granted.
            if (checkOrRequestPermission()) {
                showAvatarPickerDialog();
            }
        });

        mUserName = rootView.findViewById(R.id.mine_header_name_tv);
        mUserName.setText(user.getNickname());
        mUserName.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Started from the fragment so the result lands in this onActivityResult rather than
            // the activity's.
            ChangeNicknameActivity.startChangeNicknameForResult(this);
        });

        // 背景头像
        mUserHeader = rootView.findViewById(R.id.mine_header_iv);
        // The header background reuses the same avatar image.
        Glide.with(rootView)
                .load(avatar)
                .placeholder(R.color.white_green_light)
                .into(mUserHeader);

        // 各项入口
        View requestOrder = rootView.findViewById(R.id.mine_my_order_request_cl);
        requestOrder.setOnClickListener(v -> {
            Tracker.onClick(v);
            MyOrderActivity.startMyOrder(requireActivity(), GlobalParams.ORDER_TAB_REQUEST);
        });
        View bookOrder = rootView.findViewById(R.id.mine_my_order_book_cl);
        bookOrder.setOnClickListener(v -> {
            Tracker.onClick(v);
            MyOrderActivity.startMyOrder(requireActivity(), GlobalParams.ORDER_TAB_BOOK);
        });
        View finishOrder = rootView.findViewById(R.id.mine_my_order_finish_cl);
        finishOrder.setOnClickListener(v -> {
            Tracker.onClick(v);
            MyOrderActivity.startMyOrder(requireActivity(), GlobalParams.ORDER_TAB_FINISH);
        });

        TextView myPost = rootView.findViewById(R.id.mine_post_topic_desc_tv);
        myPost.setOnClickListener(v -> {
            Tracker.onClick(v);
            MyPostActivity.startMyPost(requireActivity());
        });
        TextView followTeacher = rootView.findViewById(R.id.mine_follow_teacher_desc_tv);
        followTeacher.setOnClickListener(v -> {
            Tracker.onClick(v);
            MyFollowActivity.startMyFollow(requireActivity());
        });

        TextView settingBtn = rootView.findViewById(R.id.mine_setting_btn);
        settingBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            SettingActivity.startSetting(requireActivity());
        });
    }

    /**
     * Returns true only when both permissions are already held, or when the device is below API
     * 23, where permissions are granted at install time. Otherwise it asks for both at once and
     * returns false, leaving the next step to onRequestPermissionsResult.
     */
    private boolean checkOrRequestPermission() {
        final String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        )) {
            requestPermissions(permissions, REQUEST_PERMISSIONS);
            return false;
        }
        return true;
    }

    private void pickAvatarFromCamera() {
        Intent takeCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Calling startActivityForResult on the fragment routes the reply to this fragment's
        // onActivityResult under REQUEST_AVATAR_CAMERA.
        startActivityForResult(takeCameraIntent, REQUEST_AVATAR_CAMERA);
    }

    private void pickAvatarFromGallery() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent pickIntent = new Intent(Intent.ACTION_PICK, uri);
        startActivityForResult(pickIntent, REQUEST_AVATAR_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The dialog opens only if no entry in grantResults is a denial; an empty array, which the
        // platform gives when the request is interrupted, also leaves the flag true.
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                // 可以使用相机
                showAvatarPickerDialog();
            }
        }
    }

    private void showAvatarPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Inflated with no parent because the builder attaches it as the dialog content.
        View view = getLayoutInflater().inflate(R.layout.dialog_avatar_picker, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView cancelBtn = view.findViewById(R.id.change_avatar_cancel);
        cancelBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            dialog.dismiss();
        });

        // 照相
        TextView takeAvatar = view.findViewById(R.id.change_avatar_camera);
        takeAvatar.setOnClickListener(v -> {
            Tracker.onClick(v);
            pickAvatarFromCamera();
            dialog.dismiss();
        });

        // 相册选择
        TextView pickAvatar = view.findViewById(R.id.change_avatar_gallery);
        pickAvatar.setOnClickListener(v -> {
            Tracker.onClick(v);
            pickAvatarFromGallery();
            dialog.dismiss();
        });

        dialog.show();
    }

    private void uploadToCloud(Bitmap bitmap) {
        // The HUD cannot be cancelled by the user. Only updateAvatarOnUi and uploadFailed dismiss
        // it.
        mUploading = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel("上传中..")
                .show();
        // Storage.uploadFile and user.save return their results directly, so the work runs on a
        // new thread rather than the main thread. Any exception in it, including one from the UI
        // hand-off, ends in uploadFailed.
        new Thread(() -> {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // JPEG at quality 90 here; the gallery path uses 100 after downsampling.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                // The file name is the user id plus .jpg, so every upload by one user carries the
                // same name.
                CloudFile cloudFile = Storage.uploadFile(THApplication.getCurrentUser().getId() + ".jpg", AVATAR_CATEGORY_ID, outputStream.toByteArray());
                CurrentUser user = THApplication.getCurrentUser();
                // The stored path is what initView loads on the next visit; for now the local
                // bitmap is shown without downloading it again.
                user.put("avatar2", cloudFile.getPath());
                user.save();
                outputStream.flush();
                outputStream.close();
                updateAvatarOnUi(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                uploadFailed();
            }

        }).start();
    }

    /**
     * Reads the picked image twice, once for its size only and then again downsampled, so a large
     * photo is never decoded at full size.
     */
    private void uploadToCloud(Uri uri) {
        mUploading = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel("上传中..")
                .show();
        new Thread(() -> {
            try {
                // 获取指定文件
                InputStream inputStream = requireContext().getContentResolver().openInputStream(uri);
                // 获取文件宽高
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
                // outHeight; the stream is used up afterwards, which is why it is opened again
                // below.
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                // 判断压缩比例
                int width = options.outWidth;
                int height = options.outHeight;
                // A size of -1 means the data could not be decoded as an image.
                if (width == -1 || height == -1) {
                    uploadFailed();
                    return;
                }
                int scaleRatio = 1;
                float max = 400f;
                // The longer side is scaled toward 400 px. For example, 3000x2000 gives 3000/400 =
                // 7.5, truncated to 7. A square image takes the first branch.
                if (width >= height && width > max) {
                    scaleRatio = (int) (width / max);
                } else if (width < height && height > max) {
                    scaleRatio = (int) (height / max);
                }
                scaleRatio = scaleRatio <= 0 ? 1 : scaleRatio;
                BitmapFactory.Options option1 = new BitmapFactory.Options();
                // The decoder uses the power of two at or below this value, so the 7 from a
                // 3000x2000 image becomes 4 and gives 750x500.
                option1.inSampleSize = scaleRatio;
                option1.inDither = true;
                option1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                InputStream stream = requireContext().getContentResolver().openInputStream(uri);
                // If decoding fails this is null and the compress call below throws, which the
                // catch turns into uploadFailed.
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, option1);
                stream.close();
                // 图片压缩为JPEG
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                CloudFile cloudFile = Storage.uploadFile(THApplication.getCurrentUser().getId() + ".jpg", AVATAR_CATEGORY_ID, outputStream.toByteArray());
                stream.close();
                outputStream.close();
                CurrentUser user = THApplication.getCurrentUser();
                user.put("avatar2", cloudFile.getPath());
                user.save();
                // The views reload from the picked URI, not from the compressed bytes that were
                // uploaded.
                updateAvatarOnUi(uri);
            } catch (Exception e) {
                e.printStackTrace();
                uploadFailed();
            }

        }).start();
    }

    private void updateAvatarOnUi(Bitmap bitmap) {
        // Dismissing the HUD and loading into views must happen on the main thread.
        // requireActivity throws if the fragment is detached; because this runs inside the upload
        // try block, that ends in uploadFailed, which then returns without touching the UI.
        requireActivity().runOnUiThread(() -> {
            mUploading.dismiss();
            Glide.with(MineFragment.this).load(bitmap).into(mUserAvatar);
            Glide.with(MineFragment.this).load(bitmap).into(mUserHeader);
        });
    }

    private void updateAvatarOnUi(Uri uri) {
        requireActivity().runOnUiThread(() -> {
            mUploading.dismiss();
            Glide.with(MineFragment.this).load(uri).into(mUserAvatar);
            Glide.with(MineFragment.this).load(uri).into(mUserHeader);
        });
    }

    /**
     * Called from the upload thread when the picture cannot be read or stored: hides the HUD and
     * tells the user.
     */
    private void uploadFailed() {
        Activity activity = getActivity();
        // The fragment may have been detached while the upload ran; in that case there is no
        // activity to post to, and nothing is shown.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            mUploading.dismiss();
            ToastUtils.PostToast(activity, ToastUtils.REQUEST_FAIL);
        });
    }

}
