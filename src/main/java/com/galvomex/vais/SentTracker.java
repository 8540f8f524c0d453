package com.galvomex.vais;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theo dõi các bộ vé đã gửi SMS để tránh gửi trùng, kèm nhật ký các lần gửi.
 */
public final class SentTracker {
    /**
     * The sent flags and the log share this preferences file. Renaming it or the keys loses every
     * existing record.
     */
    private static final String PREF = "predict_worker";
    private static final String LOG_KEY = "sent_log";
    /** Giới hạn số lần gửi lưu lại (giữ mới nhất). */
    public static final int LOG_LIMIT = 40;

    private SentTracker() {
    }

    private static String key(String game, String drawId) {
        return "sent_" + game + "_" + drawId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isSent(Context context, String game, String drawId) {
        SharedPreferences pref = prefs(context);
        // The older flag is checked as well, so draws recorded under the previous key format are
        // not sent twice.
        return pref.getBoolean(key(game, drawId), false)
                || pref.getBoolean(legacyKey(game, drawId), false);
    }

    /**
     * Cờ dạng cũ "yyyy-M-d_vietlott" cho các game khác 535.
     * Đọc thêm cờ này để không gửi trùng kỳ đã gửi.
     */
    private static String legacyKey(String game, String drawId) {
        // Game 535 and draw ids that are not 10 chars long have no older-format key.
        if ("535".equals(game) || drawId.length() != 10) {
            return "";
        }
        // Expects a yyyy-MM-dd id. parseInt drops the zero padding, so month "03" becomes "3".
        // Non-digit parts throw NumberFormatException.
        int year = Integer.parseInt(drawId.substring(0, 4));
        int month = Integer.parseInt(drawId.substring(5, 7));
        int day = Integer.parseInt(drawId.substring(8, 10));
        return year + "-" + month + "-" + day + "_vietlott";
    }

    /** Bộ vé này đã có trong lịch sử SMS chưa. */
    public static boolean isSetSent(Context context, String game, String drawId,
                                    List<String> messages) {
        // A match needs the same game, draw and exact joined message text. Only entries still kept
        // in the log are compared.
        String body = String.join("\n", messages);
        JSONArray log = sentLog(context);
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.optJSONObject(i);
            if (entry != null
                    && game.equals(entry.optString("game"))
                    && drawId.equals(entry.optString("draw_id"))
                    && body.equals(entry.optString("message"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chỉ trả về id nếu bộ tin này CHƯA gửi, ngược lại trả về null.
     */
    public static synchronized String markSentOnce(Context context, String game, String drawId,
                                                   List<String> messages, String source) {
        // The method is synchronized, so within this process no other call can mark the same set
        // between this check and markSent.
        if (isSetSent(context, game, drawId, messages)) {
            return null;
        }
        return markSent(context, game, drawId, messages, source);
    }

    /**
     * Chốt bộ vé đã gửi + ghi vào nhật ký. Trả về id của lần gửi (dùng cho
     * SmsSentReceiver cập nhật kết quả từng tin).
     */
    public static synchronized String markSent(Context context, String game, String drawId,
                                               List<String> messages, String source) {
        Spending.ensureInit(context);
        // The millisecond timestamp doubles as the log id. SmsSender parses it back as a long for
        // request codes.
        String id = String.valueOf(System.currentTimeMillis());
        JSONArray old = sentLog(context);
        JSONArray log = new JSONArray();
        try {
            JSONArray messageArray = new JSONArray();
            for (String message : messages) {
                messageArray.put(message);
            }
            log.put(new JSONObject()
                    .put("id", id)
                    .put("time", new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US)
                            .format(new Date()))
                    .put("game", game)
                    .put("draw_id", drawId)
                    .put("source", source)
                    .put("message", String.join("\n", messages))
                    .put("messages", messageArray)
                    .put("parts", messages.size())
                    .put("ok", 0)
                    .put("failed", 0));
            // Keeps LOG_LIMIT - 1 older entries behind the new one, so the log holds at most 40
            // entries with the newest first.
            for (int i = 0; i < Math.min(old.length(), LOG_LIMIT - 1); i++) {
                log.put(old.get(i));
            }
        } catch (JSONException ignored) {
        }
        // The draw is flagged and the log written before any SMS goes out. The flag stays set even
        // if sending later fails.
        prefs(context).edit()
                .putBoolean(key(game, drawId), true)
                .putString(LOG_KEY, log.toString())
                .apply();
        // Cộng số vé đã gửi vào chi tiêu
        Spending.add(context, game, Spending.countTickets(messages));
        return id;
    }

    /** Ghi nhận kết quả gửi 1 tin nhắn: thành công hoặc lỗi + mã lỗi. */
    public static synchronized void reportPart(Context context, String id, boolean ok, String error) {
        JSONArray log = sentLog(context);
        for (int i = 0; i < log.length(); i++) {
            JSONObject item = log.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) {
                continue;
            }
            try {
                if (ok) {
                    item.put("ok", item.optInt("ok") + 1);
                } else {
                    item.put("failed", item.optInt("failed") + 1);
                    item.put("error", error);
                }
            } catch (JSONException ignored) {
            }
            // commit writes the change before returning, so the next report reads the updated
            // counts.
            prefs(context).edit().putString(LOG_KEY, log.toString()).commit();
            return;
        }
    }

    /** Trạng thái hiển thị của một dòng nhật ký. */
    public static String status(JSONObject item) {
        // Entries without "parts" show no status.
        if (!item.has("parts")) return "";
        int parts = item.optInt("parts");
        int ok = item.optInt("ok");
        int failed = item.optInt("failed");
        // Any failed part takes precedence over the ok count. With parts 2, ok 1 and failed 0, the
        // text is "đang gửi 1/2".
        if (failed > 0) {
            return "lỗi " + failed + "/" + parts + " tin (" + item.optString("error") + ")";
        }
        return ok >= parts ? "thành công" : "đang gửi " + ok + "/" + parts;
    }

    /** Nhật ký lần gửi SMS, mới nhất trước. */
    public static JSONArray sentLog(Context context) {
        try {
            // A missing or unparseable log reads as empty.
            return new JSONArray(prefs(context).getString(LOG_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Lần gửi gần nhất của một kỳ quay hoặc null. */
    public static JSONObject findSent(Context context, String game, String drawId) {
        JSONArray log = sentLog(context);
        for (int i = 0; i < log.length(); i++) {
            JSONObject item = log.optJSONObject(i);
            if (item != null && game.equals(item.optString("game"))
                    && drawId.equals(item.optString("draw_id"))) {
                // Because the log is newest first, the first match is the latest send.
                return item;
            }
        }
        return null;
    }
}
