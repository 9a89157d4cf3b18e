/*
 * Skips Google Play billing entirely: on creation it sends a receipt written into the code to the
 * server through Common.sendMessage. It then returns the reply with the same extras and result
 * code as GooglePayActivity's success path.
 */
package com.solbeBex.pay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.common.Common;
import com.common.PayCode;
import com.common.PayResultMessage;
import com.google.gson.Gson;
import com.solbeBex.pay.PayListener;

/**
 * 使用固定的收据数据向服务器发起校验
 */
public class GooglePlayActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        @SuppressLint("ResourceType") int id = getResources().getIdentifier("layout", "layout", getPackageName());
        setContentView(id);
        // extinfo and currentPrice are null when the Intent lacks them, while the preference
        // values default to empty strings.
        String extinfo = getIntent().getStringExtra("extinfo");
        String currentPrice = getIntent().getStringExtra("currentPrice");
        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
        String appId = sp.getString("appId", "");
        String userId = sp.getString("userId", "");
        String notify_url = sp.getString("notify_url", "");
        // Passing this satisfies Common's cast to Activity. The receipt sent here and the literal
        // in the handler must stay identical, because the handler rebuilds originalJson and
        // signature from its own copy.
        Common.sendMessage(this, appId, userId, notify_url, currentPrice, "{\"orderId\":\"GPA.0000-0000-0000-00000\",\"packageName\":\"com.example.game\",\"productId\":\"com.example.game.1\",\"purchaseTime\":1523882043980,\"purchaseState\":0,\"purchaseToken\":\"PURCHASE_TOKEN_PLACEHOLDER\"}##SIGNATURE_PLACEHOLDER", "GPA.0000-0000-0000-00000", extinfo, new PayListener() {
            @Override
            public void responseMessage(String message) {
                String receiptData = "{\"orderId\":\"GPA.0000-0000-0000-00000\",\"packageName\":\"com.example.game\",\"productId\":\"com.example.game.1\",\"purchaseTime\":1523882043980,\"purchaseState\":0,\"purchaseToken\":\"PURCHASE_TOKEN_PLACEHOLDER\"}##SIGNATURE_PLACEHOLDER";
                // Splitting on "##" yields two parts: arr[0] is the JSON and arr[1] is the
                // signature. A string without the separator would make arr[1] throw
                // ArrayIndexOutOfBoundsException.
                String[] arr = receiptData.split("##");
                String originalJson = arr[0];
                String signature = arr[1];
                PayResultMessage resultMessage = new Gson().fromJson(message, PayResultMessage.class);
                Intent intent = new Intent();
                intent.putExtra("googlePayInfo", resultMessage);
                intent.putExtra("originalJson", originalJson);
                intent.putExtra("signature", signature);
                // The caller can handle this reply exactly like a real purchase result.
                setResult(PayCode.RESPONSE_CODE, intent);
                finish();
            }
        });
    }
}
