package com.telsaro.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.DeviceInfoPlugin;
import com.telsaro.base.plugins.JsCallContext;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts the game's page in a WebView and lets its script call the Java plugins through the
 * "AndroidApp" bridge.
 */
public abstract class BaseAppActivity extends Activity {

    private static final String TAG = BaseAppActivity.class.getSimpleName();
    private static final String START_PAGE = "file:///android_asset/index.html";
    private static final int CONSOLE_MESSAGES_KEPT = 10;

    protected WebView webView;

    private final Map<String, AndroidWebViewPlugin> plugins = new ConcurrentHashMap<>();
    private final LinkedList<String> lastConsoleMessages = new LinkedList<>();
    private AppActivityPlugin appActivityPlugin;
    private volatile String idfa;
    private volatile boolean resumed;

    public abstract IAppConfig getAppConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                synchronized (lastConsoleMessages) {
                    lastConsoleMessages.add(consoleMessage.message());
                    if (lastConsoleMessages.size() > CONSOLE_MESSAGES_KEPT) {
                        lastConsoleMessages.removeFirst();
                    }
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        setContentView(webView);
        initPlugins();
        webView.addJavascriptInterface(new JsBridge(), "AndroidApp");
        webView.loadUrl(START_PAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    protected void initPlugins() {
        makePluginCallable("AppActivityPlugin", appActivityPlugin = new AppActivityPlugin(webView, this));
        makePluginCallable("DeviceInfoPlugin", new DeviceInfoPlugin(webView, this));
    }

    protected void makePluginCallable(String name, AndroidWebViewPlugin plugin) {
        plugins.put(name, plugin);
        webView.addJavascriptInterface(plugin, name);
    }

    /**
     * The page's only entry point: callPlugin(plugin, method, params, callId, withCallback).
     */
    public class JsBridge {
        @JavascriptInterface
        public void callPlugin(String plugin, String method, String params, long callId, boolean withCallback) {
            runOnMainThread(() -> invokePlugin(plugin, method, params, new JsCallContext(method, withCallback, callId)));
        }
    }

    /**
     * Calls the plugin's public method of that name whose parameters are only JsCallContext and
     * JSONObject. A missing plugin or method, or a throw, is reported and answered failed.
     */
    private void invokePlugin(String name, String method, String params, JsCallContext context) {
        AndroidWebViewPlugin plugin = plugins.get(name);
        try {
            if (plugin == null) {
                throw new IllegalArgumentException("no plugin " + name);
            }
            Method target = findPluginMethod(plugin, method);
            JSONObject json = new JSONObject(TextUtils.isEmpty(params) ? "{}" : params);
            Class<?>[] types = target.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == JsCallContext.class ? context : json;
            }
            target.invoke(plugin, args);
        } catch (Exception e) {
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "callPlugin " + name + "." + method, error);
            (plugin != null ? plugin : appActivityPlugin).onNativeException(name + "." + method + ": " + error);
            _callJsCallback(context, AndroidWebViewPlugin.CODE_FAILED, null);
        }
    }

    private static Method findPluginMethod(AndroidWebViewPlugin plugin, String name) throws NoSuchMethodException {
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            boolean callable = true;
            for (Class<?> type : method.getParameterTypes()) {
                callable &= type == JsCallContext.class || type == JSONObject.class;
            }
            if (callable) {
                return method;
            }
        }
        throw new NoSuchMethodException("no method " + plugin.getClass().getSimpleName() + "." + name);
    }

    /**
     * Answers a call at most once: a null or already resolved context is ignored.
     */
    public synchronized void _callJsCallback(JsCallContext context, int code, Object event) {
        if (context == null || context.isResolved()) {
            return;
        }
        context.resolve();
        if (context.needsCallback()) {
            appActivityPlugin.onNativeResult(context, code, event);
        }
    }

    public void postJavascript(String script) {
        runOnMainThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Like postJavascript, but dropped when the activity is not resumed.
     */
    public void postJavascriptActive(String script) {
        runOnMainThread(() -> {
            if (resumed) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * The app's string resource of that name, or "" when it has none.
     */
    public String getStringResourceByName(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? "" : getString(id);
    }

    public boolean isAudioPluginAvailable() {
        return plugins.containsKey("AudioPlugin");
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public List<String> getLastConsoleMessages() {
        synchronized (lastConsoleMessages) {
            return new ArrayList<>(lastConsoleMessages);
        }
    }
}
