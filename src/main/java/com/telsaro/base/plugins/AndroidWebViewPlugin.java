/*
 * Gives web-view bridge plugins a shared way to answer JavaScript calls and push events into the
 * page through the owning activity. Subclasses keep the web view and activity passed at
 * construction and report results either with callJSCallback, which hands off to the activity, or
 * by building script text in onNativeResult, onNativeEvent and onNativeException. Event data and
 * messages placed inside quoted script literals are first passed through encode.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AndroidWebViewPlugin {

    private static final String TAG = AndroidWebViewPlugin.class.getSimpleName();

    /**
     * Numeric result codes handed to the page along with each callback.
     */
    public static int CODE_SUCCEED = 0;
    public static int CODE_FAILED = 1;
    public static int CODE_CANCELLED = 2;
    public static int CODE_PENDING = 3;

    protected final WebView webView;
    protected final BaseAppActivity activity;

    protected AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    protected void postJavascriptActive(String script) {
        activity.postJavascriptActive(script);
    }

    protected void postJavascript(String script) {
        activity.postJavascript(script);
    }

    protected void runOnMainThread(Runnable runnable) {
        activity.runOnMainThread(runnable);
    }


    /**
     * Percent-encodes a string so it can sit inside a quoted script literal. Spaces first become
     * %20, which URLEncoder turns into %2520, and the last step restores it, so "a b" comes out as
     * "a%20b" rather than "a+b". Null or empty input is returned unchanged; if encoding throws,
     * the string with only its spaces replaced is returned.
     */
    protected String encode(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        try {
            s = s.replaceAll(" ", "%20");
            s = URLEncoder.encode(s, "UTF-8");
            s = s.replaceAll("%2520", "%20");
            return s;
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "encode error", e);
        }
        return s;
    }

    protected boolean isDebug() {
        return activity.getAppConfig().isDebug();
    }

    /**
     * Answers a call that a newer one has replaced with CODE_FAILED and an error of "superseded";
     * a null context is ignored.
     */
    protected void failSuperseded(JsCallContext context) {
        if (context != null) {
            callJSCallback(context, CODE_FAILED, Utils.jsonOf("error", "superseded"));
        }
    }

    public void callJSCallback(JsCallContext context) {
        activity._callJsCallback(context, CODE_SUCCEED, null);
    }

    public void callJSCallback(JsCallContext context, int code) {
        activity._callJsCallback(context, code, null);
    }

    public void callJSCallback(JsCallContext context, int code, Object event) {
        activity._callJsCallback(context, code, event);
    }

    public void onNativeResult(JsCallContext context, int resultCode, Object event) {
        String action = context.getMethod();
        Log.d(TAG, "onResult " + action + " - " + resultCode + " - " + event);
        // A null event is sent as "{}". The event text is percent-encoded so it fits inside the
        // double-quoted argument, and the call id lets the page match the answer to its call.
        String js = "connector.platform.getPlugin().callCallback(\"" + action + "\", " + resultCode + ",\"" + encode((event != null ? event : "{}").toString()) + "\", " + context.getCallId() + ")";
        postJavascript(js);
    }

    public void onNativeException(String message) {
        String javascript = "onNativeException: " + message;
        Log.d(TAG, javascript);
        postJavascript("telsaro.throwAsync(\"" + encode(javascript) + "\")");
    }

    public void onNativeException(String group, String message) {
        postJavascript("telsaro.throwAsync({ group: \"" + group + "\", message: \"" + encode(message) + "\" })");
    }

    public void onNativeEvent(String event) {
        onNativeEvent(event, null);
    }

    public void onNativeEvent(String event, Object data) {
        Log.d(TAG, "onNativeEvent " + event + " - " + data);
        String js = "connector.onNativeEvent(\"" + event + "\", \"" + encode((data != null ? data : "{}").toString()) + "\")";
        postJavascript(js);
    }
}
