/*
 * Connects Facebook login and Graph API requests to the web page. The constructor chooses
 * instant-game or canvas mode from a string resource and creates an access-token tracker whose
 * change callback runs onLogin. A login call stores its context in loginContext; onLogin, cancel
 * or error then answers it once and clears the field, and a newer login first answers an older
 * pending one as superseded. In instant mode with an active token, initAuthDetails fetches the
 * instant-game player id before init or onLogin replies. Activity results must be forwarded
 * through onActivityResult for login outcomes to reach the callback manager.
 */
package com.telsaro.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends AndroidWebViewPlugin {

    private static final String TAG = FacebookPlugin.class.getSimpleName();

    private boolean _userInfoRequested = false;
    private boolean debug = true;

    private String facebookApplicationId = "";
    private String instantUserId;
    private boolean instantApp = true;

    /**
     * Pending login call, or null when none is waiting. Set by login and cleared after its single
     * answer.
     */
    private JsCallContext loginContext = null;
    /**
     * Receives login outcomes only through onActivityResult.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        // Only the exact string "true" switches to canvas mode; any other value, or none, keeps
        // instant mode.
        String facebook_canvas = activity.getStringResourceByName("facebook_canvas");
        if (TextUtils.equals("true", facebook_canvas)) {
            instantApp = false;
        }

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d(TAG, "onCurrentAccessTokenChanged: oldAccessToken - " + oldAccessToken + ", currentAccessToken - " + currentAccessToken);
                boolean oldActive = oldAccessToken != null && !oldAccessToken.isExpired();
                boolean currentActive = currentAccessToken != null && !currentAccessToken.isExpired();
                Log.d(TAG, "onCurrentAccessTokenChanged: oldActive - " + oldActive + ", currentActive - " + currentActive);
                // Reacts only when the token goes from missing or expired to active, so logout,
                // refresh or expiry never run onLogin.
                if (!oldActive && currentActive) {
                    onLogin();
                }
            }
        };
        accessToken = AccessToken.getCurrentAccessToken();

        // Application id read from the activity's metadata; isCurrentAccessTokenActive compares it
        // with each token's own application id.
        facebookApplicationId = activity.getMetaData("com.facebook.sdk.ApplicationId");
        Log.d(TAG, "accessToken " + (accessToken != null ? "expires - " + accessToken.getExpires() + " " + accessToken.toString() : "undefined"));
        Log.d(TAG, "facebookApplicationId " + facebookApplicationId);
    }

    // ****************************************************************************************
    // init / onLogin
    // ****************************************************************************************

    public void init(JsCallContext context) {
        Log.d(TAG, "init");
        // Always replies CODE_SUCCEED. When nobody is logged in, the data carries only
        // graphDomain, plus instantUserID if one was cached earlier.
        initAuthDetails(() -> {
            Map<String, Object> data = getAccessTokenData();
            Log.d(TAG, "init - " + data);
            callJSCallback(context, CODE_SUCCEED, Utils.convertMapToJson(data));
        });
    }

    private void onLogin() {
        Log.d(TAG, "onLogin");
        initAuthDetails(() -> {
            Map<String, Object> data = getAccessTokenData();
            // In instant mode an active token alone is not enough: if the player id lookup did not
            // store an id, the login is reported as CODE_FAILED.
            int code = isLoggedIn() ? CODE_SUCCEED : CODE_FAILED;
            Log.d(TAG, "onLogin - " + code + " - " + data);
            if (loginContext != null) {
                callJSCallback(loginContext, code, Utils.convertMapToJson(data));
                // Cleared after replying so a later token change cannot answer the same call
                // twice.
                loginContext = null;
            }
        });
    }

    private void initAuthDetails(final Runnable onReady) {
        Log.d(TAG, "initAuthDetails");
        // The player id is looked up only in instant mode with an active token; otherwise the
        // continuation runs at once on the calling thread.
        if (isCurrentAccessTokenActive() && this.instantApp) {
            initInstantUserId(onReady);
        } else {
            onReady.run();
        }
    }

    private boolean isCurrentAccessTokenActive() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return false;
        }
        // When both ids are known and differ, the token belongs to another app, so it is expired
        // as a side effect and treated as inactive. An empty id on either side skips this check.
        if (!TextUtils.isEmpty(facebookApplicationId) && !TextUtils.isEmpty(token.getApplicationId()) &&
                !TextUtils.equals(facebookApplicationId, token.getApplicationId())) {
            Log.d(TAG, "isAccessTokenActive expire invalid application token, facebookApplicationId - " + facebookApplicationId + ", token.getApplicationId - " + token.getApplicationId());
            AccessToken.expireCurrentAccessToken();
            return false;
        }
        return true;
    }

    private AccessTokenTracker accessTokenTracker;
    private AccessToken accessToken;

    private Map<String, Object> getAccessTokenData() {
        Map<String, Object> data = new HashMap<>();
        // "gaming" in instant mode, "facebook" in canvas mode.
        data.put("graphDomain", instantApp ? "gaming" : "facebook");

        AccessToken token = AccessToken.getCurrentAccessToken();
        // Token fields are added only while the token is active; the check may expire a token from
        // a different app, in which case they are left out.
        if (isCurrentAccessTokenActive()) {
            data.put("accessToken", token.getToken());
            data.put("userID", token.getUserId());
            Log.d(TAG, "accessToken getExpires" + token.getExpires());
        }

        if (!TextUtils.isEmpty(instantUserId)) {
            data.put("instantUserID", instantUserId);
        }
        return data;
    }

    // ****************************************************************************************
    // login / api
    // ****************************************************************************************

    public void login(JsCallContext loginContext, JSONObject args) throws JSONException {
        // permissions is a comma-separated list; a missing key throws JSONException before any
        // state changes.
        String permissions = args.getString("permissions");

        // A still-pending earlier login is answered as superseded before the new context takes its
        // place.
        failSuperseded(this.loginContext);

        this.loginContext = loginContext;

        // With an empty list no login starts, and the stored context waits until onLogin, a later
        // login, or a cancel or error callback answers it.
        if (permissions.length() > 0) {
            if (!isLoggedIn()) {
                Log.d(TAG, "Login with permissions: '" + permissions + "'");
            } else {
                Log.d(TAG, "Requesting permissions: '" + permissions + "'");
            }

            // The token tracker calls onLogin only when no token was active before, so a success
            // that only adds permissions calls it here. Cancel and error both report CODE_FAILED.
            final boolean tokenWasActive = isCurrentAccessTokenActive();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("DEBUG", "Facebook login success");
                    if (tokenWasActive) {
                        onLogin();
                    }
                }

                @Override
                public void onCancel() {
                    Log.d("DEBUG", "Facebook login cancelled");

                    // Reads the field rather than the parameter, so the failure goes to whichever
                    // call is pending when the callback fires.
                    if (FacebookPlugin.this.loginContext != null) {
                        callJSCallback(FacebookPlugin.this.loginContext, AndroidWebViewPlugin.CODE_FAILED);
                        FacebookPlugin.this.loginContext = null;
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("DEBUG", "Facebook login exception: " + error.toString());

                    if (FacebookPlugin.this.loginContext != null) {
                        callJSCallback(FacebookPlugin.this.loginContext, AndroidWebViewPlugin.CODE_FAILED);
                        FacebookPlugin.this.loginContext = null;
                    }
                }
            });

            // A list such as "a,b" becomes two permissions; the result arrives later through
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions.split(",")));
        }
    }

    public void onActivityResult(int requestCode, int responseCode, final Intent data) {
        // Results are passed on to the callback manager only once the SDK is initialized.
        if (FacebookSdk.isInitialized()) {
            callbackManager.onActivityResult(requestCode, responseCode, data);
        }
    }

    public void onDestroy() {
        accessTokenTracker.stopTracking();
    }

    /**
     * Runs a Graph API request for the page: apiMethod is the path, params become string entries
     * of the request bundle, and httpMethod chooses the verb.
     */
    public void api(JsCallContext context, JSONObject args) throws JSONException {
        if (!FacebookSdk.isInitialized()) {
            Log.e(TAG, "api: call FacebookSdk.sdkInitialize(); first");
            callJSCallback(context, CODE_FAILED);
            return;
        }
        String apiMethod = args.getString("apiMethod");
        String httpMethod = args.getString("httpMethod");
        JSONObject parameters = args.getJSONObject("params");
        Map<String, String> keyValues = Utils.convertJsonToMap(parameters);
        Bundle requestBundle = new Bundle();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            requestBundle.putString(entry.getKey(), entry.getValue());
        }
        // Only the exact strings POST and DELETE change the verb; anything else, lowercase
        // included, sends GET.
        HttpMethod method = HttpMethod.GET;
        if (httpMethod.equals("POST")) {
            method = HttpMethod.POST;
        } else if (httpMethod.equals("DELETE")) {
            method = HttpMethod.DELETE;
        }
        GraphRequest.Callback onCompleted = response -> {
            int errorCode = 0;
            String errorMessage = "";
            // The SDK's timeout prefix is stripped from the message, which is only logged; the
            // page receives just CODE_FAILED with no details.
            if (response.getError() != null) {
                errorCode = response.getError().getErrorCode();
                if (response.getError().getErrorMessage() != null) {
                    errorMessage = response.getError().getErrorMessage().replace("java.net.SocketTimeoutException: ", "");
                }
            }
            String rawResponse = "";
            if (response.getJSONObject() != null) {
                rawResponse = response.getJSONObject().toString();
            }
            Log.d(TAG, "api response " + errorCode + " " + errorMessage + " " + rawResponse);
            // Success passes the response JSON object as the event; any error code other than 0
            // reports failure.
            if (errorCode == 0) {
                callJSCallback(context, CODE_SUCCEED, response.getJSONObject());
            } else {
                callJSCallback(context, CODE_FAILED);
            }
        };
        Log.d(TAG, "api " + apiMethod + " " + method);
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), apiMethod, requestBundle, method, onCompleted);
        // The request is started from the UI thread and completes asynchronously, so the callback
        // runs after api has returned.
        activity.runOnUiThread(() -> {
            request.executeAsync();
        });
    }

    private void initInstantUserId(Runnable onReady) {
        Log.d(TAG, "initInstantUserId");
        // The player id is fetched once per plugin instance and reused afterwards.
        if (!TextUtils.isEmpty(instantUserId)) {
            Log.d(TAG, "initInstantUserId already - " + instantUserId);
            onReady.run();
            return;
        }
        // Without an initialized SDK the continuation runs with no player id, so isLoggedIn stays
        // false in instant mode.
        if (!FacebookSdk.isInitialized()) {
            Log.d(TAG, "initInstantUserId call FacebookSdk.sdkInitialize() first");
            onReady.run();
            return;
        }
        GraphRequest.Callback onCompleted = response -> {
            Log.d(TAG, "initInstantUserId - " + response.getRawResponse());
            JSONObject jsonObject = response.getJSONObject();
            try {
                // The id is stored only from an error-free response that contains the field;
                // onReady then runs whether or not an id was found.
                if (response.getError() == null && jsonObject.has("instant_game_player_id")) {
                    instantUserId = jsonObject.getString("instant_game_player_id");
                }
            } catch (JSONException e) {
                Log.d(TAG, "initInstantUserId error - " + e.getMessage(), e);
            }
            onReady.run();
        };

        Bundle requestBundle = new Bundle();
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me?fields=instant_game_player_id", requestBundle, HttpMethod.GET, onCompleted);
        activity.runOnUiThread(() -> {
            request.executeAsync();
        });
    }

    public boolean isLoggedIn() {
        if (!isCurrentAccessTokenActive()) {
            return false;
        }
        // Instant mode also needs the cached player id, so right after a token appears this stays
        // false until initInstantUserId has stored it.
        if (instantApp && TextUtils.isEmpty(instantUserId)) {
            return false;
        }
        return true;
    }

    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (isCurrentAccessTokenActive()) {
            return token.getToken();
        } else {
            // Empty string when no active token exists, including one just expired for belonging
            // to another app.
            return "";
        }
    }

    public void logout() {
        // Logging out clears the token, but the tracker reacts only to tokens becoming active, so
        // no callback reaches the page.
        LoginManager.getInstance().logOut();
    }
}
