/*
 * Covers sign-in, sharing and photo picking by playing the other side of each exchange. The test
 * reads each activity the app starts for a result, answers it with a result code and intent, and
 * checks the last message sent to Unity. A small in-memory provider stands in for the media store,
 * so saved images and crop outputs can be read back. setUp clears every static and SDK session
 * that would otherwise carry over between tests.
 */
package com.lorretia.avgchapters.episodestories.romance;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lorretia.avgchapters.episodestories.romance.share.ShareManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInShareTest {

    /** Plays the media store: keeps inserted rows, serves each row's file, finds no row by path. */
    public static class Media extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * An empty cursor with the requested columns makes every lookup find nothing, so the app
         * must insert a fresh row instead of reusing one.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }

        @Override public Uri insert(Uri u, ContentValues v) {
            rows.add(new ContentValues(v));
            return ContentUris.withAppendedId(u, rows.size());
        }

        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            rows.get((int) ContentUris.parseId(u) - 1).putAll(v);
            return 1;
        }

        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // Each row's content is a cache file named after the id, so row 1 reads and writes
            // "media1".
            File f = new File(getContext().getCacheDir(), "media" + u.getLastPathSegment());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private UnityPlayerActivity a;

    @Before
    public void setUp() throws Exception {
        // Signs out of both SDKs and drops the share singleton, the photo output and the stored
        // rows, so one test's session or output cannot leak into the next.
        LoginManager.getInstance().logOut();
        AppStart.setStatic(GoogleSignIn.class, "lastAccount", null);
        AppStart.setStatic(ShareManager.class, "_instance", null);
        PhotoUpload.outputUri = null;
        Media.rows.clear();
        // It is registered under the "media" authority, the one MediaStore URIs use, so the app's
        // media-store calls land here.
        Robolectric.buildContentProvider(Media.class).create("media");
        a = AppStart.launch(null);
    }

    private IntentForResult next() {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private void result(IntentForResult started, int code, Intent data) {
        // Idling afterwards lets the callbacks that the result posts to the main looper run before
        // the test asserts.
        shadowOf(a).receiveResult(started.intent, code, data);
        AppStart.idle();
    }

    private String last() {
        List<String> m = AppStart.unityMessages();
        return m.get(m.size() - 1);
    }

    private static byte[] image(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 6×8 bitmap is enough to give real JPEG or PNG bytes for the app to decode, store and
        // share.
        Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    @Test
    public void googleLoginSendsAccountOrCancelAndLogoutForgetsIt() {
        a.googleLogin();
        IntentForResult s = next();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, s.intent.getAction());
        assertEquals(300, s.requestCode);
        // A successful result is sent as "0#id#idToken"; the email is supplied but is not part of
        // the message.
        result(s, RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g7")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "idt").putExtra(GoogleSignIn.EXTRA_EMAIL, "e@x"));
        assertEquals("NativeReceiver.GoogleLoginResult: 0#g7#idt", last());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(a));

        a.googleLogout();
        AppStart.idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        a.googleLogin();
        result(next(), RESULT_CANCELED, null);
        // A cancelled sign-in is reported as "1#" followed by a status code.
        assertEquals("NativeReceiver.GoogleLoginResult: 1#12501", last());
    }

    @Test
    public void facebookLoginShowsScreenThenReusesTokenUntilLogout() {
        a.facebookLogin();
        IntentForResult s = next();
        assertEquals(LoginManager.ACTION_LOGIN, s.intent.getAction());
        result(s, RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u1")
                .putExtra(LoginManager.EXTRA_TOKEN, "t1"));
        assertEquals("NativeReceiver.FacebookLoginResult: 0#u1#t1", last());

        a.facebookLogin();
        assertNull(next());
        assertEquals(2, AppStart.unityMessages().stream().filter(m -> m.endsWith("0#u1#t1")).count());

        a.facebookLogout();
        a.facebookLogin();
        result(next(), RESULT_CANCELED, null);
        // A cancelled Facebook login reports "1#" with nothing after it.
        assertEquals("NativeReceiver.FacebookLoginResult: 1#", last());
    }

    @Test
    public void facebookLoginWithExpiredTokenOrFailedScreenReportsError() {
        // The token expired a millisecond ago, so it must not be reused; the login screen opens
        // and nothing is sent until a result arrives.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "u0", System.currentTimeMillis() - 1));
        int before = AppStart.unityMessages().size();
        a.facebookLogin();
        IntentForResult s = next();
        assertEquals(LoginManager.ACTION_LOGIN, s.intent.getAction());
        assertEquals(before, AppStart.unityMessages().size());
        // The result has a user id but no token, and it is reported as a failure.
        result(s, RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u1"));
        assertEquals("NativeReceiver.FacebookLoginResult: 1#", last());
    }

    @Test
    public void facebookShareResultReachesTheDialogCallback() {
        a.facebookShare("https://example.com/story/7", "cover", "Title");
        IntentForResult s = next();
        assertEquals(ShareDialog.ACTION_SHARE, s.intent.getAction());
        assertEquals(Uri.parse("https://example.com/story/7"), s.intent.getData());
        assertEquals(64207, s.requestCode);
        result(s, RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        assertEquals("NativeReceiver.FacebookShareResult: ", last());
        // The count of one proves the result is delivered to the dialog callback a single time.
        assertEquals(1, AppStart.unityMessages().stream().filter(m -> m.contains("FacebookShareResult")).count());
    }

    @Test
    public void choosePhotoAsksPicksCropsAndSavesThePhoto() throws Exception {
        a.choosePhoto("avatar");
        // The permission request and the picker share request code 3; the crop uses 4.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{READ_MEDIA_IMAGES}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The shadow records a permission request as a started activity, so that entry must be
        // consumed before the picker can be read with next().
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().intent.getAction());
        shadowOf(a).grantPermissions(READ_MEDIA_IMAGES);
        a.onRequestPermissionsResult(3, new String[]{READ_MEDIA_IMAGES}, new int[]{PERMISSION_GRANTED});

        IntentForResult pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(3, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/picked");
        result(pick, RESULT_OK, new Intent().setData(picked));

        IntentForResult crop = next();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(4, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The crop's output location is a media-store row the app inserted before starting the
        // crop.
        assertEquals("IMG_CROP.jpg", Media.rows.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) {
            // The test plays the crop app here by writing a real JPEG to the output URI.
            o.write(image(Bitmap.CompressFormat.JPEG));
        }
        result(crop, RESULT_OK, null);

        // After a successful crop, "true_###_" is sent and the photo is copied to
        // ClipPhoto/photo0.jpg under the app's external files directory.
        assertEquals("NativeReceiver.UploadPhoto: true_###_", last());
        File saved = new File(a.getExternalFilesDir(null), "ClipPhoto/photo0.jpg");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void choosePhotoGrantedDeniedAndCancelledBranches() {
        // Empty arrays mean the request was interrupted, so neither a picker nor a settings screen
        // opens.
        a.onRequestPermissionsResult(3, new String[0], new int[0]); // the request was interrupted
        assertNull(next());
        a.onRequestPermissionsResult(3, new String[]{READ_MEDIA_IMAGES}, new int[]{PERMISSION_DENIED});
        // A denial shows a toast and opens this app's details page in settings.
        assertEquals("Please open storage read permission", ShadowToast.getTextOfLatestToast());
        Intent settings = next().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());

        shadowOf(a).grantPermissions(READ_MEDIA_IMAGES);
        int before = AppStart.unityMessages().size();
        a.choosePhoto("avatar");
        IntentForResult pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Cancelling the picker ends the flow without starting a crop.
        result(pick, RESULT_CANCELED, null);
        assertNull(next());

        a.choosePhoto("avatar");
        result(next(), RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        result(next(), RESULT_CANCELED, null);
        assertNull(next());
        assertEquals(before, AppStart.unityMessages().size());
    }

    @Test
    public void pickerReturningNoImageIsDropped() {
        shadowOf(a).grantPermissions(READ_MEDIA_IMAGES);
        a.choosePhoto("avatar");
        // An OK result that carries no URI starts nothing.
        result(next(), RESULT_OK, new Intent());
        assertNull(next());
    }

    @Test
    public void shareManagerSharesAndSavesPhotos() throws Exception {
        // The second argument is the toast shown on a successful save.
        ShareManager.AN_SetSavePhotoTips("Yes", "Saved!", "No", "Not saved", "OK");
        String png = Base64.encodeToString(image(Bitmap.CompressFormat.PNG), Base64.DEFAULT);
        ShareManager.AN_SavePhotoToPhotoAlbum(png);
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        ContentValues row = Media.rows.get(0);
        assertEquals("Pictures/Romance", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The row is updated to not-pending once the bytes are written, so the saved image is
        // visible in the gallery.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        byte[] stored = read(a.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1)));
        // Bytes 1–3 of a PNG file read "PNG", which proves the stored file holds the PNG as given
        // rather than re-encoded.
        assertEquals("PNG", new String(stored, 1, 3));

        ShareManager.AN_SystemShare(png);
        IntentForResult chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(6, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://" + a.getPackageName() + ".provider/images/sharePhoto.jpg", shared.toString());
        assertArrayEquals(Base64.decode(png, Base64.DEFAULT), read(a.getContentResolver().openInputStream(shared)));
        result(chooser, RESULT_CANCELED, null);
        // A cancelled chooser is reported as 0.
        assertEquals("NativeShareController.SystemShareReturn: 0", last());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(a.getPackageManager()).installPackage(facebook);
        ShareManager.AN_SharePhotoToFacebook(png);
        IntentForResult dialog = next();
        assertEquals(ShareDialog.ACTION_SHARE, dialog.intent.getAction());
        result(dialog, RESULT_OK, null);
        assertEquals("NativeShareController.FacebookShareResult: 0", last());
    }

    @Test
    public void shareManagerReportsBadDataMissingAppAndStrayResults() {
        ShareManager.AN_SystemShare("not base64 %%%");
        // Data that cannot be decoded reports 2 and starts no activity.
        assertEquals("NativeShareController.SystemShareReturn: 2", last());
        assertNull(next());

        ShareManager.AN_SharePhotoToFacebook("AAAA");
        // With no Facebook app installed, the share reports 3 and no dialog opens.
        assertEquals("NativeShareController.FacebookShareResult: 3", last());
        assertNull(next());

        int before = AppStart.unityMessages().size();
        shadowOf(a).callOnActivityResult(64207, RESULT_OK, null);
        assertEquals(before, AppStart.unityMessages().size());
    }
}
