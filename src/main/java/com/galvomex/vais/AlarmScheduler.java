/*
 * Finds the next daily trigger time from a fixed table of clock times and sets a wake-up alarm
 * that broadcasts to AlarmReceiver, which calls scheduleNext again. An exact alarm is used when
 * allowed, otherwise an inexact one.
 */
package com.galvomex.vais;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class AlarmScheduler {

    // 每日觸發時間點（時, 分）
    public static final int[][] TIMES = new int[][]{
            {11,30},{12,0},{14,0},{16,0},{19,30}
    };

    /** 算出「下一個」觸發時間（以今天向後找；若今天都過了就取明天第一個） */
    public static Calendar computeNext() {
        final Calendar now = Calendar.getInstance();
        // a) 先找今天的下一個
        for (int[] t : TIMES) {
            // Each candidate keeps today's date and changes only the time, so TIMES must be in
            // ascending order for the first later entry to be the nearest.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, t[0]);
            c.set(Calendar.MINUTE,        t[1]);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The check is strictly after, so at 13:05 the result is today 14:00, and at exactly
            // 12:00 it is 14:00.
            if (c.after(now)) return c;
        }
        // b) 都過了：取明天第一個
        Calendar tomorrow = Calendar.getInstance();
        // The day is added before the time is set, so the result rolls over correctly into the
        // next month or year.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, TIMES[0][0]);
        tomorrow.set(Calendar.MINUTE,        TIMES[0][1]);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        return tomorrow;
    }

    public static boolean canScheduleExact(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
    }

    public static void scheduleNext(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each call
        // replaces the pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, 100,
                new Intent(ctx, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        long triggerAt = computeNext().getTimeInMillis();

        // If setting the exact alarm throws a SecurityException, the code falls through to the
        // inexact call below.
        if (canScheduleExact(ctx)) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                return;
            } catch (SecurityException ignored) {  }
        }
        // 保底：不精準但仍能喚醒
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }
}
