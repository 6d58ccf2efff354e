package com.torrodex.treehole.ui.mine;

import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.auth.CurrentUser;
import com.minapp.android.sdk.util.BaseCallback;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    @Test
    public void avatarAndNickname() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = start("13800000004");
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, R.id.mine_header_avatar_iv);
        Dialog picker = ShadowDialog.getLatestDialog();
        Flow.click(picker.findViewById(R.id.change_avatar_camera));
        Intent camera = shadowOf(main).getNextStartedActivity();
        System.out.println("cam " + camera.getAction());
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
        Dialog hud = ShadowDialog.getLatestDialog();
        System.out.println("hud " + hud.isShowing());
        for (int i = 0; i < 300 && hud.isShowing(); i++) { Thread.sleep(10); Flow.idle(); }
        System.out.println("waited");
        Flow.idle();
        System.out.println("hud " + hud.isShowing());
        System.out.println("avatar2 " + me().getString("avatar2"));

        Flow.click(main, R.id.mine_header_avatar_iv);
        Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.change_avatar_gallery));
        Intent gallery = shadowOf(main).getNextStartedActivity();
        System.out.println("gal " + gallery);
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        System.out.println("png " + png.size());
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        Dialog hud2 = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 300 && hud2.isShowing(); i++) { Thread.sleep(10); Flow.idle(); }
        System.out.println("hud2 " + hud2.isShowing() + " " + me().getString("avatar2"));
        Flow.click(main, R.id.mine_header_name_tv);
        ChangeNicknameActivity nick = Flow.next(main, ChangeNicknameActivity.class);
        ((EditText) nick.findViewById(R.id.nickname_et)).setText("新名字");
        Flow.click(nick, R.id.back_btn);
        Flow.returnResult(main, nick);
        System.out.println("name " + text(main.getWindow().getDecorView(), R.id.mine_header_name_tv) + " " + me().getNickname());
    }

    static CurrentUser me() {
        AtomicReference<CurrentUser> out = new AtomicReference<>();
        Auth.currentUserInBackground(new BaseCallback<CurrentUser>() {
            public void onSuccess(CurrentUser u) { out.set(u); }
            public void onFailure(Throwable t) { throw new AssertionError(t); }
        });
        Flow.idle();
        return out.get();
    }
}
