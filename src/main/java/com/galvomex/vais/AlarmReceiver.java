/*
 * Handles each alarm: if auto-send is enabled it queues a single prediction worker under a unique
 * name, then always arms the next alarm so the daily chain keeps running.
 */
package com.galvomex.vais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // 1) 根據開關決定是否送出
        if (GameConfig.isAutoSend(ctx)) {
            // No input data or constraints are set, so the worker runs once per successful
            // enqueue.
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(PredictWorker.class).build();
            // 用 KEEP：已有同名工作時不重複排入
            WorkManager.getInstance(ctx).enqueueUniqueWork("predict_once", ExistingWorkPolicy.KEEP, once);
        }
        // 2) 無論是否送出，都要重新排「下一個時間點」
        AlarmScheduler.scheduleNext(ctx);
    }
}
