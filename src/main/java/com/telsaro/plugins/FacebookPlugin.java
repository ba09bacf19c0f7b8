/*
 * Bridges JavaScript in a WebView to the Facebook SDK for login, Graph API requests, link and
 * photo sharing, game requests and app event logging. Results go back asynchronously as
 * postJavascript calls into telsaro.social callbacks such as onLogin, onApi, onShared and
 * onRequest. Login, share and request callbacks are all registered on one CallbackManager, so the
 * host activity must forward onActivityResult for any of them to fire, and call onDestroy to stop
 * the token tracker. A dialog share flows from dialog() through FacebookShareUnit, which picks a
 * type, checks canPresent and then calls share().
 */
package com.telsaro.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends AndroidWebViewPlugin {

    private static final String TAG = FacebookPlugin.class.getSimpleName();

    private boolean debug = true;
    private ShareDialog shareDialog;
    private GameRequestDialog requestDialog;
    private AppEventsLogger eventsLogger;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Snapshot taken once at construction; the getters below read
     * AccessToken.getCurrentAccessToken() afresh on each call instead.
     */
    private AccessToken accessToken;

    /**
     * Replaced with a new unit on every dialog() call.
     */
    private FacebookShareUnit shareUnit;
    private boolean _userInfoRequested = false;

    public FacebookPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        eventsLogger = AppEventsLogger.newLogger(activity);

        // Shared by the login manager and both dialogs, so one onActivityResult forward serves all
        // three.
        callbackManager = CallbackManager.Factory.create();
        // These callbacks post nothing to JavaScript; login success reaches JavaScript through the
        // token tracker below.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
        // Both dialogs are assigned inside this block rather than directly, so they exist only
        // after runOnMainThread has run it.
        runOnMainThread(() -> {
            shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onCancel() {
                            onSharedCancelWrapper();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            onSharedFailedWrapper(e.toString());
                        }

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            // Built by concatenation, so the post id is not escaped and a null id
                            // becomes the text null inside quotes.
                            String data = "{\"postId\":\"" + result.getPostId() + "\"}";
                            onSharedSuccessWrapper(data);
                        }
                    });

            requestDialog = new GameRequestDialog(activity);
            requestDialog.registerCallback(callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        public void onSuccess(GameRequestDialog.Result result) {
                            // Request results use the same codes as onShared: 0 success, 1 error,
                            // 2 cancel.
                            onInviteFriendsWithInviteIdsResult(0);
                        }

                        @Override
                        public void onCancel() {
                            onInviteFriendsWithInviteIdsResult(2);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            onInviteFriendsWithInviteIdsResult(1);
                        }
                    });
        });

        // Stopped in onDestroy; it reports token changes for the whole lifetime of the plugin.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                Log.d(TAG, "FB onCurrentAccessTokenChanged: oldAccessToken " + oldAccessToken + " currentAccessToken " + currentAccessToken);
                // Only a change from no token to a valid token counts as a login; a refresh (old
                // token present) or a logout (new token null) posts nothing.
                if (oldAccessToken == null && currentAccessToken != null && !currentAccessToken.isExpired()) {
                    // Posts onLogin(0, 'success') because hasLogin true maps to 0.
                    onLoginWrapper(true, "success");
                }
            }
        };

        accessToken = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "accessToken" + (null != accessToken ? accessToken.toString() : ""));
    }


    @JavascriptInterface
    public void setAppId(String appid) {
        FacebookSdk.setApplicationId(appid);
    }

    @JavascriptInterface
    public String getAppId() {
        return FacebookSdk.getApplicationId();
    }

    @JavascriptInterface
    public void login(String permissions) {
        // An empty string does nothing; a null one throws. The list is split on commas without
        // trimming, so "email, public_profile" keeps the leading space in the second name.
        if (permissions.length() > 0) {
            if (!isLoggedIn()) {
                Log.d(TAG, "Login with permissions: '" + permissions + "'");
            } else {
                Log.d(TAG, "Requesting permissions: '" + permissions + "'");
            }

            // The same call serves both a first login and a request for extra permissions on an
            // existing session; only the log line differs.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions.split(",")));
        }
    }


    @JavascriptInterface
    public void logout() {
        LoginManager.getInstance().logOut();

    }

    private void onLoginWrapper(final boolean hasLogin, final String data) {
        // true maps to 0 and false to 1; data goes between single quotes unescaped, so it must
        // hold no quote or backslash.
        postJavascript("telsaro.social.onLogin(" + (hasLogin ? 0 : 1) + ", '" + data + "')");
    }


    private void onAPIWrapper(final String tag, final String result) {
        // The tag is quoted as a JSON string, which is also a valid JavaScript literal, while the
        // result passes through encode before being wrapped in single quotes.
        postJavascript("telsaro.social.onApi(" + JSONObject.quote(tag) + ", '" + encode(result) + "')");
    }

    private void onPermissionWrapper(final boolean isSuccess, final String data) {
        // The boolean is printed as the literal true or false.
        postJavascript("telsaro.social.onPermission(" + isSuccess + ", '" + data + "')");

    }

    private void onFetchFriendsWrapper(final boolean isSync, final String friendsString) {
        postJavascript("telsaro.social.onFetchFriends(" + isSync + ", '" + friendsString + "')");
    }

    final void onSharedSuccessWrapper(final String data) {
        // data is inserted as raw script, so it must be a valid JavaScript expression such as the
        // JSON object built in the share callbacks.
        postJavascript("telsaro.social.onShared(0, " + data + ")");
    }

    final void onSharedCancelWrapper() {
        postJavascript("telsaro.social.onShared(2)");

    }

    final void onSharedFailedWrapper(final String data) {
        // Quoting turns the error text into a string literal, so quotes or newlines in an
        // exception message do not break the script.
        postJavascript("telsaro.social.onShared(1, " + JSONObject.quote(data) + ")");
    }

    /**
     * A missing type gives 0 and returns false; a non-numeric type throws NumberFormatException.
     * Unlike share(), missing fields are passed as empty strings rather than skipped, and the
     * photo branch decodes only from the file system, with no asset fallback.
     */
    @JavascriptInterface
    public boolean canPresent(Map<String, String> socialShareInfo) {
        int shareType = Integer.parseInt(getOrDefault(socialShareInfo, "type", "0"));

        if (shareType == 0) return false;

        if (shareType == 1) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(getOrDefault(socialShareInfo, "link", "")))
                    .setContentTitle(getOrDefault(socialShareInfo, "title", ""))
                    .setContentDescription(getOrDefault(socialShareInfo, "text", ""))
                    .setImageUrl(Uri.parse(getOrDefault(socialShareInfo, "image", "")))
                    .build();
            // AUTOMATIC lets the dialog choose whichever presentation it can show for this
            // content.
            return shareDialog.canShow(linkContent, ShareDialog.Mode.AUTOMATIC);
        } else if (shareType == 2) {
            String imagePath = getOrDefault(socialShareInfo, "image", "");
            Bitmap photo = BitmapFactory.decodeFile(imagePath);
            SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(photo).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
            return shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC);
        }

        return false;
    }

    @JavascriptInterface
    public void dialog(String dataString) throws JSONException {
        Log.d(TAG, "Dialog data: " + dataString);
        // Each call builds a fresh share unit, which works out the share type from the image value
        // before checking canPresent.
        HashMap<String, String> shareInfo = Utils.convertJsonToMap(dataString);
        shareUnit = new FacebookShareUnit(this);
        shareUnit.shareDialog(shareInfo);
    }

    @JavascriptInterface
    public void api(String path, String method, String params, String cbkey) throws JSONException {
        // Returns without any onApi callback, so JavaScript waiting on cbkey hears nothing when
        // the SDK is not initialized.
        if (!FacebookSdk.isInitialized()) {
            Log.e(TAG, "api: call FacebookSdk.sdkInitialize(); first");
            return;
        }
        Map<String, String> metadata = Utils.convertJsonToMap(params);
        Bundle param = new Bundle();
        // Every parameter is sent as a string in the request Bundle.
        for (Map.Entry<String, String> parameter : metadata.entrySet()) {
            param.putString(parameter.getKey(), parameter.getValue());
        }
        // Matching is exact and case-sensitive: "POST" and "DELETE" are recognised, and anything
        // else, including "post", falls back to GET; a null method throws.
        HttpMethod m = HttpMethod.GET;
        if (method.equals("POST")) {
            m = HttpMethod.POST;
        } else if (method.equals("DELETE")) {
            m = HttpMethod.DELETE;
        }

        // The code stays 0 when the response has no error, and success versus failure is then
        // decided by the code alone.
        GraphRequest.Callback graphCallback = response -> {
            int code = 0;
            String error = "";

            if (null != response.getError()) {
                code = response.getError().getErrorCode();
                // Strips the socket-timeout class prefix so JavaScript receives only the message
                // text; a null message gives "".
                error = null != response.getError().getErrorMessage() ? response.getError().getErrorMessage().replace("java.net.SocketTimeoutException: ", "") : "";
            }

            String data = "";
            // Only a JSON object body is forwarded; a response without one sends an empty string.
            if (null != response.getJSONObject()) {
                data = response.getJSONObject().toString();
            }

            Log.d(TAG, "api response " + code + " " + error + " " + data);
            if (code == 0) {
                onAPIWrapper(cbkey, data);
            } else {
                // On failure JavaScript gets the error and code fields instead of the body, with
                // the code as text, for example 190 becomes "190".
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("error", error);
                dataMap.put("code", String.valueOf(code));
                onAPIWrapper(cbkey, Utils.convertMapToJson(dataMap).toString());
            }
        };

        Log.d(TAG, "api " + path + " " + m);
        // The token is read when the request is built, so a login or logout after this point does
        // not affect it.
        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path, param, m, graphCallback);

        // JavascriptInterface methods run off the UI thread, so the async execution is started
        // from the UI thread here.
        activity.runOnUiThread(() -> request.executeAsync());
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    @JavascriptInterface
    public void enableDebug(boolean enable) {
        this.debug = enable;
        // Passing false only clears the field; the REQUESTS logging behavior added by an earlier
        // true call stays in place.
        if (enable) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        }
    }


    @JavascriptInterface
    public boolean isLoggedIn() {
        // Any non-empty token string counts as logged in; expiry is not checked.
        return getAccessToken().length() > 0;
    }

    @JavascriptInterface
    public String getAccessToken() {
        String result;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            result = accessToken.getToken();
        } else {
            result = "";
        }
        return result;
    }

    @JavascriptInterface
    public String getUserID() {
        String result;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            result = accessToken.getUserId();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Joins entries with commas in the set's iteration order; an empty set gives "" and {"email"}
     * gives "email".
     */
    private String convertSetString2String(Set<String> set) {
        StringBuilder permissionString = new StringBuilder();
        Iterator<String> iterator = set.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            String permission = iterator.next();
            if (i > 0) {
                permissionString.append(",");
            }
            permissionString.append(permission);
            i++;
        }
        return permissionString.toString();
    }


    @JavascriptInterface
    public String getPermissionList() {
        String result;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            // Reports the permissions granted to the current token, joined as one comma-separated
            // string.
            result = convertSetString2String(accessToken.getPermissions());
        } else {
            result = "";
        }
        return result;
    }

    /**
     * shareTypeAction 1 posts directly via ShareApi and 2 opens the dialog; any other value builds
     * the content but does nothing with it. A missing or 0 type returns before the UI-thread post,
     * and any type other than 1 or 2 does nothing inside it.
     */
    public void share(final Map<String, String> socialShareInfo, final int shareTypeAction) {
        int shareType = Integer.parseInt(getOrDefault(socialShareInfo, "type", "0"));

        if (shareType == 0) return;

        activity.runOnUiThread(() -> {
            if (shareType == 1) {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                String value;

                value = getOrDefault(socialShareInfo, "link", "");
                // Unlike canPresent, empty fields are left unset rather than parsed as empty URIs
                // or strings.
                if (value.length() > 0) {
                    builder = builder.setContentUrl(Uri.parse(value));
                }

                value = getOrDefault(socialShareInfo, "title", "");
                if (value.length() > 0) {
                    builder = builder.setContentTitle(value);
                }

                value = getOrDefault(socialShareInfo, "text", "");
                if (value.length() > 0) {
                    builder = builder.setContentDescription(value);
                }

                value = getOrDefault(socialShareInfo, "image", "");
                if (value.length() > 0) {
                    builder = builder.setImageUrl(Uri.parse(value));
                }

                ShareLinkContent linkContent = builder.build();
                if (shareTypeAction == 1) {
                    ShareApi.share(linkContent, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            String data = "{\"postId\":\"" + result.getPostId() + "\"}";
                            onSharedSuccessWrapper(data);
                        }

                        @Override
                        public void onCancel() {
                            onSharedCancelWrapper();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            onSharedFailedWrapper(e.toString());
                        }
                    });
                } else if (shareTypeAction == 2) {
                    shareDialog.show(linkContent);
                }
            } else if (shareType == 2) {
                String imagePath = getOrDefault(socialShareInfo, "image", "");
                // A file-system path is tried first, then the same string as an asset name, so
                // both "/sdcard/a.png" and "assets/a.png" can work.
                Bitmap photo = BitmapFactory.decodeFile(imagePath);
                if (photo == null) {
                    photo = getBitmapFromAsset(activity, imagePath);
                }
                if (photo == null) {
                    // Reported as onShared(1, ...) so JavaScript sees a failure instead of
                    // silence.
                    onSharedFailedWrapper("Cannot find file :" + imagePath);
                    return;
                }
                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(photo).build();
                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

                if (shareTypeAction == 1) {
                    ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            String data = "{\"postId\":\"" + result.getPostId() + "\"}";
                            onSharedSuccessWrapper(data);
                        }

                        @Override
                        public void onCancel() {
                            onSharedCancelWrapper();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            onSharedFailedWrapper(e.toString());
                        }
                    });

                } else if (shareTypeAction == 2) {
                    shareDialog.show(content);
                }
            }
        });
    }

    @JavascriptInterface
    public void inviteFriendsWithInviteIds(String inviteIds, String title, String message) throws JSONException {

        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setMessage(message).setTitle(title);

        // inviteIds must be a JSON array string: null or "[]" leaves recipients unset, ["1","2"]
        // sets two recipients, and malformed text throws JSONException to the caller.
        if (inviteIds != null) {
            JSONArray inviteIdsArray = new JSONArray(inviteIds);
            if (inviteIdsArray.length() != 0) {
                ArrayList<String> inviteList = new ArrayList<String>();
                for (int index = 0; index < inviteIdsArray.length(); index++) {
                    String uid = inviteIdsArray.getString(index);
                    inviteList.add(uid);
                }
                builder = builder.setRecipients(inviteList);
            }
        }

        final GameRequestContent content = builder.build();

        runOnMainThread(() -> {
            // When the dialog cannot show, nothing is posted, so onRequest is not called at all.
            if (requestDialog.canShow(content)) {
                requestDialog.show(content);
            }
        });
    }

    /**
     * Also called from the request dialog callbacks with 0, 1 or 2.
     */
    public void onInviteFriendsWithInviteIdsResult(int result) {
        postJavascript("telsaro.social.onRequest(" + result + ")");
    }


    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Without this forward the login, share and request callbacks never receive their activity
        // results.
        if (FacebookSdk.isInitialized()) {
            callbackManager.onActivityResult(requestCode, responseCode, data);
        }
    }


    public void onDestroy() {
        accessTokenTracker.stopTracking();
    }

    private void logEvent(String name) {
        if (eventsLogger != null) {
            eventsLogger.logEvent(name);
        }
    }

    private void logEvent(String name, float value) {
        if (eventsLogger != null) {
            eventsLogger.logEvent(name, value);
        }
    }

    @JavascriptInterface
    public void logPurchase(float amount, String currency) {

        // A null logger makes this a no-op. An unknown currency code makes Currency.getInstance
        // throw, which is caught and logged, so JavaScript gets no error.
        if (eventsLogger != null) {
            try {
                // The float widens to double first, so 0.99f is logged as 0.9900000095367432.
                eventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
                Log.d(TAG, "logPurchase success " + amount + " " + currency);
            } catch (Exception e) {
                Log.e(TAG, "logPurchase error", e);
            }
        }
    }

    @JavascriptInterface
    public void logEventsBatch(String eventsJsonStringArray) throws JSONException {

        // Each element needs a name; params is optional. For
        // {"name":"level","params":{"value":3,"stage":2}} the value becomes 3.0 and the bundle
        // holds stage="2", since getString turns non-string values into text.
        JSONArray events = new JSONArray(eventsJsonStringArray);

        Log.d(TAG, "logEventsBatch " + events.length() + " length");

        for (int i = 0; i < events.length(); i++) {
            JSONObject eventObject = events.getJSONObject(i);
            String eventName = eventObject.getString("name");
            // Events without a params value are logged with 1.0.
            double value = 1.0f;
            Bundle bundle = new Bundle();

            if (eventObject.has("params")) {
                JSONObject paramsObject = eventObject.getJSONObject("params");

                if (paramsObject.has("value")) {
                    value = paramsObject.getDouble("value");
                }

                for (Iterator<String> iterator = paramsObject.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    // The value key is passed as the numeric argument, so it is kept out of the
                    // bundle to avoid sending it twice.
                    if (!"value".equals(key)) {
                        bundle.putString(key, paramsObject.getString(key));
                    }
                }
            }

            Log.d(TAG, "logEvent" + " - " + eventName + " value - " + value + " bundle - " + bundle);
            eventsLogger.logEvent(eventName, value, bundle);
        }
    }

    private static Bitmap getBitmapFromAsset(Activity activity, String strName) {
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = activity.getAssets();
            // Asset names are relative to the assets root, so "assets/img/a.png" becomes
            // "img/a.png".
            if (strName.startsWith("assets/")) {
                strName = strName.substring(7);
            }
            istr = assetManager.open(strName);
            // Any failure, such as a missing asset or an undecodable image, leaves the result
            // null; the stream is closed either way in the finally block.
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromAsset error", e);
        } finally {
            try {
                if (istr != null) {
                    istr.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "getBitmapFromAsset close is error", e);
            }
        }
        return bitmap;
    }

    private static <K, V> V getOrDefault(Map<K, V> map, K key, V def) {
        // Uses containsKey, so a key present with a null value returns null rather than def.
        return map.containsKey(key) ? map.get(key) : def;
    }

    /**
     * Decides whether share data is a link or a photo, writes that as the map's type, and hands
     * the map to the plugin's share(); the map is changed in place.
     */
    public class FacebookShareUnit {

        private Map<String, String> shareInfo;
        private int shareType;
        private FacebookPlugin fb;


        public FacebookShareUnit(FacebookPlugin _fb) {
            this.fb = _fb;
        }

        /*
         * Short or non-http image paths are shared as photos (type 2), otherwise as links (type 1).
         */
        private void setShareTypeAuto(Map<String, String> SocialShareInfo) {
            String image = getOrDefault(SocialShareInfo, "image", "");
            if ((0 < image.length() && image.length() <= 5)
                    || (image.length() > 5 && "http".compareToIgnoreCase(image.substring(0, 4)) != 0)) {
                SocialShareInfo.put("type", "2");
            } else {
                SocialShareInfo.put("type", "1");
            }
        }

        private boolean shareDialogRequest(Map<String, String> SocialShareInfo) {
            if (SocialShareInfo == null) {
                return false;
            }
            // Both fields are cleared on every request before the type is recomputed and written
            // back into the map.
            shareInfo = null;/* null for reset shareInfo */
            shareType = 0;
            setShareTypeAuto(SocialShareInfo);
            fb.share(SocialShareInfo, 2); /* 1= share direct, 2= share dialog */
            return true;
        }

        private boolean shareRequest(Map<String, String> SocialShareInfo) {
            if (SocialShareInfo == null) {
                return false;
            }
            shareInfo = null;/* null for reset shareInfo */
            shareType = 0;
            setShareTypeAuto(SocialShareInfo);
            fb.share(SocialShareInfo, 1); /* 1= share direct, 2= share dialog */
            return true;
        }

        public boolean share(Map<String, String> SocialShareInfo) {
            boolean result = false;
            // Only a logged-in user gets a direct post; otherwise the unit records shareType 1 and
            // returns false, and nothing is posted to JavaScript.
            if (fb.isLoggedIn()) {
                result = shareRequest(SocialShareInfo);
            } else {
                shareType = 1;
            }
            return result;
        }

        public boolean shareDialog(Map<String, String> SocialShareInfo) {
            boolean result = false;
            // The type is computed first because canPresent reads it; without it the map would
            // give 0 and canPresent would return false.
            setShareTypeAuto(SocialShareInfo);
            if (fb.canPresent(SocialShareInfo)) {
                // Returns true once the share is queued, not when it completes; the outcome
                // arrives later through onShared.
                result = shareDialogRequest(SocialShareInfo);
            }
            return result;
        }
    }
}
