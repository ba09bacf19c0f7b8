/*
 * Drives the purchases plugin through AppTest's call, post and answer helpers against the stubbed
 * billing client, whose catalog and owned list TestStore fills before each scenario. Each answer
 * carries a numeric code, 0 on success, and an event object. Tests connect first and, except for
 * the subscription case, load products before buying or restoring, because a product that was not
 * loaded is answered with no_product_details. The scenarios cover the connection event, product
 * lists with prices, paid, cancelled and superseded purchases, restore while a consume is running,
 * and subscription prices and tokens.
 */
package com.telsaro.wondermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class PurchasesPluginTest extends AppTest {

    private static final String PLUGIN = "PurchasesPlugin";

    /**
     * Connects, then loads the given comma-separated product ids and reads that answer, so the
     * purchase tests that follow have product details loaded.
     */
    private void connectAndLoad(String productIds) throws Exception {
        call(PLUGIN, "connect", null);
        answer(call(PLUGIN, "loadProducts", "{\"productIds\":\"" + productIds + "\"}"));
    }

    @Test
    public void connectSendsConnected() throws Exception {
        call(PLUGIN, "connect", null);
        List<JSONObject> events = events("WebViewPayments.updateConnected");
        assertEquals(1, events.size());
        assertTrue(events.get(0).getBoolean("connected"));
    }

    @Test
    public void loadProductsAnswersTheCatalogsProductsWithPrices() throws Exception {
        // Prices are in micros: 990000 micros is 0.99 of the currency unit, matching the formatted
        // $0.99.
        TestStore.sell("gems_1", "$0.99", 990000);
        TestStore.sell("gems_2", "$1.99", 1990000);
        call(PLUGIN, "connect", null);
        // The unknown id is not in the catalog, so the stub returns it among the unfetched
        // products, and the answer lists two products in the order requested.
        JSONObject answer = answer(call(PLUGIN, "loadProducts", "{\"productIds\":\"gems_1,unknown,gems_2\"}"));
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONObject("event").getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("gems_1", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        assertEquals(990000, products.getJSONObject(0).getLong("price_amount_micros"));
        assertEquals("USD", products.getJSONObject(0).getString("price_currency_code"));
        assertEquals("gems_2", products.getJSONObject(1).getString("productId"));
    }

    @Test
    public void paidPurchaseAnswersThePurchase() throws Exception {
        TestStore.sell("gems_1", "$0.99", 990000);
        // With the flow set to pay, the stub turns the launched flow into a new owned purchase
        // instead of a user cancel.
        TestStore.setFlowPays(true);
        connectAndLoad("gems_1");
        JSONObject answer = answer(call(PLUGIN, "purchase", "{\"productId\":\"gems_1\"}"));
        assertEquals(0, answer.getInt("code"));
        JSONObject purchase = answer.getJSONObject("event").getJSONObject("purchase");
        assertEquals("gems_1", purchase.getString("productId"));
        assertEquals("$0.99", purchase.getString("price"));
        assertEquals(purchase.getString("orderId"), purchase.getJSONObject("receipt").getString("orderId"));
        assertTrue(TestStore.owns("gems_1"));
    }

    @Test
    public void cancelledAndSupersededPurchasesAreAnsweredOnce() throws Exception {
        TestStore.sell("gems_1", "$0.99", 990000);
        TestStore.sell("gems_2", "$1.99", 1990000);
        connectAndLoad("gems_1,gems_2");

        // Both purchases are posted before idle(), so the second starts while the first is still
        // open. The first is expected to be answered superseded with code 1, and the second, which
        // the stub cancels because flowPays is left false, with code 2.
        long first = post(PLUGIN, "purchase", "{\"productId\":\"gems_1\"}");
        long second = post(PLUGIN, "purchase", "{\"productId\":\"gems_2\"}");
        idle();
        assertEquals(1, answer(first).getInt("code"));
        assertEquals("superseded", answer(first).getJSONObject("event").getString("error"));
        assertEquals(2, answer(second).getInt("code"));

        // gems_3 was neither sold nor loaded, so the purchase fails with no_product_details.
        JSONObject unknown = answer(call(PLUGIN, "purchase", "{\"productId\":\"gems_3\"}"));
        assertEquals("no_product_details", unknown.getJSONObject("event").getString("error"));
    }

    @Test
    public void restoreIsRefusedWhileAConsumeRunsAndSkipsTheConsumedOrder() throws Exception {
        TestStore.sell("gems_1", "$0.99", 990000);
        TestStore.sell("gems_2", "$1.99", 1990000);
        connectAndLoad("gems_1,gems_2");
        // Two owned purchases: the consume picks gems_1 by its order id, so restore should
        // afterwards find only gems_2.
        Purchase consumed = TestStore.own("gems_1", activity.getPackageName());
        TestStore.own("gems_2", activity.getPackageName());

        long consume = post(PLUGIN, "consumePurchase", "{\"orderId\":\"" + consumed.getOrderId() + "\",\"productId\":\"gems_1\"}");
        // runOneTask runs just the next main-looper task instead of idling, so the consume is
        // still in progress when restore is asked, and restore is refused with code 1.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, answer(consume).getInt("code"));
        assertEquals(1, answer(call(PLUGIN, "restore", null)).getInt("code"));

        // After idle() the consume has finished, gems_1 is gone from the owned list, and restore
        // succeeds with gems_2 alone.
        idle();
        assertFalse(TestStore.owns("gems_1"));
        JSONObject restored = answer(call(PLUGIN, "restore", null));
        assertEquals(0, restored.getInt("code"));
        assertEquals("gems_2", restored.getJSONObject("event").getJSONObject("purchase").getString("productId"));

        // Stub order ids are GPA. followed by a random UUID, so GPA.none matches no owned purchase
        // and the consume fails with code 1.
        assertEquals(1, answer(call(PLUGIN, "consumePurchase", "{\"orderId\":\"GPA.none\"}")).getInt("code"));
    }

    @Test
    public void subscriptionsShowTheirLastPhasePriceAndAnswerTheirTokens() throws Exception {
        // vip is sold as a subscription; the stub's catalog lookup also checks the product type,
        // so only a subs query such as loadSubscriptions finds it.
        TestStore.sellSubscription("vip", "$4.99", 4990000);
        Purchase owned = TestStore.own("vip", activity.getPackageName());
        call(PLUGIN, "connect", null);
        JSONObject product = answer(call(PLUGIN, "loadSubscriptions", "{\"productIds\":\"vip\"}"))
                .getJSONObject("event").getJSONArray("products").getJSONObject(0);
        assertEquals("$4.99", product.getString("price"));
        assertEquals(4990000, product.getLong("price_amount_micros"));
        // Loading subscriptions acknowledges the owned ones.
        assertTrue(owned.isAcknowledged());

        // The token list holds the owned subscription, with the same purchase token that the stub
        // generated for it.
        JSONObject tokens = answer(call(PLUGIN, "loadSubscriptionsTokens", null)).getJSONObject("event");
        JSONObject token = tokens.getJSONArray("purchases").getJSONObject(0);
        assertEquals("vip", token.getString("productId"));
        assertEquals(owned.getPurchaseToken(), token.getString("purchaseToken"));
    }
}
