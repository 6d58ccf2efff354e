/*
 * Drives the app's Mine tab under Robolectric: each test signs in by phone through shared helpers,
 * opens the tab and clicks through to the avatar, nickname, my-posts and settings screens. Each
 * test then checks both the views and what the backend stored for the signed-in user. changeAvatar
 * carries the avatar tests: it opens the avatar dialog, picks camera or gallery, answers the
 * started intent with a picture and polls until the app's own upload thread closes the uploading
 * dialog. picked and png build gallery answers from in-memory bytes. Flow.cutOff makes one table's
 * requests fail until the Runnable it returns is run.
 */
package com.torrodex.treehole.ui.mine;

import static com.torrodex.treehole.OrderSteps.text;
import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.auth.CurrentUser;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.OrderSteps;
import com.torrodex.treehole.R;
import com.torrodex.treehole.ui.home.CommentTopicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** The Mine tab, my posts and settings. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Opens the main screen signed in with this phone (start comes from TopicScreens) and switches
     * to the Mine tab. It returns the main activity, so callers look up the tab's views through
     * it.
     */
    private static Activity mine(String phone) {
        Activity main = start(phone);
        Flow.click(main, R.id.navigation_mine);
        return main;
    }

    /**
     * Reads the signed-in user through OrderSteps.fetch, so the assertions check stored fields
     * such as avatar2 and the nickname rather than the header views.
     */
    private static CurrentUser me() {
        return OrderSteps.fetch(Auth::currentUserInBackground);
    }

    /** Picks camera or gallery in the avatar dialog, hands the picture back, waits for the upload. */
    private static String changeAvatar(Activity main, int choice, Intent picture) throws InterruptedException {
        Flow.click(main, R.id.mine_header_avatar_iv);
        // The latest dialog is the avatar choice just opened; choice is the id of its camera or
        // gallery button.
        Flow.click(ShadowDialog.getLatestDialog().findViewById(choice));
        // This is the intent the app started for the picture. Its action is returned so callers
        // can tell a camera capture from a gallery pick.
        Intent asked = shadowOf(main).getNextStartedActivity();
        // Handing picture back as that intent's result is what starts the upload.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, picture);
        // After the result, the latest dialog is the uploading one, and it must be showing before
        // the wait below means anything.
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertTrue(uploading.isShowing());
        // the app uploads on a thread of its own and hides the dialog when done
        for (int i = 0; i < 500 && uploading.isShowing(); i++) {
            // Sleeping gives the upload thread time, and Flow.idle then runs the main-looper work
            // that hides the dialog. At 500 rounds of 10 ms the wait gives up after about five
            // seconds, and the assertion below fails.
            Thread.sleep(10);
            Flow.idle();
        }
        // The dialog must also close when an upload fails; the failure test relies on this.
        assertFalse(uploading.isShowing());
        return asked.getAction();
    }

    /** A gallery pick of these bytes, for changeAvatar. */
    private static Intent picked(Activity main, byte[] bytes) {
        // Ending the uri in the byte count gives pictures of different sizes different uris, for
        // example a 900x300 PNG and the "not a picture" bytes.
        Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
        // The supplier builds a new stream on every open, so the app can read the same picture
        // more than once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return new Intent().setData(uri);
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG, so a test can choose the
     * picture's dimensions, for example 1200x1200 to check shrinking.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void changeAvatarByCameraAndGalleryAndNickname() throws Exception {
        // Both permissions are granted up front, so neither choice stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = mine("13800000004");
        // Camera results carry their bitmap in the "data" extra; a blank 8x8 one is enough for the
        // app to upload.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                changeAvatar(main, R.id.change_avatar_camera, new Intent().putExtra("data", photo)));
        String fromCamera = me().getString("avatar2");
        assertTrue(fromCamera, fromCamera.startsWith("https://cloud-minapp"));

        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        assertEquals(Intent.ACTION_PICK, changeAvatar(main, R.id.change_avatar_gallery, new Intent().setData(uri)));
        String fromGallery = me().getString("avatar2");
        assertTrue(fromGallery, fromGallery.startsWith("https://cloud-minapp"));
        assertNotEquals(fromCamera, fromGallery);
        // A topic posted after the change must carry the latest avatar2 as its avatarUrl.
        post("with my avatar");
        assertEquals(fromGallery, topics().get(0).avatarUrl);

        Flow.click(main, R.id.mine_header_name_tv);
        ChangeNicknameActivity nickname = Flow.next(main, ChangeNicknameActivity.class);
        ((EditText) nickname.findViewById(R.id.nickname_et)).setText("新名字");
        // The count string is formatted with 3, the length of the three-character name just typed.
        assertEquals(nickname.getString(R.string.mine_nickname_text_count, 3), text(nickname, R.id.nickname_word_count));
        Flow.click(nickname, R.id.back_btn);
        // The nickname screen closes through back_btn, and returnResult hands its result to main.
        // Main then updates the header, and the stored nickname must match.
        Flow.returnResult(main, nickname);
        assertEquals("新名字", text(main, R.id.mine_header_name_tv));
        assertEquals("新名字", me().getNickname());
    }

    /** A failed upload or an unreadable picture takes the dialog down and says so. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as a device does
    public void avatarUploadFailuresAreShownAndSquarePhotosShrink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = mine("13800000012");
        String failed = main.getString(R.string.post_topic_action_failed);
        // While _user is cut off, both camera and gallery uploads must end in the failed toast.
        Runnable restore = Flow.cutOff("_user");
        changeAvatar(main, R.id.change_avatar_camera,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // Resetting makes the next assertion see only the toast from the next attempt.
        ShadowToast.reset();
        changeAvatar(main, R.id.change_avatar_gallery, picked(main, png(900, 300)));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        restore.run();
        // avatar2 is read after the restore, because the read itself needs the table. It is still
        // null, so neither failed upload wrote anything.
        assertNull(me().getString("avatar2"));
        ShadowToast.reset();
        // Bytes that do not decode end in the same failed toast even with the backend reachable.
        changeAvatar(main, R.id.change_avatar_gallery, picked(main, "not a picture".getBytes()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // A 1200x1200 square must be stored no more than 600 pixels wide.
        changeAvatar(main, R.id.change_avatar_gallery, picked(main, png(1200, 1200)));
        String[] url = me().getString("avatar2").split("/");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // The stored file's name joins the URL's last two path segments with an underscore under
        // baas_files; for example, a URL ending in a/b is read from baas_files/a_b.
        byte[] stored = Files.readAllBytes(new File(Store.get().filesDir(),
                "baas_files/" + url[url.length - 2] + "_" + url[url.length - 1]).toPath());
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; no bitmap is built.
        BitmapFactory.decodeByteArray(stored, 0, stored.length, size);
        assertTrue("stored " + size.outWidth + " wide", size.outWidth > 0 && size.outWidth <= 600);
    }

    /** Paging my posts: a burst of scroll callbacks loads one page, and a failed page comes again. */
    @Test
    public void myPostsPageOnceAndRetryAFailedPage() throws Exception {
        Activity main = mine("13800000013");
        // 41 posts make the counts below work out: 40 rows plus the footer after two pages of 20
        // gives 41, and the single post on the third page gives 42.
        for (int i = 0; i < 41; i++) post("mine " + i);
        Flow.click(main, R.id.mine_post_topic_desc_tv);
        MyPostActivity mine = Flow.next(main, MyPostActivity.class);
        RecyclerView list = mine.findViewById(R.id.my_post_list);
        list.scrollToPosition(20);
        OrderSteps.row(list, 20); // a layout pass that shows the list's end: one scroll callback
        MyOrderJobsTest.scrolled(list); // and another before the load runs
        // Only one load may run for the two callbacks. A second load of the same page would push
        // the count past 41.
        Flow.idle();
        assertEquals(41, count(list)); // the second page and the footer

        // With topic cut off, scrolling to row 40 asks for the third page, and that request fails,
        // so the count stays 41.
        Runnable restore = Flow.cutOff("topic");
        list.scrollToPosition(40);
        Flow.idle();
        // The table is restored before the next scroll, so the retried request can succeed.
        restore.run();
        MyOrderJobsTest.scrolled(list);
        Flow.idle();
        assertEquals(42, count(list)); // the failed third page came on the next scroll
    }

    @Test
    public void myPostsListsOnlyMineAndTakesBackLikes() {
        Flow.signInByPhone("13800000010");
        // This first user's topic must not appear in the second user's list.
        post("someone else's");
        Flow.signInByPhone("13800000011");
        post("my own");
        // MainActivity is launched only after the second sign-in, so the Mine tab belongs to that
        // user.
        Activity main = Flow.launch(com.torrodex.treehole.ui.MainActivity.class);
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, R.id.mine_post_topic_desc_tv);
        MyPostActivity mine = Flow.next(main, MyPostActivity.class);
        RecyclerView list = mine.findViewById(R.id.my_post_list);
        assertEquals(2, count(list)); // my topic and the footer
        assertEquals("my own", text(row(list, 0), R.id.topic_content_tv));

        Flow.click(row(list, 0));
        CommentTopicActivity detail = Flow.next(mine, CommentTopicActivity.class);
        Flow.click(detail, R.id.topic_like_btn);
        Flow.click(detail, R.id.back_btn);
        // Returning the detail screen's result must update the row's like count to 1.
        Flow.returnResult(mine, detail);
        assertEquals("1", text(row(list, 0), R.id.topic_likes_tv));
    }

    @Test
    public void settingsShowVersionAboutAndPolicies() {
        Activity main = mine("13800000006");
        Flow.click(main, R.id.mine_setting_btn);
        SettingActivity settings = Flow.next(main, SettingActivity.class);
        // The same formatted version string must appear on both the settings page and the About
        // page.
        String version = settings.getString(R.string.setting_version, "0.0.32");
        assertEquals(version, text(settings, R.id.setting_version));
        Flow.click(settings, R.id.setting_about_us);
        assertEquals(version, text(Flow.next(settings, AboutUsActivity.class), R.id.about_us_version));

        // The privacy policy and the user agreement open the same activity class; only the title
        // and the loaded asset page differ.
        Flow.click(settings, R.id.setting_privacy_policy);
        PrivacyPolicyActivity page = Flow.next(settings, PrivacyPolicyActivity.class);
        assertEquals(page.getString(R.string.setting_privacy_policy), text(page, R.id.pp_title));
        assertEquals("file:///android_asset/privacy_policy.htm",
                shadowOf((WebView) page.findViewById(R.id.local_web_view)).getLastLoadedUrl());
        Flow.click(settings, R.id.setting_user_agreement);
        // The second Flow.next picks up the activity started by the second click, not the first
        // page.
        page = Flow.next(settings, PrivacyPolicyActivity.class);
        assertEquals(page.getString(R.string.setting_user_agreement), text(page, R.id.pp_title));
        assertEquals("file:///android_asset/user_agreement.htm",
                shadowOf((WebView) page.findViewById(R.id.local_web_view)).getLastLoadedUrl());
    }
}
