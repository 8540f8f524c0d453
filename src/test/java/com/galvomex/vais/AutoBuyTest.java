package com.galvomex.vais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SmsManager;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alarm -> AlarmReceiver -> PredictWorker on WorkManager; the clock is Wed 2026-12-16 10:00. */
@RunWith(RobolectricTestRunner.class)
public class AutoBuyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    /** One method: WorkManager is set up once per process, as on a device (pom.xml forks per class). */
    @Test
    public void alarmBuysTodaysDrawWithinTheLimit() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        GameConfig.setSelected(app, "645", true);
        GameConfig.setSelected(app, "655", true);
        GameConfig.setTickets(app, "645", 3);
        AlarmScheduler.scheduleNext(app);

        GameConfig.setAutoSend(app, false);
        fireAlarm(() -> true);
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosForUniqueWork("predict_once").get().size());

        GameConfig.setAutoSend(app, true);
        Spending.setLimit(app, 20000);
        fireAlarm(() -> notifications().size() == 1 && finished());
        assertEquals(List.of("Tạm dừng tự mua vé: đã chạm hạn mức tháng"), titles());
        assertFalse(Spending.shouldNotifyLimit(app));
        assertEquals(0, SentTracker.sentLog(app).length());

        Spending.setLimit(app, 0);
        fireAlarm(() -> notifications().size() == 2);
        assertTrue(titles().contains("Đã gửi 3 vé Mega 6/45 kỳ 16/12 18:00"));
        JSONArray log = SentTracker.sentLog(app);
        assertEquals(1, log.length());
        JSONObject entry = log.getJSONObject(0);
        assertEquals("645", entry.getString("game"));
        assertEquals("2026-12-16", entry.getString("draw_id"));
        assertEquals("tự động", entry.getString("source"));
        assertEquals(3, Spending.monthTickets(app));
        assertEquals(entry.getString("message"),
                shadowOf(app.getSystemService(SmsManager.class)).getLastSentTextMessageParams().getText());

        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Stubs.await(() -> alarms.peekNextScheduledAlarm() != null);
    }

    /** Fires the alarm that the app set, as AlarmManager does; the receiver sets the next one. */
    private void fireAlarm(BooleanSupplier done) throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        Stubs.await(done);
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    private boolean finished() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("predict_once").get().get(0)
                    .getState().isFinished();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notifications' titles, in no particular order. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification posted : notifications()) titles.add(posted.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }
}
