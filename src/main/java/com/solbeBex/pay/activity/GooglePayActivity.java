/*
 * Runs one Google Play Billing purchase or subscription restore for the caller and returns the
 * outcome through setResult. onStart reads the product id, price, restore flag and extra info from
 * the launching Intent, loads comma-separated in-app and subscription ids from the "SP"
 * preferences, and builds the billing helper with three listeners. When the product query
 * succeeds, the query listener either restores or starts the purchase. The purchase listener sends
 * each receipt to the server through Common.sendMessage and finishes with RESPONSE_CODE. Setup or
 * query failures finish without a result.
 */
package com.solbeBex.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.common.Common;
import com.common.GoogleResultInfo;
import com.common.PayCode;
import com.common.PayResultMessage;
import com.google.gson.Gson;
import com.solbeBex.pay.GoogleBillingUtil;
import com.solbeBex.pay.PayListener;

import java.util.Arrays;
import java.util.List;

public class GooglePayActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it and it keeps the last id read in onStart; it is null
     * when the Intent has no payId extra.
     */
    static String SKU_ID = "";
    private String currentPrice = "0";
    /**
     * Set when a purchase or restore starts so that later successful queries do nothing; only the
     * purchase callbacks clear it.
     */
    private boolean isPaying = false;
    private Context context;
    private String extinfo = "";
    private SharedPreferences sp;
    private GoogleBillingUtil googleBillingUtil = null;
    /**
     * These are overwritten by each Purchase handled, so after a loop they hold the last one.
     */
    private String originalJson;
    private String googleOrderId;
    private String signature;

    private MyOnPurchaseFinishedListener mOnPurchaseFinishedListener = new MyOnPurchaseFinishedListener();
    private MyOnQueryFinishedListener mOnQueryFinishedListener = new MyOnQueryFinishedListener();
    private MyOnStartSetupFinishedListener mOnStartSetupFinishedListener = new MyOnStartSetupFinishedListener();
    /**
     * True sends onQuerySuccess down the restore path instead of buying.
     */
    private boolean isRestore;


    /**
     * 在onStart中配置Google Billing连接信息
     */
    @Override
    protected void onStart() {
        super.onStart();
        context = this;
        // All later control flow in this activity starts from the three listeners registered here.
        googleBillingUtil = GoogleBillingUtil.getInstance(context)
                .setOnPurchaseFinishedListener(mOnPurchaseFinishedListener)
                .setOnQueryFinishedListener(mOnQueryFinishedListener)
                .setOnStartSetupFinishedListener(mOnStartSetupFinishedListener)
                .build();
        Intent intent = getIntent();
        SKU_ID = intent.getStringExtra("payId");
        currentPrice = intent.getStringExtra("currentPrice");
        isRestore = intent.getBooleanExtra("isRestore", false);
        extinfo = intent.getStringExtra("extinfo");

        // This local shadows the sp field. The product ids must already be stored under
        // "inAppIds", and optionally "subIds", before launch.
        SharedPreferences sp = context.getSharedPreferences("SP", MODE_PRIVATE);
        String iapids = sp.getString("inAppIds", null);
        String subIds = sp.getString("subIds", null);
        // With no in-app ids there is nothing to buy; finishing without setResult gives the caller
        // RESULT_CANCELED.
        if (iapids == null) {
            Toast.makeText(context, "没有设置商品计费点", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // For example, "gem_10,gem_50" gives two in-app ids, and a missing "subIds" key gives an
        // empty array rather than null.
        String[] inApp = iapids.split(",");
        String[] subId = subIds != null ? subIds.split(",") : new String[0];
        googleBillingUtil.setInAppSKUS(inApp);
        googleBillingUtil.setSubsSKUS(subId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The layout is found by the name "layout" at runtime; getIdentifier returns 0 if no such
        // resource exists, and setContentView then fails to inflate it.
        @SuppressLint("ResourceType") int id = getResources().getIdentifier("layout", "layout", getPackageName());
        setContentView(id);
    }

    /**
     * 初始化结果监听器
     */
    private class MyOnStartSetupFinishedListener implements GoogleBillingUtil.OnStartSetupFinishedListener {

        @Override
        public void onSetupSuccess() {
            Log.i("GooglePay: ", "服务初始化 onSetupSuccess");
        }

        @Override
        public void onSetupFail(int responseCode) {
            Log.i("GooglePay: ", "服务初始化 onSetupFail");
            // Setup failure finishes without setResult, so the caller gets RESULT_CANCELED and no
            // PayResultMessage.
            Toast.makeText(context, "服务初始化:onSetupFail", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onSetupError() {
            Log.i("GooglePay: ", "服务初始化 onSetupError");
            Toast.makeText(context, "服务初始化:onSetupError", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 查询结果监听器
     */
    private class MyOnQueryFinishedListener implements GoogleBillingUtil.OnQueryFinishedListener {

        @Override
        public void onQuerySuccess(List<SkuDetails> skuDetailsList) {
            Log.i("GooglePay: ", "查询成功");
            //查询结果
            for (SkuDetails ds : skuDetailsList) {
                Log.i("GooglePay:查询成功-- ", ds.getDescription());      //商品描述
                Log.i("GooglePay:查询成功-- ", ds.getPrice());            //商品价格
                Log.i("GooglePay:查询成功-- ", ds.getSku());              //商品ID
                Log.i("GooglePay:查询成功-- ", ds.getSubscriptionPeriod());//订阅周期
            }
            // Only the first successful query after isPaying was cleared acts; any later one only
            // logs.
            if (!isPaying) {
                if (isRestore) {
                    Log.i("GooglePay: ", "开始恢复内购");
                    isPaying = true;
                    // Only subscription purchases are looked up, and the activity then finishes
                    // without setting a result.
                    List<Purchase> purchases = googleBillingUtil.queryPurchasesSubs();
                    if (purchases.size() > 0) {
                        for (Purchase purch : purchases) {
                            purch.getSku();
                            googleOrderId = purch.getOrderId();
                            originalJson = purch.getOriginalJson();
                            signature = purch.getSignature();
                            Log.i("GooglePay: ", "有需要恢复内购的商品：" + originalJson);
                        }
                    } else {
                        Log.i("GooglePay: ", "没有需要恢复的商品");
                        Toast.makeText(context, "没有需要恢复的商品！", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    isPaying = true;
                    Log.i("GooglePay: ", "开始付款");
                    // In-app ids are checked before subscriptions, so an id present in both lists
                    // is bought as in-app. A null or unknown id ends with a toast and no result.
                    if (Arrays.asList(googleBillingUtil.getInAppSKUS()).contains(SKU_ID)) {
                        googleBillingUtil.purchaseInApp((Activity) context, SKU_ID);
                    } else if (Arrays.asList(googleBillingUtil.getSubsSKUS()).contains(SKU_ID)) {
                        googleBillingUtil.purchaseSubs((Activity) context, SKU_ID);
                    } else {
                        Toast.makeText(context, "需要购买的商品不存在", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }

        @Override
        public void onQueryFail(int responseCode) {
            Log.i("GooglePay: ", "查询失败");
            // Query failures also finish without a result.
            finish();
        }

        @Override
        public void onQueryError() {
            Log.i("GooglePay: ", "查询错误");
            finish();
        }

    }

    /**
     * 购买结果监听器
     */
    private class MyOnPurchaseFinishedListener implements GoogleBillingUtil.OnPurchaseFinishedListener {

        @Override
        public void onPurchaseSuccess(List<Purchase> purchase) {
            isPaying = false;
            // Each Purchase starts its own server request, and each reply calls setResult and
            // finish.
            for (Purchase p : purchase) {
                originalJson = p.getOriginalJson();
                googleOrderId = p.getOrderId();
                final String signature = p.getSignature();
                Log.i("GooglePay: ", "付款成功：originalJson=" + originalJson);
                Log.i("GooglePay: ", "付款成功：signature=" + signature);
                // The receipt is the purchase JSON and signature joined by "##", for example
                // "{...}##sig"; GooglePlayActivity splits the same format.
                String receiptData = originalJson + "##" + signature;
                sp = context.getSharedPreferences("SP", MODE_PRIVATE);
                String appId = sp.getString("appId", "");
                String userId = sp.getString("userId", "");
                String notify_url = sp.getString("notify_url", "");
                Common.sendMessage(context, appId, userId, notify_url, currentPrice, receiptData, googleOrderId, extinfo, new PayListener() {
                    @Override
                    public void responseMessage(String message) {
                        // Gson returns null for an empty reply. On a network failure this callback
                        // runs on the OkHttp worker thread, not the UI thread.
                        PayResultMessage resultMessage = new Gson().fromJson(message, PayResultMessage.class);
                        Intent intent = new Intent();
                        intent.putExtra("googlePayInfo", resultMessage);
                        // originalJson is read from the field when the reply arrives, while
                        // signature was captured for this Purchase.
                        intent.putExtra("originalJson", originalJson);
                        intent.putExtra("signature", signature);
                        // RESPONSE_CODE itself is the result code, not RESULT_OK, so the caller
                        // must compare resultCode against it.
                        setResult(PayCode.RESPONSE_CODE, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public void onPurchaseFail(int responseCode) {
            isPaying = false;
            // Failure and cancellation both return code 102 with an empty GoogleResultInfo, the
            // same code Common uses for a network error; only the message text differs.
            PayResultMessage resultMessage = new PayResultMessage();
            resultMessage.setCode(102);
            resultMessage.setMessage("购买出错");
            resultMessage.setData(new GoogleResultInfo());
            Intent intent = new Intent();
            intent.putExtra("googlePayInfo", resultMessage);
            setResult(PayCode.RESPONSE_CODE, intent);
            finish();
        }

        @Override
        public void onPurchError() {
            isPaying = false;
            PayResultMessage resultMessage = new PayResultMessage();
            resultMessage.setCode(102);
            resultMessage.setMessage("购买取消");
            resultMessage.setData(new GoogleResultInfo());
            Intent intent = new Intent();
            intent.putExtra("googlePayInfo", resultMessage);
            setResult(PayCode.RESPONSE_CODE, intent);
            finish();
        }
    }

}
