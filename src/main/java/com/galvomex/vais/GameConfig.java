package com.galvomex.vais;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Cấu hình loại vé người dùng tham gia: có thể chọn nhiều loại cùng lúc.
 * Lưu trong SharedPreferences "game_config".
 */
public final class GameConfig {

    /**
     * Order matters. Chat buttons map to codes by index, selected() follows this order, and ALL[0]
     * is the fallback game.
     */
    public static final String[] ALL = {"645", "655", "535"};

    private static final String PREF = "game_config";
    private static final String KEY_SELECTED = "selected_games";
    private static final String KEY_TICKETS = "tickets_"; // tickets_645, tickets_655, ...
    private static final String KEY_AUTO_SEND = "auto_send";

    public static final int MIN_TICKETS = 1;
    public static final int MAX_TICKETS = 10;
    public static final int DEFAULT_TICKETS = 1;
    /** Giá một vé (đồng), dùng để ước tính chi phí. */
    public static final int TICKET_PRICE = 10000;

    /** Mặc định không chọn loại vé nào. */
    private static final Set<String> DEFAULT_SELECTED = new HashSet<>();

    private GameConfig() {
    }

    /**
     * Any code other than "655" or "535" gets the 6/45 name. schedule below uses the same
     * fallback.
     */
    public static String name(String code) {
        switch (code) {
            case "655":
                return "Power 6/55";
            case "535":
                return "Lotto 5/35";
            default:
                return "Mega 6/45";
        }
    }

    /** Lịch quay Vietlott (giờ Việt Nam) của từng loại vé. */
    public static String schedule(String code) {
        switch (code) {
            case "655":
                return "T3, T5, T7 · 18:00";
            case "535":
                return "Hằng ngày · 13:00 và 21:00";
            default:
                return "T4, T6, CN · 18:00";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isSelected(Context context, String code) {
        return prefs(context).getStringSet(KEY_SELECTED, DEFAULT_SELECTED).contains(code);
    }

    public static void setSelected(Context context, String code, boolean selected) {
        // Copied first because the set returned by getStringSet must not be changed in place.
        Set<String> current = new HashSet<>(prefs(context).getStringSet(KEY_SELECTED, DEFAULT_SELECTED));
        if (selected) {
            current.add(code);
        } else {
            current.remove(code);
        }
        prefs(context).edit().putStringSet(KEY_SELECTED, current).apply();
    }

    /** Số vé của loại vé, luôn nằm trong khoảng [MIN_TICKETS, MAX_TICKETS]. */
    public static int tickets(Context context, String code) {
        int value = prefs(context).getInt(KEY_TICKETS + code, DEFAULT_TICKETS);
        // Stored values are clamped again on read, so 0 becomes 1 and 25 becomes 10.
        return Math.max(MIN_TICKETS, Math.min(MAX_TICKETS, value));
    }

    public static void setTickets(Context context, String code, int tickets) {
        int clamped = Math.max(MIN_TICKETS, Math.min(MAX_TICKETS, tickets));
        prefs(context).edit().putInt(KEY_TICKETS + code, clamped).apply();
    }

    /**
     * Chế độ tự gửi. Giá trị mặc định chỉ được khởi tạo một lần: bật nếu đã chọn
     * ít nhất một loại vé; sau đó lựa chọn của người dùng được giữ nguyên.
     */
    public static boolean isAutoSend(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_AUTO_SEND)) {
            boolean initial = !selected(context).isEmpty();
            // commit writes synchronously, so the initial value is stored before returning and
            // later calls read it instead of recomputing.
            prefs.edit().putBoolean(KEY_AUTO_SEND, initial).commit();
            return initial;
        }
        return prefs.getBoolean(KEY_AUTO_SEND, false);
    }

    public static void setAutoSend(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AUTO_SEND, enabled).commit();
    }

    /** Định dạng số tiền kiểu Việt Nam, VD: 10.000đ. */
    public static String money(long value) {
        // US grouping puts in commas, which are then swapped for dots: 1234567 becomes
        // "1.234.567đ" and -10000 becomes "-10.000đ".
        String digits = String.format(Locale.US, "%,d", value).replace(',', '.');
        return digits + "đ";
    }

    /** Danh sách loại vé người dùng đã chọn, theo thứ tự của ALL. */
    public static List<String> selected(Context context) {
        List<String> result = new ArrayList<>();
        for (String code : ALL) {
            if (isSelected(context, code)) {
                result.add(code);
            }
        }
        return result;
    }
}
