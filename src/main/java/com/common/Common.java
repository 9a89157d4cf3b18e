/*
 * Sends a Google Play purchase receipt to a fixed verification endpoint and reports the outcome to
 * a PayListener. The request is posted asynchronously through OkHttp. On a network failure, the
 * receipt fields are saved under the "SP" preferences and the user is told to restart the game for
 * a reissue. On any HTTP response, that saved record is cleared if it matches the receipt just
 * sent. Preference work and the response callback run on the UI thread of the passed Activity.
 */
package com.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solbeBex.pay.PayListener;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class Common {
    /**
     * context must be an Activity: both callbacks cast it to post work to its UI thread, and any
     * other Context throws ClassCastException at that point.
     */
    public static void sendMessage(final Context context, String appId, String userId, String notifyUrl, final String currentPrice, final String originalJson, final String googleOrderId, String extinfo, final PayListener listener) {
        String googlePayUrl = "http://pay.example:8080/PlatformPay/googlePay/verifyPurchase";
        RequestBody formBody = new FormEncodingBuilder()//创建表单请求体
                .add("appId", appId)
                .add("userId", userId)
                .add("notifyUrl", notifyUrl)
                .add("currentPrice", currentPrice)
                .add("originalJson", originalJson)
                .add("googleOrderId", googleOrderId)
                .add("extinfo", extinfo)
                .build();
        Request request = new Request.Builder().url(googlePayUrl).post(formBody).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.i("LOG ", "请求出错了");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The three keys hold a single pending record, so a later failed receipt
                        // overwrites an earlier one.
                        SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
                        sp.edit().putString("originalJson", originalJson).commit();
                        sp.edit().putString("googleOrderId", googleOrderId).commit();
                        sp.edit().putString("currentPrice", currentPrice).commit();
                        Toast.makeText(context, "请重新启动游戏开启补单操作", Toast.LENGTH_LONG).show();
                    }
                });
                // This runs on the OkHttp worker thread, outside the Runnable, so the listener can
                // receive code 102 before the preferences above are written.
                if (listener != null) {
                    PayResultMessage resultMessage = new PayResultMessage();
                    resultMessage.setCode(102);
                    resultMessage.setMessage("请求出错了");
                    resultMessage.setData(new GoogleResultInfo());
                    listener.responseMessage(new Gson().toJson(resultMessage));
                }
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read on the worker thread because string() does blocking I/O and can
                // consume the body only once; only the resulting text crosses to the UI thread.
                final String res = response.body().string();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
                            String savedJson = sp.getString("originalJson", null);
                            if (savedJson != null && !savedJson.equals("")) {
                                // A pending record left by a different failed receipt stays
                                // stored.
                                if (savedJson.equals(originalJson)) {
                                    sp.edit().remove("originalJson").commit();
                                    sp.edit().remove("googleOrderId").commit();
                                    sp.edit().remove("currentPrice").commit();
                                }
                            }
                            Log.i("LOG ", "支付回调----" + res);
                            // The raw reply is forwarded for any HTTP status, and parsing it is
                            // left to the listener.
                            if (listener != null) {
                                listener.responseMessage(res);
                            }
                        } catch (Exception e) {
                            Log.i("LOG ", "支付回调----" + e);
                        }
                    }
                });
            }
        });
    }
}
