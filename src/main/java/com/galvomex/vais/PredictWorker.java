/*
 * Background job that, for each selected game whose next draw is today, asks the Python side for a
 * prediction and sends it by SMS. Before sending it checks the auto-send switch, a per-draw sent
 * flag and the monthly spending limit. doWork goes through the games in order: it reads the next
 * draw, skips ones already sent, checks the limit, predicts, checks the limit again, then hands
 * the sets to SmsSender and posts a notification. A failure in one game is shown as a notification
 * and the loop moves on, but it turns the run's result into a retry or failure.
 */
package com.galvomex.vais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PredictWorker extends Worker {
    private static final String CHANNEL = "predict";
    /**
     * Compared against getRunAttemptCount, which starts at 0, so a run that keeps failing is
     * retried after attempts 0, 1 and 2 and reported as failure on the fourth run.
     */
    private static final int MAX_ATTEMPTS = 3;

    public PredictWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Returns success rather than failure, so a disabled switch is not treated as an error.
        if (!GameConfig.isAutoSend(context)) return Result.success();

        boolean error = false;
        for (String game : GameConfig.selected(context)) {
            try {
                JSONObject info = PyBridge.nextDraw(context, game);
                // A missing flag reads as false, so the game is skipped.
                if (!info.optBoolean("is_today")) continue;

                String drawId = info.getString("draw_id");
                // SentTracker sets this flag when a send is recorded, so a later run of the worker
                // does not send the same game and draw again.
                if (SentTracker.isSent(context, game, drawId)) continue;

                int tickets = GameConfig.tickets(context, game);
                // This first check uses the configured ticket count, before any prediction is
                // computed.
                if (!Spending.allows(context, tickets)) {
                    notifyLimit(context);
                    continue;
                }

                JSONObject pred = PyBridge.predict(context, game, "auto", tickets)
                        .getJSONObject("prediction");
                // A prediction for a different draw than the one just checked is dropped rather
                // than sent under the wrong draw id.
                if (!drawId.equals(pred.getString("draw_id"))) continue;
                JSONArray sets = pred.getJSONArray("sets");

                // Tự gửi đã bị tắt giữa chừng: dừng hẳn vòng lặp
                if (!GameConfig.isAutoSend(context)) break;
                // This second check uses the number of sets actually returned, which can differ
                // from the requested count.
                if (!Spending.allows(context, sets.length())) {
                    notifyLimit(context);
                    continue;
                }

                // SmsSender throws IllegalStateException if the same messages are already logged
                // for this draw, and that is handled by the catch below as an error.
                List<String> parts = SmsSender.send(context, game, drawId, sets, "tự động");
                showNotification("Đã gửi " + sets.length() + " vé " + GameConfig.name(game)
                        + " kỳ " + drawLabel(info), String.join("\n", parts));
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                showNotification("VAIS lỗi " + GameConfig.name(game), String.valueOf(e.getMessage()));
            }
        }
        // An error in any game retries the whole run; games already sent are skipped on the next
        // run by their sent flag.
        if (error && getRunAttemptCount() < MAX_ATTEMPTS) return Result.retry();
        return error ? Result.failure() : Result.success();
    }

    /** Thông báo khi chạm hạn mức chi tiêu tháng. */
    private void notifyLimit(Context context) {
        if (Spending.shouldNotifyLimit(context)) {
            showNotification("Tạm dừng tự mua vé: đã chạm hạn mức tháng",
                    "Tháng này app đã gửi mua " + GameConfig.money(Spending.monthAmount(context))
                            + ", hạn mức " + GameConfig.money(Spending.limit(context))
                            + ". App sẽ tự mua lại từ đầu tháng sau, hoặc khi bạn nâng hạn mức ở tab Cài đặt.");
        }
    }

    /** Nhãn kỳ quay trong thông báo: "dd/MM" kèm giờ quay. */
    static String drawLabel(JSONObject drawInfo) {
        String date = drawInfo.optString("date");
        // An ISO yyyy-MM-dd prefix is reordered to dd/MM; shorter strings, including a missing
        // date read as empty, pass through unchanged.
        if (date.length() >= 10) {
            date = date.substring(8, 10) + "/" + date.substring(5, 7);
        }
        return date + " " + drawInfo.optString("time");
    }

    private void showNotification(String title, String text) {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating a channel with an existing id does not duplicate it, so calling this before
        // every notification is harmless.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Mua vé tự động", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The id comes from the current time so successive notifications usually do not replace
        // each other; the modulo keeps it in int range.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notification);
    }
}
