/*
 * Looks up the advertising id and the Play install referrer for the web page. On construction it
 * starts a background lookup: an Amazon-source build first reads the advertising_id secure
 * setting, and any other build, or an empty result, falls back to the Google Play services
 * AdvertisingIdClient. A non-empty id is handed to the activity through setIdfa, which
 * AppActivityPlugin's getAppSettings reads via getIdfa, so that reply includes the id only after
 * this task has finished. getInstallReferrer opens an InstallReferrerClient connection and replies
 * to JS with the referrer URL or a failure code.
 */
package com.telsaro.plugins;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdverstingPlugin extends AndroidWebViewPlugin {

    private static final String TAG = AdverstingPlugin.class.getSimpleName();

    public AdverstingPlugin(WebView view, BaseAppActivity activity) {
        super(view, activity);
        // The id lookup starts as soon as the plugin is constructed, not in response to a JS call.
        init(activity);
    }

    private void init(BaseAppActivity activity) {
        // The source is checked once on the calling thread, and the result is captured as a final
        // value for the lambda.
        final boolean isAmazon = "amazon".equals(Utils.getSource(activity));

        // getAdvertisingIdInfo blocks and must not run on the main thread, so the work goes to the
        // AsyncTask executor.
        AsyncTask.execute(() -> {
            try {
                String idfa = "";
                if (isAmazon) {
                    idfa = Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
                }
                // A non-Amazon build always uses Play services; an Amazon build uses it only when
                // the secure setting is empty or absent.
                if (!isAmazon || TextUtils.isEmpty(idfa)) {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    // A null info object yields a null id, which the emptiness check below then
                    // skips.
                    idfa = idInfo != null ? idInfo.getId() : null;
                }
                Log.d(TAG, "receive idfa " + idfa);

                // The activity receives an id only when it is non-empty, never null or empty.
                if (!TextUtils.isEmpty(idfa)) {
                    activity.setIdfa(idfa);
                }
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // Play services failures are only logged, and the activity's id is left unchanged.
                Log.e(TAG, "error get idfa", e);
            }
        });
    }

    public void getInstallReferrer(final JsCallContext context) {
        Log.d(TAG, "extractInstallReferrer");
        // Each call builds its own client, then opens and closes its own connection.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String extractedInstallReferrer = null;

                // Response codes not listed here skip the switch without a log, leaving the
                // referrer null.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            extractedInstallReferrer = response.getInstallReferrer();
                            Log.d(TAG, "extractedInstallReferrer " + extractedInstallReferrer);
                        } catch (RemoteException e) {
                            Log.d(TAG, "extractInstallReferrer error: " + e.getMessage());
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.d(TAG, "extractInstallReferrer: API not available on the current Play Store app");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.d(TAG, "extractInstallReferrer: connection couldn't be established");
                        break;
                }
                // The connection is closed whatever the response code.
                referrerClient.endConnection();

                // Any non-OK code, or a RemoteException, leaves the referrer null, so the reply is
                // CODE_FAILED with no payload.
                if (extractedInstallReferrer != null) {
                    callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("referrerUrl", extractedInstallReferrer));
                } else {
                    callJSCallback(context, CODE_FAILED);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }
}
