/*
 * Handles the result broadcast for one sent SMS part. It takes the log entry id from the intent
 * and turns the broadcast result code into a success flag and a readable reason. It passes both to
 * SentTracker, then sends a status-changed broadcast to this app's own receivers.
 */
package com.galvomex.vais;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

/**
 * Nhận kết quả gửi SMS, cập nhật trạng thái vào nhật ký và phát ACTION_STATUS_CHANGED.
 */
public class SmsSentReceiver extends BroadcastReceiver {
    public static final String ACTION_STATUS_CHANGED = "com.galvomex.vais.SMS_STATUS_CHANGED";
    public static final String EXTRA_LOG_ID = "log_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String logId = intent.getStringExtra(EXTRA_LOG_ID);
        // Without a log id the result cannot be tied to an entry, so nothing is reported or
        // broadcast.
        if (logId == null) return;
        int rc = getResultCode();
        // Only Activity.RESULT_OK counts as success, yet a reason is built for every code.
        boolean ok = rc == Activity.RESULT_OK;
        String reason = describe(rc);
        // Báo kết quả của từng phần SMS thuộc một mục nhật ký.
        SentTracker.reportPart(context, logId, ok, reason);
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(ACTION_STATUS_CHANGED).setPackage(context.getPackageName()));
    }

    private static String describe(int rc) {
        switch (rc) {
            case SmsManager.RESULT_ERROR_RADIO_OFF:          return "chế độ máy bay";
            case SmsManager.RESULT_ERROR_NO_SERVICE:         return "không có sóng";
            case SmsManager.RESULT_ERROR_NULL_PDU:           return "nhà mạng từ chối (kiểm tra tài khoản/SIM)";
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:    return "nhà mạng từ chối (kiểm tra tài khoản/SIM)";
            // Codes not listed above fall back to their raw number, for example 5 gives "mã lỗi
            // 5".
            default:                                          return "mã lỗi " + rc;
        }
    }
}
