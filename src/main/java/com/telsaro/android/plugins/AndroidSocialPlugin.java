/*
 * Signs a user in with Google and reports the user ID and ID token to JavaScript callbacks. login
 * launches the sign-in screen and parks its call context until the host activity forwards the
 * result to onActivityResult, while refresh tries a silent sign-in instead. Both paths store the
 * account through handleGoogleSignInAccount into userID and accessToken, which refreshFinished
 * sends back and isLoggedIn checks. aboutMe reads profile fields from the last signed-in account.
 */
package com.telsaro.android.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSocialPlugin extends AndroidWebViewPlugin {

    private static final String TAG = "AndroidSocialPlugin";

    /**
     * Request code that onActivityResult matches to recognise the sign-in screen's result.
     */
    private static final int RC_SIGN_IN = 1001;

    private GoogleSignInClient client;
    private GoogleSignInOptions gso;

    /**
     * Empty rather than null when no account is stored; refreshFinished sends these values as they
     * are.
     */
    private String userID = "";
    private String accessToken = "";

    /**
     * Call context of the login waiting for the sign-in screen; cleared once that result is
     * handled.
     */
    private JsCallContext signInContext = null;

    public AndroidSocialPlugin(WebView view, AndroidAppActivity activity) {
        super(view, activity);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        String clientId = activity.getStringResourceByName("auth_web_client_id");
        // When the resource is empty no ID token is requested, so accessToken stays null after
        // sign-in and isLoggedIn remains false.
        gso = (TextUtils.isEmpty(clientId) ? builder : builder.requestIdToken(clientId)).build();

        client = GoogleSignIn.getClient(activity, gso);
    }

    public void refresh(final JsCallContext context) {
        // With no cached account, the callback carries whatever identity fields are currently
        // stored.
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            refreshFinished(context);
            return;
        }

        final OnSuccessListener<GoogleSignInAccount> onSuccess = account -> {
            Log.d(TAG, "refresh.onSuccess");
            handleGoogleSignInAccount(account);
            refreshFinished(context);
        };

        final OnCanceledListener onCanceled = () -> {
            Log.d(TAG, "refresh.onCanceled");
            refreshFinished(context);
        };

        final OnFailureListener onFailure = error -> {
            Log.e(TAG, "refresh.onFailure", error);
            // Only these two status codes also sign the client out; every failure clears the
            // stored identity.
            if (error instanceof ApiException) {
                final int code = ((ApiException) error).getStatusCode();
                if (code == CommonStatusCodes.SIGN_IN_REQUIRED || code == CommonStatusCodes.INVALID_ACCOUNT) {
                    signOut();
                }
            }
            userID = "";
            accessToken = "";
            refreshFinished(context);
        };

        Task<GoogleSignInAccount> task = client.silentSignIn();
        // A task that has already succeeded is handled at once; otherwise the listeners run later.
        // A cancellation leaves userID and accessToken unchanged.
        if (task.isSuccessful()) {
            onSuccess.onSuccess(task.getResult());
        } else {
            task.addOnSuccessListener(activity, onSuccess)
                    .addOnCanceledListener(onCanceled)
                    .addOnFailureListener(onFailure);
        }
    }

    private void refreshFinished(JsCallContext context) {
        // Always reports success, even with both values empty, so an empty userId is the only sign
        // that no one is signed in.
        callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("userId", userID, "accessToken", accessToken));
    }

    public void signOut() {
        Log.d(TAG, "signOut start");

        Task<Void> task = client.signOut();
        // The outcome is only logged; userID and accessToken are not touched by signing out.
        if (task.isSuccessful()) {
            Log.d(TAG, "signOut isSuccessful");
        } else {
            task.addOnSuccessListener(activity, result -> Log.d(TAG, "signOut onSuccess"))
                    .addOnCanceledListener(() -> Log.d(TAG, "signOut onCanceled"))
                    .addOnFailureListener(e -> Log.e(TAG, "signOut onFailure", e));
        }
    }

    public boolean isLoggedIn() {
        return  !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken);
    }

    public void login(final JsCallContext context) {
        // A login still waiting for its result is passed to failSuperseded before the new context
        // replaces it, so at most one context waits at a time.
        failSuperseded(signInContext);
        signInContext = context;

        Intent signInIntent = client.getSignInIntent();
        startActivityForResultSafely(activity, signInIntent, RC_SIGN_IN);
    }

    public void aboutMe(final JsCallContext context) throws JSONException {
        JSONObject result = new JSONObject();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getId() != null) {
                result.put("id", account.getId());
            }
            if (account.getEmail() != null) {
                result.put("email", account.getEmail());
            }
            if (account.getDisplayName() != null) {
                // The display name fills both first_name and name, and the photo URL is nested as
                // picture.data.url. With no cached account the callback gets an empty object.
                result.put("first_name", account.getDisplayName());
                result.put("name", account.getDisplayName());
            }
            if (account.getPhotoUrl() != null) {
                JSONObject data = new JSONObject();
                data.put("url", account.getPhotoUrl().toString());

                JSONObject picture = new JSONObject();
                picture.put("data", data);

                result.put("picture", picture);
            }
        }

        callJSCallback(context, CODE_SUCCEED, result);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + " resultCode - " + resultCode);

        // Results for other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(data);
        }
    }

    private void handleSignInResult(Intent data) {
        try {
            // If this throws, handleGoogleSignInAccount is skipped, so the identity from any
            // earlier sign-in stays and can still make isLoggedIn true.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            Log.d(TAG, "login.handleSignInResult idToken present - " + (account.getIdToken() != null));
            handleGoogleSignInAccount(account);
        } catch (ApiException e) {
            Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
        }

        JsCallContext context = signInContext;
        // Cleared before the callback so a later result does not reuse this context.
        signInContext = null;

        if (isLoggedIn()) {
            refreshFinished(context);
        } else {
            callJSCallback(context, CODE_FAILED);
        }
    }

    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        // Reset first so a null account leaves both fields empty; getIdToken is null unless a
        // token was requested.
        userID = "";
        accessToken = "";
        if (account != null) {
            userID = account.getId();
            accessToken = account.getIdToken();
        }
    }

    public static void startActivityForResultSafely(BaseAppActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/telsaro/base/BaseAppActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is ignored and nothing is started.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
