/*
 * Exercises FbManager against the Facebook SDK under Robolectric: login with a cached token, the
 * login screen's success, cancel and error answers, friend queries, photo and link sharing and
 * game requests. Dialogs are caught as activities started for a result on the launched
 * AppActivity, their request codes checked against the SDK's offsets, and answers fed back through
 * receiveResult so they travel AppActivity.onActivityResult to the callback manager. What the game
 * receives is read as native calls logged under StartedApp.NATIVE.
 */
package cn.jalroria.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeAppCallAttachmentStore;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.StartedApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FbManagerTest {
    private AppActivity activity;
    /**
     * Intent of the last opened login screen, kept so answerLogin can reply to that same request.
     */
    private ShadowActivity.IntentForResult login;

    @Before
    public void startApp() {
        // The SDK's requests need INTERNET, so it is granted before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = StartedApp.launch().get();
        // As in a new process: no token and no login yet.
        AccessToken.setCurrentAccessToken(null);
        // isLoginIn is static and outlives each test's activity, so it is cleared together with
        // the token.
        FbManager.isLoginIn = false;
    }

    /**
     * Token for user 1000123 with the email permission and an expiry relative to now; a negative
     * value, as in the error test, gives one that has already expired.
     */
    private static AccessToken token(long expiresInMs) {
        return new AccessToken("EAAtoken", FacebookSdk.getApplicationId(), "1000123", Collections.singletonList("email"),
                null, null, null, new Date(System.currentTimeMillis() + expiresInMs), null, null);
    }

    /**
     * The calls the game received, in the order they were logged.
     */
    private static List<String> nativeCalls() {
        return StartedApp.logs(StartedApp.NATIVE);
    }

    /**
     * Drains the main looper so posted work has started its dialog, then takes the next activity
     * started for a result and checks its request code is the one the SDK gives that dialog; fails
     * if none was started.
     */
    private ShadowActivity.IntentForResult shown(RequestCodeOffset dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(dialog.toRequestCode(), started.requestCode);
        return started;
    }

    private static Bundle params(ShadowActivity.IntentForResult started) {
        // The dialog's arguments as the SDK packed them into the platform intent.
        return started.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
    }

    /**
     * Opens the login screen and returns the LoginClient.Request it carries, which the result
     * builders need so an answer matches this login; isReadyEnterLogin must be set while the
     * screen is open.
     */
    private LoginClient.Request openLogin() {
        FbManager.login();
        login = shown(RequestCodeOffset.Login);
        assertTrue(FbManager.isReadyEnterLogin);
        return login.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    /** Hands the result back to the app as the login screen does. */
    private void answerLogin(int resultCode, LoginClient.Result result) {
        // A null result sends no data at all, as when the screen closes without answering.
        Intent data = result == null ? null : new Intent().putExtra(LoginFragment.RESULT_KEY, result);
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
        // Any answer, good or bad, must clear isReadyEnterLogin.
        assertFalse(FbManager.isReadyEnterLogin);
    }

    @Test
    public void loginWithACachedTokenReportsAtOnce() {
        // A token valid for an hour lets login report at once with code 0 and "userId,token," and
        // open no screen.
        AccessToken.setCurrentAccessToken(token(3600_000));
        FbManager.login();
        assertEquals(Collections.singletonList("OnNativeLoginNotify(\"0\", \"1000123,EAAtoken,\")"), nativeCalls());
        assertTrue(FbManager.isLoginIn);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void loginScreenSuccessAsksGraphForTheName() throws Exception {
        // A successful answer sets the SDK's current token and isLoginIn before the name is asked
        // for.
        answerLogin(Activity.RESULT_OK, LoginClient.Result.createTokenResult(openLogin(), token(3600_000)));
        assertTrue(FbManager.isLoginIn);
        assertEquals("1000123", AccessToken.getCurrentAccessToken().getUserId());

        // Graph is out of reach here, so "me" answers with an error that goes to the game's script.
        for (int i = 0; i < 500 && nativeCalls().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, nativeCalls().size());
        // The error text sits in single quotes inside cc.onFacebookLoginError, so it must be
        // non-empty and hold no quote or line break.
        assertTrue(nativeCalls().get(0), nativeCalls().get(0).matches("evalString\\(\"cc\\.onFacebookLoginError\\('[^'\\n]+'\\)\"\\)"));
    }

    @Test
    public void loginScreenCancelReportsCodeOne() {
        openLogin();
        // Cancel reports code 1 with an empty user id and token on both sides of the comma.
        answerLogin(Activity.RESULT_CANCELED, null);
        assertFalse(FbManager.isLoginIn);
        assertEquals(Collections.singletonList("OnNativeLoginNotify(\"1\", \",\")"), nativeCalls());
    }

    @Test
    public void loginScreenErrorsReportCodeTwoAndLogOutOnlyWhenDenied() {
        // An expired token does not short-cut login, so the screen still opens.
        AccessToken.setCurrentAccessToken(token(-1000));
        openLogin();
        // RESULT_OK without data is an error with code 2, yet the token is kept.
        answerLogin(Activity.RESULT_OK, null);
        assertNotNull(AccessToken.getCurrentAccessToken());

        // Only the denied answer logs out, clearing both the token and isLoginIn.
        answerLogin(Activity.RESULT_OK, LoginClient.Result.createErrorResult(openLogin(), "User denied", null));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(FbManager.isLoginIn);

        assertEquals(2, nativeCalls().size());
        // Both errors reach the game in order, their messages placed before the trailing comma.
        assertTrue(nativeCalls().get(0), nativeCalls().get(0).matches("OnNativeLoginNotify\\(\"2\", \".*Unexpected call.*,\"\\)"));
        assertTrue(nativeCalls().get(1), nativeCalls().get(1).matches("OnNativeLoginNotify\\(\"2\", \".*User denied.*,\"\\)"));
    }

    @Test
    public void friendsAreAskedForOnlyOnceLoggedIn() throws Exception {
        FacebookSdk.setIsDebugEnabled(true);
        // Request logging under FacebookSDK.Request shows which Graph paths were sent.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        // Without a token neither query may be sent, which the check for /me/friends below
        // confirms.
        FbManager.getFriendsInfoInApp();
        FbManager.getAllFriends();

        AccessToken.setCurrentAccessToken(token(3600_000));
        FbManager.login();
        FbManager.getAllFriends();
        // Once logged in, getAllFriends asks for /me/taggable_friends.
        StartedApp.await("FacebookSDK.Request", "/me/taggable_friends");
        assertFalse(StartedApp.logs("FacebookSDK.Request").toString().contains("/me/friends"));
        // Run at once, the request fails offline; its callback then meets an answer without JSON.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        // The executor is swapped only for this call and restored right after, so other SDK work
        // keeps running off the calling thread.
        FacebookSdk.setExecutor(Runnable::run);
        FbManager.getFriendsInfoInApp();
        FacebookSdk.setExecutor(sdkExecutor);
        StartedApp.await("FacebookSDK.Request", "/me/friends");
        // Idling runs whatever that failed callback posted, so an exception there fails the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareImgShowsThePhotoOfTheFile() throws Exception {
        AccessToken.setCurrentAccessToken(token(3600_000));
        File image = new File(activity.getCacheDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4 by 3 PNG lets the shared photo be recognised by its height of 3.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FbManager.shareImg(image.getPath());

        Bundle share = params(shown(RequestCodeOffset.Share)).getBundle("params");
        // The photo travels as a media URI whose first path segment is the call's UUID and second
        // the attachment name, which the attachment store maps back to a file.
        List<String> media = Uri.parse(share.getStringArray("media")[0]).getPathSegments();
        File photo = NativeAppCallAttachmentStore.openAttachment(UUID.fromString(media.get(0)), media.get(1));
        try (FileInputStream in = new FileInputStream(photo)) {
            assertEquals(3, BitmapFactory.decodeStream(in).getHeight());
        }
    }

    /** The versions of the platform protocol that Messenger answers. */
    public static class MessengerVersions extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same two protocol versions, so the SDK finds one both sides support
         * for the message dialog.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {NativeProtocol.PROTOCOL_VERSION_20140204});
            versions.addRow(new Object[] {NativeProtocol.PROTOCOL_VERSION_20171115});
            return versions;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void shareTextSendsTheLinkThroughMessengerWhenItIsThere() {
        String link = "https://fish.example/invite";
        FbManager.shareText(link);
        shadowOf(Looper.getMainLooper()).idle();
        // With no com.facebook.orca app present, shareText starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A debug build on an emulator, where the SDK takes Messenger without checking its signature.
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName platform = new ComponentName("com.facebook.orca", "com.facebook.orca.PlatformActivity");
        // The platform activity is registered with the SDK's intent action and the default
        // category so the SDK can resolve it.
        pm.addActivityIfNotPresent(platform);
        IntentFilter filter = new IntentFilter(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(platform, filter);
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "com.facebook.orca";
        provider.name = MessengerVersions.class.getName();
        provider.authority = "com.facebook.orca.provider.PlatformProvider";
        pm.addOrUpdateProvider(provider);
        // The provider behind that authority answers the version query; creating it makes the
        // resolver reach it.
        Robolectric.buildContentProvider(MessengerVersions.class).create(provider);

        FbManager.shareText(link);
        ShadowActivity.IntentForResult message = shown(RequestCodeOffset.Message);
        // The message dialog is aimed at that package and carries the link under LINK.
        assertEquals("com.facebook.orca", message.intent.getPackage());
        assertEquals(link, params(message).getString("LINK"));
    }

    @Test
    public void invitShowsTheGameRequestDialog() {
        FbManager.invit("Come fish with me");
        // The invite text becomes the message parameter of the game request dialog.
        Bundle request = params(shown(RequestCodeOffset.GameRequest)).getBundle("params");
        assertEquals("Come fish with me", request.getString("message"));
    }
}
