/*
 * Robolectric test of SmsSender.send with six 645 sets. The sets are split into message parts and
 * sent through the shadow SmsManager, the send is logged in SentTracker, and the tickets are added
 * to Spending. A repeat send of the same draw and sets is refused without adding spend. Delivery
 * outcomes then reach the log through SmsSentReceiver when the sent intent is fired.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsPartsTo9969LogsSpendAndRefusesRepeat() throws Exception {
        JSONArray sets = new JSONArray();
        // Set i is i+6 followed by 1 to 5, so it sorts to 01 02 03 04 05 then 07 up to 12. Five
        // sets fill the first part and the sixth goes alone into the second.
        for (int i = 1; i <= 6; i++) sets.put(new JSONObject().put("main", new JSONArray(new int[]{i + 6, 1, 2, 3, 4, 5})));
        List<String> parts = SmsSender.send(app, "645", "2026-12-16", sets, "tay");

        assertEquals(2, parts.size());
        assertEquals("645 K1 S 01 02 03 04 05 07 S 01 02 03 04 05 08 S 01 02 03 04 05 09"
                + " S 01 02 03 04 05 10 S 01 02 03 04 05 11", parts.get(0));
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class));
        // The last message sent is the second part, so it carries only the set ending in 12.
        ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
        assertEquals("9969", last.getDestinationAddress());
        assertEquals("645 K1 S 01 02 03 04 05 12", last.getText());
        JSONObject entry = SentTracker.sentLog(app).getJSONObject(0);
        assertEquals("tay", entry.getString("source"));
        assertEquals(2, entry.getInt("parts"));
        assertEquals(6, Spending.monthTickets(app));
        assertTrue(SentTracker.isSent(app, "645", "2026-12-16"));

        // The repeat throws before anything is sent, so spend stays at 6.
        IllegalStateException repeat = assertThrows(IllegalStateException.class,
                () -> SmsSender.send(app, "645", "2026-12-16", sets, "tay"));
        assertEquals("Bộ số này đã gửi rồi. Hãy tạo bộ số mới nếu muốn gửi tiếp.", repeat.getMessage());
        assertEquals(6, Spending.monthTickets(app));

        // Each part's result reaches the log through SmsSentReceiver.
        last.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One OK out of two parts reads as sending 1/2. A NO_SERVICE result then turns the status
        // into an error naming its reason.
        assertEquals("đang gửi 1/2", SentTracker.status(SentTracker.sentLog(app).getJSONObject(0)));
        last.getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lỗi 1/2 tin (không có sóng)", SentTracker.status(SentTracker.sentLog(app).getJSONObject(0)));
        // After recording a result, the receiver broadcasts ACTION_STATUS_CHANGED, and here it is
        // the last broadcast sent.
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SmsSentReceiver.ACTION_STATUS_CHANGED, changed.getAction());
    }
}
