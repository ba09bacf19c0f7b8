/*
 * Subclass of the base activity that creates seven web view plugins, registers each with
 * makePluginCallable under a string name, and keeps references to them. Each lifecycle override
 * below runs the superclass step first and then passes the event to one plugin, skipping it while
 * that field is still null.
 */
package com.telsaro.android;

import android.content.Intent;
import android.os.Bundle;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.AppUpdatePlugin;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;
import com.telsaro.plugins.ReviewPlugin;
import com.telsaro.rustore.plugins.RuStorePurchasesPlugin;
import com.telsaro.android.plugins.YandexAdsPlugin;

public abstract class AndroidAppActivity extends AppActivity {

	/**
	 * Assigned in initPlugins; the overrides below forward lifecycle events to some of these
	 * instances.
	 */
	private YandexAdsPlugin yandexAds;
	private AndroidSocialPlugin androidSocial;
	private PurchasesPlugin purchases;
	private RuStorePurchasesPlugin rustorePurchases;
	private YooKassaPlugin yooKassa;
	private ReviewPlugin review;
	private AppUpdatePlugin appUpdate;

	@Override
	protected void initPlugins() {
		super.initPlugins();

		// The string is the plugin's registration name; the assignment inside the argument stores
		// the same instance in its field.
		makePluginCallable("PurchasesPlugin", purchases = new PurchasesPlugin(webView, this));
		makePluginCallable("RuStorePurchasesPlugin", rustorePurchases = new RuStorePurchasesPlugin(webView, this));
		makePluginCallable("YooKassaPlugin", yooKassa = new YooKassaPlugin(webView, this));
		makePluginCallable("AndroidSocialPlugin", androidSocial = new AndroidSocialPlugin(webView, this));
		makePluginCallable("YandexAdsPlugin", yandexAds = new YandexAdsPlugin(webView, this));
		makePluginCallable("ReviewPlugin", review = new ReviewPlugin(webView, this));
		makePluginCallable("AppUpdatePlugin", appUpdate = new AppUpdatePlugin(webView, this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the social plugin receives activity results, and it ignores request codes other
		// than its own sign-in code.
		if (androidSocial != null) {
			androidSocial.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forwarded after super.onCreate, so the saved state reaches the RuStore plugin only if
		// the field is set by that point.
		if (rustorePurchases != null) {
			rustorePurchases.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (rustorePurchases != null) {
			rustorePurchases.onNewIntent(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (yandexAds != null) {
			yandexAds.onDestroy();
			// Cleared so a repeated destroy does not reach the ads plugin twice.
			yandexAds = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (yooKassa != null) {
			yooKassa.onMainActivityResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (yooKassa != null) {
			yooKassa.onMainActivityStart();
		}
	}

}
