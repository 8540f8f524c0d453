package com.galvomex.vais;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bộ đếm chi tiêu theo tháng, tính trong ứng dụng.
 * Dùng các số đếm riêng trong SharedPreferences riêng, khoá theo tháng; không ghi vào
 * lịch sử đặt số (sentLog).
 * Lần chạy đầu được suy ngược từ nhật ký đặt số để không bắt đầu từ con số 0.
 */
public final class Spending {
    private Spending() {}

    private static final String PREF = "spending";
    private static final String KEY_INIT = "init_v1";
    private static final String KEY_LIMIT = "monthly_limit";
    private static final String KEY_NOTIFIED = "limit_notified";

    /** Số tháng trước tháng hiện tại hiện ở danh sách chi tiêu. */
    public static final int MONTHS_SHOWN = 3;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String monthKey(Date d) {
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(d);
    }

    /** "2026-05" → "05/2026"; chuỗi lạ trả nguyên. */
    public static String monthLabel(String ym) {
        return ym.length() == 7 ? ym.substring(5) + "/" + ym.substring(0, 4) : ym;
    }

    /** Số vé quét trong phần thân lệnh gửi (đếm token bằng đúng "S"). */
    public static int countTickets(List<String> bodyLines) {
        int n = 0;
        // Only a whitespace-separated token that is exactly "S" counts, e.g. "S 12 S" gives 2,
        // while "s" and "SS" give 0.
        for (String line : bodyLines) for (String tok : line.trim().split("\\s+")) if ("S".equals(tok)) n++;
        return n;
    }

    /** Nạp một lần từ nhật ký đặt số (mọi loại game). */
    static synchronized void ensureInit(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The flag is committed together with the backfilled totals, so an interrupted backfill
        // runs again next time.
        if (p.getBoolean(KEY_INIT, false)) return;
        SharedPreferences.Editor ed = p.edit();
        JSONArray log = SentTracker.sentLog(ctx);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < log.length(); i++) {
            JSONObject e = log.optJSONObject(i);
            if (e == null) continue;
            Date d;
            // Entries whose time can't be parsed are skipped and add nothing to any month.
            try { d = sdf.parse(e.optString("time")); } catch (ParseException ex) { continue; }
            if (d == null) continue;
            int tk = countTickets(Arrays.asList(e.optString("message").split("\n")));
            String ym = monthKey(d), gk = e.optString("game");
            // Each entry feeds two counters, e.g. "t_2026-05" for the whole month and
            // "t_2026-05_<game>" for that game.
            m.merge("t_" + ym, tk, Integer::sum);
            m.merge("t_" + ym + "_" + gk, tk, Integer::sum);
        }
        for (Map.Entry<String, Integer> en : m.entrySet()) ed.putInt(en.getKey(), en.getValue());
        ed.putBoolean(KEY_INIT, true).commit();
    }

    static synchronized void add(Context ctx, String gameCode, int tickets) {
        // Init must come first: backfill uses putInt and would overwrite counts that add had
        // already raised.
        ensureInit(ctx);
        SharedPreferences p = prefs(ctx);
        String ym = monthKey(new Date());
        p.edit().putInt("t_" + ym, p.getInt("t_" + ym, 0) + tickets)
                .putInt("t_" + ym + "_" + gameCode, p.getInt("t_" + ym + "_" + gameCode, 0) + tickets)
                .commit();
    }

    private static int tickets(Context ctx, String ym) {
        ensureInit(ctx);
        return prefs(ctx).getInt("t_" + ym, 0);
    }

    public static int monthTickets(Context ctx) { return tickets(ctx, monthKey(new Date())); }

    /**
     * Each ticket counts as 10000, e.g. 7 tickets give 70000; the long cast keeps large counts
     * from overflowing int.
     */
    public static long monthAmount(Context ctx) { return (long) monthTickets(ctx) * GameConfig.TICKET_PRICE; }

    public static long limit(Context ctx) { return prefs(ctx).getLong(KEY_LIMIT, 0); }

    /** Đặt hạn mức (<= 0 = tắt). */
    public static void setLimit(Context ctx, long amount) {
        // Negative amounts are stored as 0, which turns the limit off.
        prefs(ctx).edit().putLong(KEY_LIMIT, Math.max(0, amount)).commit();
    }

    /** Thêm `tickets` vé còn nằm trong hạn mức không? Không đặt hạn mức → luôn được. */
    public static boolean allows(Context ctx, int tickets) {
        long lim = limit(ctx);
        // With limit 50000 and 4 tickets spent (40000), one more ticket is allowed (50000) but two
        // are not.
        return lim <= 0 || monthAmount(ctx) + (long) tickets * GameConfig.TICKET_PRICE <= lim;
    }

    /** Tháng này đã chạm/vượt hạn mức. */
    public static boolean limitReached(Context ctx) { return !allows(ctx, 1); }

    /** Trả true một lần cho mỗi cặp tháng hiện tại + hạn mức. */
    public static synchronized boolean shouldNotifyLimit(Context ctx) {
        // A key like "2026-05_50000" changes with a new month or a new limit.
        String key = monthKey(new Date()) + "_" + limit(ctx);   // đổi hạn mức → cảnh báo lại
        SharedPreferences p = prefs(ctx);
        // Read and write happen under the class lock, so only one concurrent caller gets true.
        if (key.equals(p.getString(KEY_NOTIFIED, ""))) return false;
        p.edit().putString(KEY_NOTIFIED, key).commit();
        return true;
    }

    /**
     * Bảng chi tiêu. Trả về mốc: month/tickets/amount + limit/limit_reached +
     * by_game {code→vé} (tháng hiện tại) + prev [{month, tickets, amount}] (3 tháng lùi).
     */
    public static JSONObject summary(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            Calendar cal = Calendar.getInstance();
            String ym = monthKey(cal.getTime());
            SharedPreferences p = prefs(ctx);
            int tk = tickets(ctx, ym);
            JSONObject byGame = new JSONObject();
            for (String g : GameConfig.ALL) byGame.put(g, p.getInt("t_" + ym + "_" + g, 0));
            JSONArray prev = new JSONArray();
            for (int i = 1; i <= MONTHS_SHOWN; i++) {
                // Each pass steps back one month; months with no tickets are left out, so prev may
                // hold fewer than three.
                cal.add(Calendar.MONTH, -1);
                String m = monthKey(cal.getTime());
                int t = p.getInt("t_" + m, 0);
                if (t > 0) prev.put(new JSONObject().put("month", monthLabel(m))
                        .put("tickets", t).put("amount", (long) t * GameConfig.TICKET_PRICE));
            }
            o.put("month", monthLabel(ym)).put("tickets", tk)
                    .put("amount", (long) tk * GameConfig.TICKET_PRICE)
                    .put("limit", limit(ctx)).put("limit_reached", limitReached(ctx))
                    .put("by_game", byGame).put("prev", prev);
        } catch (JSONException ignored) {}
        return o;
    }
}
