/*
 * Drives one pay activity end to end using settings from system properties. It stores the shop
 * settings in the SP preferences, starts the chosen activity from a plain host activity as a game
 * would, and waits for it to finish. It then prints the result code, googlePayInfo, receipt,
 * signature and the latest toast. A property that is not set is passed on as null.
 */
package com.solbeBex.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.common.PayCode;
import com.common.PayResultMessage;
import com.solbeBex.pay.activity.GooglePayActivity;
import com.solbeBex.pay.activity.GooglePlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The game's part (README: Start); no test, so surefire's default pattern skips it. */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    @Test
    public void run() throws Exception {
        SharedPreferences.Editor sp = RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"appId", "userId", "notify_url", "inAppIds", "subIds"}) {
            sp.putString(key, System.getProperty(key));
        }
        sp.commit();
        // Any other value of the activity property, including none, selects GooglePayActivity.
        Class<? extends Activity> type = "GooglePlayActivity".equals(System.getProperty("activity"))
                ? GooglePlayActivity.class : GooglePayActivity.class;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(game, type);
        for (String key : new String[]{"payId", "currentPrice", "extinfo"}) {
            intent.putExtra(key, System.getProperty(key));
        }
        // Boolean.getBoolean reads the system property isRestore and is true only when that
        // property equals true, ignoring case.
        intent.putExtra("isRestore", Boolean.getBoolean("isRestore"));
        // Robolectric only records this start. The next statement builds the pay activity from the
        // recorded intent.
        game.startActivityForResult(intent, PayCode.REQUEST_CODE);
        Activity pay = Robolectric.buildActivity(type, shadowOf(game).getNextStartedActivity()).setup().get();
        // Runs up to 1500 rounds of 20 ms, about 30 seconds, running posted main-looper tasks
        // until the activity finishes, because billing and server callbacks arrive asynchronously.
        for (int i = 0; i < 1500 && !pay.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the activity set no result, an empty Intent stands in, so the prints below show null
        // instead of throwing.
        Intent data = shadowOf(pay).getResultIntent() != null ? shadowOf(pay).getResultIntent() : new Intent();
        PayResultMessage info = (PayResultMessage) data.getSerializableExtra("googlePayInfo");
        System.out.println("result code: " + shadowOf(pay).getResultCode() + ", RESPONSE_CODE " + PayCode.RESPONSE_CODE);
        System.out.println("googlePayInfo: " + (info == null ? null : info.getCode() + " " + info.getMessage()));
        System.out.println("originalJson: " + data.getStringExtra("originalJson"));
        System.out.println("signature: " + data.getStringExtra("signature"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
