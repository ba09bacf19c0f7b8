package com.telsaro.wondermerge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.TestStore;
import com.android.installreferrer.api.TestReferrer;
import com.google.android.gms.auth.api.signin.TestSignIn;
import com.google.android.play.core.appupdate.TestStoreVersion;
import com.telsaro.base.BaseAppActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as the launcher does and talks to it as its page would: calls go through the
 * "AndroidApp" bridge, answers and events are read from the scripts posted to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    private static final Pattern ANSWER = Pattern.compile("callCallback\\(\"[^\"]*\", (-?\\d+),\"([^\"]*)\", (\\d+)\\)");
    private static final Pattern EVENT = Pattern.compile("connector\\.onNativeEvent\\(\"([^\"]*)\", \"([^\"]*)\"\\)");

    protected ActivityController<WonderMergeActivity> controller;
    protected WonderMergeActivity activity;
    protected WebView webView;
    private long lastCallId = 0;

    /** Keeps every script posted to a WebView, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void startApp() {
        RecordingWebView.scripts.clear();
        TestStore.reset();
        TestSignIn.reset();
        TestReferrer.set(null);
        TestStoreVersion.set(null);
        // The advertising id is fetched on the calling thread, so it is there once the app started.
        AsyncTask.setDefaultExecutor(Runnable::run);
        start();
    }

    @After
    public void restoreExecutor() {
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    protected void start() {
        controller = Robolectric.buildActivity(WonderMergeActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected BaseAppActivity.JsBridge bridge() {
        return (BaseAppActivity.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidApp");
    }

    /** Calls a plugin as the page does, without letting posted work run. */
    protected long post(String plugin, String method, String params) {
        long callId = ++lastCallId;
        bridge().callPlugin(plugin, method, params, callId, true);
        return callId;
    }

    protected long call(String plugin, String method, String params) {
        long callId = post(plugin, method, params);
        idle();
        return callId;
    }

    /** Every answer to the call, each as {"code": ..., "event": {...}}. */
    protected static List<JSONObject> answers(long callId) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            Matcher matcher = ANSWER.matcher(script);
            if (matcher.find() && Long.parseLong(matcher.group(3)) == callId) {
                answers.add(new JSONObject()
                        .put("code", Integer.parseInt(matcher.group(1)))
                        .put("event", new JSONObject(decode(matcher.group(2)))));
            }
        }
        return answers;
    }

    /** The call's answer, which must be its only one. */
    protected static JSONObject answer(long callId) throws JSONException {
        List<JSONObject> answers = answers(callId);
        assertEquals("answers to call " + callId, 1, answers.size());
        return answers.get(0);
    }

    /** The data of each event of that name, in the order sent. */
    protected static List<JSONObject> events(String name) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            Matcher matcher = EVENT.matcher(script);
            if (matcher.find() && matcher.group(1).equals(name)) {
                events.add(new JSONObject(decode(matcher.group(2))));
            }
        }
        return events;
    }

    protected static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    private static String decode(String encoded) {
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }
}
