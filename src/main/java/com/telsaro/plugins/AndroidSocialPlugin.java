/*
 * Signs the user in with Google and exposes the result to JavaScript in a web view. The
 * constructor builds one sign-in client, which asks for an ID token only when the activity
 * supplies a web client id resource. refresh() tries a silent sign-in for an already known
 * account, while login() starts the interactive flow, whose result comes back through
 * onActivityResult into handleSignInResult. Both paths update userID and accessToken through
 * handleGoogleSignInAccount, and the page reads them back through the getters and isLoggedIn().
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Sign-In bridge for the web view. Login state is the cached user id and ID token, and
 * results are reported through telsaro.social callbacks.
 */
public class AndroidSocialPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AndroidSocialPlugin.class.getSimpleName();

    private GoogleSignInOptions gso;
    private GoogleSignInClient client;
    /**
     * Empty strings mean logged out; isLoggedIn() needs both fields to be non-empty.
     */
    private String userID = "";
    private String accessToken = "";

    /**
     * Request code that ties the activity started by login() to its result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 1001;

    public AndroidSocialPlugin(WebView webView, final AppActivity app) {
        super(webView, app);
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // -1 means there is no web client id resource. In that case no ID token is requested,
        // getIdToken() returns null, and isLoggedIn() stays false even after a sign-in.
        if (app.getAuthWebClientId() != -1) {
            builder = builder.requestIdToken(app.getString(app.getAuthWebClientId()));
        }
        gso = builder.build();
        client = GoogleSignIn.getClient(app, gso);
    }

    /**
     * Clears both fields first, so a null account leaves the plugin logged out instead of keeping
     * an older user.
     */
    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        userID = "";
        accessToken = "";
        if (account != null) {
            userID = account.getId();
            accessToken = account.getIdToken();
        }
    }

    /**
     * Reports onLogin(0) only if the account yields both an id and a token. A missing token and an
     * ApiException both lead to onLogin(1).
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d(TAG, "login.handleSignInResult idToken received");
            handleGoogleSignInAccount(account);
            if (isLoggedIn()) {
                postJavascript("telsaro.social.onLogin(0)");
            } else {
                postJavascript("telsaro.social.onLogin(1)");
            }
            return;
        } catch (ApiException e) {
            Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
        }

        postJavascript("telsaro.social.onLogin(1)");
    }

    @JavascriptInterface
    public void init() {
        refresh();
    }

    @JavascriptInterface
    public void refresh() {
        // With no previously signed-in account there is nothing to refresh, so the page is told
        // initialization is done and the cached fields keep their values.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            Log.d(TAG, "refresh - not logged in");
            // The onInit callback runs only when the page's socialInitializing marker equals
            // telsaro.AndroidSocial.CODE; every outcome below posts the same guarded call.
            postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) { "
                    + "   telsaro.social.onInit();"
                    + "}");
            return;
        }

        OnCompleteListener<GoogleSignInAccount> onCompleteListener = new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                // A canceled or failed task is answered by the listeners below.
                if (!task.isSuccessful()) {
                    return;
                }
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    Log.d(TAG, "refresh.onComplete - idToken received");
                    handleGoogleSignInAccount(account);
                } catch (ApiException e) {
                    // A failed getResult leaves the cached fields as they were, yet onInit is
                    // still posted.
                    Log.e(TAG, "refresh.onComplete - failed code=" + e.getStatusCode(), e);
                }
                postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) { "
                        + "   telsaro.social.onInit();"
                        + "}");
            }
        };

        OnCanceledListener onCanceledListener = new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "refresh.onCanceled");
                postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) { "
                        + "   telsaro.social.onInit();"
                        + "}");
            }
        };

        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "refresh.onFailure", e);

                if (e instanceof ApiException) {
                    ApiException ae = (ApiException) e;
                    int statusCode = ae.getStatusCode();
                    // For these two codes the stored sign-in is dropped, so the next refresh finds
                    // no account; other failures keep it.
                    if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED || statusCode == CommonStatusCodes.INVALID_ACCOUNT) {
                        signOut();
                    }
                }

                // Every failure ends logged out, whatever its status code.
                userID = "";
                accessToken = "";
                postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) { "
                        + "   telsaro.social.onInit();"
                        + "}");
            }
        };

        // silentSignIn can return a task that has already finished, and that case is answered at
        // once. Otherwise the listeners fire on completion, with the complete listener bound to
        // the activity's lifecycle.
        Task<GoogleSignInAccount> task = client.silentSignIn();
        if (task.isSuccessful()) {
            onCompleteListener.onComplete(task);
        } else {
            task
                    .addOnCompleteListener(activity, onCompleteListener)
                    .addOnCanceledListener(onCanceledListener)
                    .addOnFailureListener(onFailureListener);
        }
    }

    @JavascriptInterface
    public String getUserID() {
        Log.d(TAG, "getUserID - " + userID);
        return userID;
    }

    @JavascriptInterface
    public String getAccessToken() {
        Log.d(TAG, "getAccessToken");
        return accessToken;
    }

    @JavascriptInterface
    public boolean isLoggedIn() {
        // TextUtils.isEmpty treats null as empty, so a null ID token counts as logged out.
        boolean loggedIn = !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken);
        Log.d(TAG, "isLoggedIn - " + loggedIn);
        return loggedIn;
    }

    @JavascriptInterface
    public void login()  {
        Log.d(TAG, "login");
        Intent signInIntent = client.getSignInIntent();
        // The result is handled only when the activity passes it on to onActivityResult with
        // RC_SIGN_IN.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, leaving other flows in the same activity
        // unaffected.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Reads the last signed-in account directly instead of the cached fields, and adds only
     * non-null values. The display name goes under both first_name and name, and the photo URL
     * goes under picture.data.url. With no account the result is an empty object. The photo URL
     * and the final string both pass through encode.
     */
    @JavascriptInterface
    public String aboutMe() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getId() != null) {
                jsonObject.put("id", account.getId());
            }
            if (account.getDisplayName() != null) {
                jsonObject.put("first_name", account.getDisplayName());
                jsonObject.put("name", account.getDisplayName());
            }
            if (account.getPhotoUrl() != null) {
                JSONObject picture = new JSONObject();
                jsonObject.put("picture", picture);

                JSONObject data = new JSONObject();
                picture.put("data", data);

                data.put("url", encode(account.getPhotoUrl().toString()));
            }
        }
        String result = jsonObject.toString();
        Log.d(TAG, "aboutMe - " + result);
        return encode(result);
    }

    /**
     * Only logs the outcome; userID and accessToken are not cleared here, so callers that need a
     * logged-out state reset them themselves, as refresh's failure listener does.
     */
    public void signOut() {
        Log.d(TAG, "signOut start");

        Task<Void> task = client.signOut();
        if (task.isSuccessful()) {
            Log.d(TAG, "signOut sync successful");
            return;
        }

        task.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "signOut onComplete successful");
            }
        })
        .addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "signOut onCanceled");
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "signOut onFailure", e);
            }
        });
    }
}
