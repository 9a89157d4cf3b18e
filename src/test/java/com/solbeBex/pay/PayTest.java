/*
 * Robolectric tests of the pay activities against the billing stub and a MockWebServer. The server
 * is set as the HTTP proxy, so requests that honour those proxy properties reach the mock. Each
 * test seeds the SP preferences, launches an activity with pay extras and idles the main looper
 * until it finishes. It then checks the googlePayInfo result, toasts, logs and the exact form
 * posted to the server. The stub's paying flag is static, so tearDown clears it to keep the tests
 * independent.
 */
package com.solbeBex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.common.Common;
import com.common.PayCode;
import com.common.PayResultMessage;
import com.google.gson.Gson;
import com.solbeBex.pay.activity.GooglePayActivity;
import com.solbeBex.pay.activity.GooglePlayActivity;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // The server must start before its port is read for the proxy setting.
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE);
        // inAppIds and subIds hold comma-separated ids. notify_url is stored under that key but
        // posted as notifyUrl, as posted checks.
        sp.edit().putString("appId", "app1").putString("userId", "user1").putString("notify_url", "http://n")
                .putString("inAppIds", "gem.1,gem.2").putString("subIds", "vip").commit();
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.setPaying(false);
        server.shutdown();
    }

    /**
     * Builds the activity straight from the intent, with no calling activity, and fails through
     * await if it has not finished after about 5 seconds.
     */
    private Activity run(Class<? extends Activity> type, String payId, boolean isRestore) throws Exception {
        Intent intent = new Intent().putExtra("payId", payId).putExtra("currentPrice", "6.00")
                .putExtra("extinfo", "e").putExtra("isRestore", isRestore);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        await(activity::isFinishing);
        return activity;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper and then sleeps 20 ms, so network threads can answer
        // before the next idle; 250 rounds give about 5 seconds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Asserts that PayCode.RESPONSE_CODE was set along with a PayResultMessage of the given code
     * and message, and returns the intent for receipt checks.
     */
    private Intent result(Activity activity, int code, String message) {
        assertEquals(PayCode.RESPONSE_CODE, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        PayResultMessage info = (PayResultMessage) data.getSerializableExtra("googlePayInfo");
        assertEquals(code, info.getCode());
        assertEquals(message, info.getMessage());
        return data;
    }

    private void posted(String originalJson, String googleOrderId) throws Exception {
        // takeRequest blocks until the next recorded request. The whole body is compared, so field
        // order and encoding matter: originalJson is URL-encoded and googleOrderId is not.
        String form = server.takeRequest().getBody().readUtf8();
        assertEquals("appId=app1&userId=user1&notifyUrl=http%3A%2F%2Fn&currentPrice=6.00&originalJson="
                + URLEncoder.encode(originalJson, "UTF-8") + "&googleOrderId=" + googleOrderId + "&extinfo=e", form);
    }

    @Test
    public void paidPurchasesAreVerifiedAndSubscriptionsRestored() throws Exception {
        // With nothing bought yet, the restore finds no subscription and only toasts.
        run(GooglePayActivity.class, null, true);
        assertEquals("没有需要恢复的商品！", ShadowToast.getTextOfLatestToast());

        // From here on the stub completes purchases, so each run posts once to the server, and one
        // reply is queued per purchase.
        BillingClient.setPaying(true);
        String originalJson = null;
        for (String payId : new String[]{"gem.2", "vip"}) {
            server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"ok " + payId + "\"}"));
            Intent data = result(run(GooglePayActivity.class, payId, false), 0, "ok " + payId);
            originalJson = data.getStringExtra("originalJson");
            JSONObject purchase = new JSONObject(originalJson);
            assertEquals(payId, purchase.getString("productId"));
            // The posted receipt is originalJson, then ##, then the signature; the stub's
            // signature is empty, so the form value ends in ##.
            posted(originalJson + "##" + data.getStringExtra("signature"), purchase.getString("orderId"));
        }
        // The last loop pass bought vip, a subscription, so this restore finds it and logs that
        // receipt under the GooglePay: tag.
        run(GooglePayActivity.class, null, true);
        final String restored = "有需要恢复内购的商品：" + originalJson;
        assertTrue(ShadowLog.getLogsForTag("GooglePay: ").stream().anyMatch(log -> log.msg.equals(restored)));
    }

    @Test
    public void unpaidOrFailedPurchaseReturns102() throws Exception {
        // Without setPaying the stub answers USER_CANCELED, which becomes 102 with the cancel
        // message.
        result(run(GooglePayActivity.class, "gem.1", false), 102, "购买取消");

        // An activity with no extras, followed by code 4 with a null list fed straight into the
        // shared util, takes the onPurchaseFail path, which also returns 102 but with the error
        // message.
        Activity activity = Robolectric.buildActivity(GooglePayActivity.class, new Intent()).setup().get();
        GoogleBillingUtil.getInstance(activity).onPurchasesUpdated(4, null);
        result(activity, 102, "购买出错");
        // Neither failure reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void missingInAppIdsOrUnknownProductFinishesWithToast() throws Exception {
        // gold is not listed in inAppIds, so the activity finishes with a toast and no purchase.
        run(GooglePayActivity.class, "gold", false);
        assertEquals("需要购买的商品不存在", ShadowToast.getTextOfLatestToast());
        // Once inAppIds is removed, even a listed id finishes with a different toast before any
        // billing.
        sp.edit().remove("inAppIds").commit();
        run(GooglePayActivity.class, "gem.1", false);
        assertEquals("没有设置商品计费点", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void fixedReceiptIsVerified() throws Exception {
        // GooglePlayActivity needs no payId and posts a fixed receipt with SIGNATURE_PLACEHOLDER
        // and order GPA.0000-0000-0000-00000. The server's 102 reply comes back unchanged.
        server.enqueue(new MockResponse().setBody("{\"code\":102,\"message\":\"not verified\"}"));
        Intent data = result(run(GooglePlayActivity.class, null, false), 102, "not verified");
        assertEquals("SIGNATURE_PLACEHOLDER", data.getStringExtra("signature"));
        posted(data.getStringExtra("originalJson") + "##SIGNATURE_PLACEHOLDER", "GPA.0000-0000-0000-00000");
    }

    @Test
    public void orderIsKeptWithoutServerAndRemovedByItsReply() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> messages = new ArrayList<>();
        PayListener listener = messages::add;
        // With the server down the post fails, so sendMessage reports a 102 message and saves the
        // order fields in SP.
        server.shutdown();
        Common.sendMessage(activity, "app1", "user1", "", "6.00", "{}##s", "o1", "", listener);
        // The condition also waits for the saved order, not only the message, before the
        // preferences are checked.
        await(() -> messages.size() == 1 && sp.contains("currentPrice"));
        assertEquals(102, new Gson().fromJson(messages.get(0), PayResultMessage.class).getCode());
        assertEquals("{}##s", sp.getString("originalJson", null));
        assertEquals("o1", sp.getString("googleOrderId", null));
        assertEquals("6.00", sp.getString("currentPrice", null));
        assertEquals("请重新启动游戏开启补单操作", ShadowToast.getTextOfLatestToast());

        // A fresh server on a new port. Only the proxy port changes, so the same sendMessage call
        // now reaches it.
        MockWebServer retry = new MockWebServer();
        retry.enqueue(new MockResponse().setBody("{\"code\":0}"));
        retry.start();
        System.setProperty("http.proxyPort", String.valueOf(retry.getPort()));
        Common.sendMessage(activity, "app1", "user1", "", "6.00", "{}##s", "o1", "", listener);
        await(() -> messages.size() == 2);
        retry.shutdown();
        // The reply text is passed through as is, and a code 0 reply clears the saved order
        // fields.
        assertEquals("{\"code\":0}", messages.get(1));
        assertNull(sp.getString("originalJson", null));
        assertNull(sp.getString("currentPrice", null));
    }
}
