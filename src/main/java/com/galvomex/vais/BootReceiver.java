package com.galvomex.vais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Khi nhận broadcast, lập lịch lại lần chạy kế tiếp qua {@link AlarmScheduler}.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked; every broadcast received reschedules the next run.
        AlarmScheduler.scheduleNext(context);
    }
}
