package com.galvomex.vais;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Gửi tin nhắn đăng ký mua vé đến đầu số Vietlott, kèm theo dõi kết quả từng tin. */
public final class SmsSender {
    private SmsSender() {
    }

    /**
     * Gửi bộ vé. Trả về danh sách tin nhắn (để hiển thị).
     * Quy trình: dựng tin → chốt trùng → gửi từng tin qua SmsManager.
     * SmsSentReceiver bắt kết quả từng tin rồi cập nhật nhật ký.
     */
    public static List<String> send(Context context, String game, String drawId,
                                    JSONArray sets, String source) throws JSONException {
        Context app = context.getApplicationContext();
        List<String> messages = PyBridge.buildSmsParts(game, sets);
        // The set is marked before anything is sent. A duplicate therefore throws before any SMS
        // goes out, and spending is already counted.
        String sentId = SentTracker.markSentOnce(app, game, drawId, messages, source);
        if (sentId == null) {
            throw new IllegalStateException("Bộ số này đã gửi rồi. Hãy tạo bộ số mới nếu muốn gửi tiếp.");
        }
        SmsManager smsManager = app.getSystemService(SmsManager.class);
        for (int i = 0; i < messages.size(); i++) {
            Intent intent = new Intent(app, SmsSentReceiver.class)
                    .putExtra(SmsSentReceiver.EXTRA_LOG_ID, sentId);
            // requestCode riêng cho từng tin
            PendingIntent sentIntent = PendingIntent.getBroadcast(app,
                    (int) ((Long.parseLong(sentId) + i) % Integer.MAX_VALUE), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Each built message is sent as one separate SMS with its own sent-result callback.
            smsManager.sendTextMessage(PyBridge.SMS_NUMBER, null, messages.get(i), sentIntent, null);
        }
        return messages;
    }
}
