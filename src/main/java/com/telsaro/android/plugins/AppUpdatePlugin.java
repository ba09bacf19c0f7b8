/*
 * Asks the Play update service whether a newer build exists and reports the answer to a JavaScript
 * callback, turning the integer version code into a dotted string. The callback runs when the
 * update-info task completes: a failure returns CODE_FAILED with an error message, no update
 * returns CODE_SUCCEED with no data, and an update returns CODE_SUCCEED with a version field.
 */
package com.telsaro.android.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdatePlugin extends AndroidWebViewPlugin {

    private static final String TAG = "AppUpdatePlugin";

    public AppUpdatePlugin(WebView view, BaseAppActivity activity) {
        super(view, activity);
    }

    public void checkLatestVersion(JsCallContext context) {
        Log.d(TAG, "checkLatestVersion - start");

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnCompleteListener(task -> {
            Log.d(TAG, "checkLatestVersion - finish");
            if (!task.isSuccessful()) {
                Exception exception = task.getException();
                // A failed task that carries no exception reports "unknown" as the message.
                String errorMessage = exception != null ? exception.getMessage() : "unknown";
                callJSCallback(context, CODE_FAILED, Utils.jsonOf("error", "Failed checkLatestVersion: " + errorMessage));
                return;
            }

            AppUpdateInfo appUpdateInfo = task.getResult();
            int status = appUpdateInfo.updateAvailability();
            // An update already started by the developer also counts as available.
            boolean updateAvailable = status == UpdateAvailability.UPDATE_AVAILABLE || status == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;

            if (!updateAvailable) {
                callJSCallback(context, CODE_SUCCEED);
                return;
            }

            callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("version", decodeVersion(appUpdateInfo.availableVersionCode())));
        });
    }

    private static String decodeVersion(int code) {
        // Splits the code by decimal position: the digits from the eighth upward give major, the
        // next four give minor, and the tens and hundreds digits give patch, with the units digit
        // dropped. For example, 10203040 gives major 1, minor 203 and patch 4, so the result is
        // "1.203.4".
        int major = code / 10000000;
        int minor = (code % 10000000) / 1000;
        int patch = (code % 1000) / 10;
        return major + "." + minor + "." + patch;
    }
}
