/*
 * Static bridge between the game and the Facebook SDK for login, profile lookup, friend queries,
 * sharing and game requests. init must run first: it stores the activity, creates one
 * CallbackManager (exposed through getCallbackManager), registers the login, share, invite and
 * message callbacks on it, and builds the dialogs the share methods use. login reports an existing
 * unexpired token at once, or starts the login UI; a successful login goes through getMyUserInfo
 * before runLoginNotifyCallback queues OnNativeLoginNotify on the GL thread. The isLoginIn and
 * isReadyEnterLogin flags are shared static state set by login and its callbacks, and isLoginIn
 * gates the friend queries.
 */
package cn.jalroria.cocos2dx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class FbManager {
    // ---------------------------------------------------------------------------------------基础API----------------------------------------------------------------------------
    public static AppActivity activity;
    /**
     * True from the moment login starts the login UI until any loginCallback branch runs.
     */
    public static boolean isReadyEnterLogin = false;
    /**
     * Set when an existing token is reported or login succeeds, cleared on cancel or error; the
     * friend queries return early while it is false.
     */
    public static boolean isLoginIn = false;
    private static List<String> permissions;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class and
     * throws if that thread has none.
     */
    private static Handler mHandler = new Handler();

    /**
     * Every other public method depends on the state set here; calling them before init finds null
     * dialogs, a null callback manager or null permissions.
     */
    public static void init(AppActivity main) {
        activity = main;
        // 初始化
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        AppEventsLogger.activateApp(activity.getApplication());//记录应用信息

        // Created before any registerCallback call, since all four registrations below attach to
        // this single manager.
        callbackManager = CallbackManager.Factory.create();

        // 登录
        getLoginManager().registerCallback(callbackManager, loginCallback);

        // 分享
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
        
        // 邀请
        requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, inviteCallback);

        // 发送
        messageDialog = new MessageDialog(activity);
        // The message dialog reuses shareCallback, so both dialogs report into the same handler.
        messageDialog.registerCallback(callbackManager, shareCallback);

        permissions = Arrays.asList("email", "public_profile");

    }

    private Activity context;

    // ---------------------------------------------------------------------------------------登录----------------------------------------------------------------------------
    private static CallbackManager callbackManager;
    private static LoginManager loginManager;

    /**
     * Fetches the SDK singleton once and caches it; loginCallback's onError calls
     * LoginManager.getInstance directly instead.
     */
    private static LoginManager getLoginManager() {
        if (loginManager == null) {
            loginManager = LoginManager.getInstance();
        }
        return loginManager;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public static void login() {
        Log.d("facebook", "login");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        Log.d("facebook", "" + isLoggedIn);

        if (isLoggedIn) {
            // With a live token no profile request is made, so the name is empty and the native
            // side receives "userId,token,".
            runLoginNotifyCallback("0", accessToken.getUserId() + "," + accessToken.getToken(), "");
            isLoginIn = true;
        } else {
            // The login UI is started on the handler's looper thread, while isReadyEnterLogin is
            // set at once, before the posted task runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getLoginManager().logInWithReadPermissions(activity, permissions);
                }
            });
            isReadyEnterLogin = true;
        }
    }

    static FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d("facebook", "success");
            isReadyEnterLogin = false;
            isLoginIn = true;

            String loginInfo = "";
            // Without a token loginInfo stays empty, yet the profile request still runs and
            // success is still reported from it.
            if (loginResult.getAccessToken() != null) {
                AccessToken token = loginResult.getAccessToken();
                loginInfo = token.getUserId() + "," + token.getToken();
            }
            // The native success notice is deferred until the profile request completes, so it can
            // include the user's name.
            getMyUserInfo(loginInfo);
        }

        @Override
        public void onCancel() {
            Log.d("facebook", "onCancel");
            isReadyEnterLogin = false;
            isLoginIn = false;
            runLoginNotifyCallback("1", "", "");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("facebook", error.toString());
            // 删除当前有效的的AccessToken
            if (error instanceof FacebookAuthorizationException) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
            isReadyEnterLogin = false;
            isLoginIn = false;
            // Error code "2" carries the exception text in the loginInfo slot.
            runLoginNotifyCallback("2", error.toString(), "");
        }
    };

    // error:0 成功，1 取消， 2 失败
    public static void runLoginNotifyCallback(final String errCode, final String loginInfo, final String name) {
        // loginInfo may carry the access token, so it is kept out of the log
        Log.d("runLoginNotifyCallback", errCode + "," + name);
        // The comma joins the two parts, e.g. "42,tok" and "Ann" give "42,tok,Ann"; a cancel sends
        // just ",".
        final String loginData = loginInfo + "," + name;
        // The native handler is run on the GL thread, not the caller's thread.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                OnNativeLoginNotify(errCode, loginData);
            }
        });
    }

    static private native void OnNativeLoginNotify(String code, String info);

    static private void getMyUserInfo(final String loginInfo) {
        Log.i("facebook", "getMyUserInfo");
        // Queries the current user with the global current token, not the one in the login result.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        Log.e("facebook", "requestAuthInfo onCompleted object = " + String.valueOf(object) + " response = " + response.toString());
                        // On error the game is told through a JavaScript call rather than
                        // OnNativeLoginNotify, and isLoginIn stays true. A null message is
                        // formatted as the text "null".
                        if (response.getError() != null) {
                            String message = response.getError().getErrorMessage();
                            if (message != null) {
                                // escape so the message stays inside the JS string literal
                                message = message.replace("\\", "\\\\").replace("'", "\\'")
                                        .replace("\n", "\\n").replace("\r", "\\r");
                            }
                            final String eval = String.format("cc.onFacebookLoginError('%s')", message);
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString(eval);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return;
                        }
                        // optString yields an empty string for any field the response lacks, so
                        // absent gender or email arrive as "".
                        String id = object.optString("id");
                        String name = object.optString("name");
                        String sex = object.optString("gender");
                        String email = object.optString("email");
                        String picture = "";
                        JSONObject pictureObj = object.optJSONObject("picture");
                        if (pictureObj != null) {
                            JSONObject dataObj = pictureObj.optJSONObject("data");
                            if (dataObj != null) {
                                picture = dataObj.optString("url");
                            }
                        }
                        // The avatar URL is built from the id alone, independent of the picture
                        // URL read from picture.data.url.
                        final String avatar = String.format("https://graph.facebook.com/%s/picture?type=large", id);
                        final String eval = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"gender\":\"%s\",\"email\":\"%s\",\"picture\":\"%s\",\"avatar\":\"%s\"}",
                                id, name, sex, email, picture, avatar);
                        // Only the profile name is added; loginInfo passes through as received
                        // from the login result.
                        runLoginNotifyCallback("0", loginInfo, name);
                    }
                });

        Bundle parameters = new Bundle();
        // The requested fields match the keys read in the callback above.
        parameters.putString("fields", "id,name,gender,email,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns true regardless of login state.
     */
    public static boolean getIsEnterFaceBookLogin() {
        return true;
    }

    /**
     * Returns silently unless a login has been reported; the request runs asynchronously with the
     * current token.
     */
    public static void getFriendsInfoInApp() {
        if (isLoginIn ==false){
            return;
        }
        GraphRequest myFriendsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends?fields=id,name,picture{url}",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // A failed request (no network, expired token) has no JSON object.
                        if (response.getJSONObject() == null) {
                            return;
                        }
                        String myFriends = response.getJSONObject().toString();
                    }
                }
        );
        myFriendsRequest.executeAsync();

    }

    /**
     * Gated on isLoginIn the same way; the request runs asynchronously with the current token.
     */
    public static void getAllFriends() {
        if (isLoginIn ==false){
            return;
        }
        GraphRequest myFriendsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/taggable_friends?fields=id,name,picture{url}",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                    }
                }
        );
        myFriendsRequest.executeAsync();
    }

    // ---------------------------------------------------------------------------------------分享----------------------------------------------------------------------------

    private static ShareDialog shareDialog;
    private static GameRequestDialog requestDialog;
    private static MessageDialog messageDialog;

    static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    static FacebookCallback<GameRequestDialog.Result> inviteCallback = new FacebookCallback<GameRequestDialog.Result>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }

        @Override
        public void onSuccess(GameRequestDialog.Result gameRequestResult) {
        }
    };

    /**
     * imgData is a file path. If the file can't be opened the stack trace is printed and bitmap
     * stays null, but the content is still built.
     */
    public static void shareImg(String imgData) {
        Log.d("facebook", "shareImg,fileName=" + imgData);

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(imgData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = null;
        // The stream is closed right after decoding, whether or not decoding produced a bitmap.
        if (null != fileInputStream) {
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        // When the dialog can't show this content the call does nothing and no callback fires.
        if (shareDialog.canShow(content)) {
            shareDialog.show(content);
        }
    }

    /**
     * Sends the link through the message dialog, not the share dialog; its result goes to
     * shareCallback.
     */
    public static void shareText(String url) {
        Log.d("facebook", "shareText,url=" + url);
        Uri uri = Uri.parse(url);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(uri)
                .build();

        if (messageDialog.canShow(content)) {
            messageDialog.show(content);
        }
    }

    /**
     * Shows the game request without a canShow check; the result goes to inviteCallback.
     */
    public static void invit(String msg) {
        Log.d("facebook", "invite," + msg);
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(msg)
                .build();
        requestDialog.show(content);
    }
}
