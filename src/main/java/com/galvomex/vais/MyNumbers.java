package com.galvomex.vais;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Các số may mắn riêng của người dùng (ngày sinh, biển số xe, số điện thoại…),
 * lưu trong SharedPreferences "my_numbers".
 *
 * Số được tách ra theo khoảng hợp lệ của từng loại vé: 01-45 (645),
 * 01-55 (655) hoặc 01-35 (535), rồi dùng để sinh bộ vé.
 */
public final class MyNumbers {

    /**
     * Limit enforced in addItem only after the input has passed check.
     */
    public static final int MAX_ITEMS = 30;

    private static final String PREF = "my_numbers";
    private static final String KEY_ITEMS = "items";

    /** Loại mục: {mã, nhãn, gợi ý hiển thị, kiểu nhập: date | digits | numbers}. */
    public static final String[][] TYPES = {
            {"birthday", "Ngày sinh", "VD: 16/06/1992 hoặc 16061992 → 16, 06, 19, 92", "date"},
            {"anniversary", "Ngày kỷ niệm", "Ngày cưới, ngày quen nhau… VD: 20/10/2015", "date"},
            {"date", "Ngày đáng nhớ khác", "Ngày con chào đời, ngày tốt nghiệp…", "date"},
            {"plate", "Biển số xe", "VD: 248.42 → 24, 48, 84, 42", "digits"},
            {"phone", "Số điện thoại", "VD: 0905 123 456", "digits"},
            {"house", "Số nhà, số phòng", "VD: 27, phòng 1205", "digits"},
            {"lucky", "Số yêu thích",
                    "Nhiều số thì cách nhau bằng dấu phẩy hoặc dấu cách, VD: 7, 9, 68 hoặc 7 9 68", "numbers"},
            {"other", "Dãy số khác", "Số áo, mã nhân viên, năm đáng nhớ…", "digits"}
    };

    private MyNumbers() {
    }

    /** Số ô vé cần chọn: 6/45 chọn 6 số, 6/55 chọn 6 số, Lotto 5/35 chọn 5 số chính. */
    public static int pick(String game) {
        if ("535".equals(game)) {
            return 5;
        }
        return 6;
    }

    /** Số lớn nhất của từng loại vé Vietlott, 45/55/35 tương ứng các loại 645/655/535. */
    public static int maxNum(String game) {
        switch (game) {
            case "655":
                return 55;
            case "535":
                return 35;
            default:
                return 45;
        }
    }

    /** Số đặc biệt chạy từ 01 tới giá trị này; 645/655 không có số đặc biệt. */
    public static int specialMax(String game) {
        if ("535".equals(game)) {
            return 12;
        }
        return 0;
    }

    private static String[] type(String key) {
        for (String[] t : TYPES) {
            if (t[0].equals(key)) {
                return t;
            }
        }
        // An unknown type key falls back to the last entry, so TYPES must keep "other" (digits
        // mode) at the end.
        return TYPES[TYPES.length - 1];
    }

    public static String typeName(String key) {
        return type(key)[1];
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Mảng JSON các mục {type, label, value}. Luôn trả về mảng hợp lệ (không null). */
    public static JSONArray items(Context context) {
        try {
            // Stored text that does not parse gives an empty array. The next addItem then writes a
            // list holding only the new entry.
            return new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Lưu một mục người dùng vừa nhập. Trả về chuỗi lỗi nếu nhập sai, hoặc null
     * khi đã lưu thành công. Giá trị người dùng gõ thô được giữ lại, còn phần số
     * sẽ tách riêng ở {@link #numbersOf} khi cần dùng.
     */
    public static synchronized String addItem(Context context, String type, String label, String value) {
        String v = (value == null ? "" : value.trim());
        if (v.isEmpty()) {
            return "Hãy nhập " + typeName(type).toLowerCase() + ".";
        }
        JSONObject item;
        try {
            item = new JSONObject()
                    .put("type", type)
                    .put("label", label == null ? "" : label.trim())
                    .put("value", v);
        } catch (JSONException e) {
            return "Không lưu được.";
        }
        String problem = check(item);
        if (problem != null) {
            return problem;
        }
        JSONArray current = items(context);
        // The count limit is checked after validation, so input errors are reported first.
        if (current.length() >= MAX_ITEMS) {
            return "Lưu tối đa " + MAX_ITEMS + " mục.";
        }
        current.put(item);
        prefs(context).edit().putString(KEY_ITEMS, current.toString()).commit();
        return null;
    }

    public static synchronized void removeItem(Context context, int index) {
        JSONArray current = items(context);
        if (index < 0 || index >= current.length()) {
            return;
        }
        current.remove(index);
        prefs(context).edit().putString(KEY_ITEMS, current.toString()).commit();
    }

    /** Kiểm tra nhanh để báo lỗi ngay lúc người dùng nhập. */
    private static String check(JSONObject item) {
        String mode = type(item.optString("type"))[3];
        String value = item.optString("value");
        if ("date".equals(mode)) {
            if (parseDate(value) == null) {
                return "Ngày không hợp lệ. Nhập theo dạng 12/05/1990.";
            }
        } else if ("numbers".equals(mode)) {
            // Số yêu thích nhập thẳng dãy số cách nhau bằng dấu phẩy hoặc dấu cách.
            List<Integer> nums = parseNumbers(value);
            if (nums == null || nums.isEmpty()) {
                return "Chỉ nhập các số, cách nhau bằng dấu phẩy hoặc dấu cách (VD: 7, 9, 68).";
            }
        } else if (value.replaceAll("\\D", "").isEmpty()) {
            return "Mục này cần có ít nhất một chữ số.";
        }
        return null;
    }

    /**
     * Tách ngày từ chuỗi tự do, ví dụ '16/06/1992', '16-06-92', '16061992',
     * '160692', trả về {ngày, tháng, năm 4 chữ} hoặc null nếu không rõ định dạng.
     */
    static int[] parseDate(String text) {
        String t = text.trim();
        String[] parts;
        // Eight digits are read as DDMMYYYY and six as DDMMYY. Anything else is split on runs of
        // non-digits and must give exactly three parts.
        if (t.matches("\\d{8}")) {
            parts = new String[]{t.substring(0, 2), t.substring(2, 4), t.substring(4)};
        } else if (t.matches("\\d{6}")) {
            parts = new String[]{t.substring(0, 2), t.substring(2, 4), t.substring(4)};
        } else {
            parts = t.split("\\D+");
        }
        if (parts.length != 3) {
            return null;
        }
        try {
            int day = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int year = Integer.parseInt(parts[2]);
            // For example, 92 becomes 1992, 30 becomes 2030, and 31 becomes 1931.
            if (parts[2].length() <= 2) {
                // Năm hai chữ số: quy ước >30 là 19xx, còn lại 20xx.
                year += (year > 30 ? 1900 : 2000);
            }
            if (day < 1 || day > 31 || month < 1 || month > 12
                    || year < 1900 || year > 2100) {
                return null;
            }
            return new int[]{day, month, year};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tách danh sách số nguyên từ một chuỗi tự do. Trả về null nếu gặp bất kỳ
     * token nào không phải số (để còn báo lỗi rõ ràng cho người dùng).
     */
    public static List<Integer> parseNumbers(String text) {
        List<Integer> result = new ArrayList<>();
        // Separators are whitespace, comma, semicolon, dot and hyphen, so "-5" yields 5. A token
        // too large for an int makes the whole call return null.
        for (String token : text.trim().split("[\\s,;.\\-]+")) {
            // A leading separator produces an empty first token, which is skipped.
            if (token.isEmpty()) {
                continue;
            }
            try {
                result.add(Integer.parseInt(token));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return result;
    }

    /**
     * Lấy các số ứng viên từ một mục đã lưu. Ngày cho ngày, tháng và hai nửa của
     * năm; dãy chữ số cho mọi cụm 2 chữ số liên tiếp.
     */
    public static List<Integer> numbersOf(JSONObject item) {
        // LinkedHashSet keeps first-seen order and drops repeats. For example, 20/10/2020 gives
        // 20, 10 and not 20, 10, 20, 20.
        Set<Integer> set = new LinkedHashSet<>();
        String mode = type(item.optString("type"))[3];
        String value = item.optString("value");
        if ("date".equals(mode)) {
            int[] d = parseDate(value);
            if (d != null) {
                set.add(d[0]);
                set.add(d[1]);
                // The year is split into its two halves, so 16/06/1992 gives 16, 6, 19, 92.
                set.add(d[2] / 100);
                set.add(d[2] % 100);
            }
        } else if ("numbers".equals(mode)) {
            List<Integer> nums = parseNumbers(value);
            if (nums != null) {
                set.addAll(nums);
            }
        } else {
            String digits = value.replaceAll("\\D", "");
            // A lone digit is used as is. Otherwise every overlapping pair is taken: "24842" gives
            // 24, 48, 84, 42, and "05" gives 5.
            if (digits.length() == 1) {
                set.add(digits.charAt(0) - '0');
            }
            for (int i = 0; i + 2 <= digits.length(); i++) {
                set.add(Integer.parseInt(digits.substring(i, i + 2)));
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Gom các số hợp lệ của loại vé thành bảng số → nhãn nguồn, sắp tăng dần.
     * Số ngoài khoảng 1..maxNum bị bỏ qua; số trùng giữ nhãn đầu tiên.
     */
    public static Map<Integer, String> pool(Context context, String game) {
        Map<Integer, String> source = new LinkedHashMap<>();
        JSONArray current = items(context);
        int maxNum = maxNum(game);
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String label = item.optString("label").trim();
            String name = typeName(item.optString("type"))
                    + (label.isEmpty() ? "" : " " + label);
            for (int n : numbersOf(item)) {
                // Items are read in saved order, so a number found in several entries keeps the
                // label of the earliest one. 0 and out-of-range numbers are dropped here.
                if (n < 1 || n > maxNum || source.containsKey(n)) {
                    continue;
                }
                source.put(n, name);
            }
        }
        List<Integer> keys = new ArrayList<>(source.keySet());
        Collections.sort(keys);
        Map<Integer, String> sorted = new LinkedHashMap<>();
        for (int n : keys) {
            sorted.put(n, source.get(n));
        }
        return sorted;
    }

    /** C(n, k) tính dần, mỗi bước đều chia hết. */
    private static long combinations(int n, int k) {
        long result = 1L;
        for (int i = 0; i < k; i++) {
            // Multiplying before dividing keeps each step exact. For example, C(45, 6) =
            // 8,145,060.
            result = result * (n - i) / (i + 1);
        }
        return result;
    }

    /**
     * Sinh tối đa {@code count} bộ vé khác nhau, mỗi bộ gồm {@code pick(game)} số
     * rút ngẫu nhiên từ {@code numbers}; trả về mảng rỗng nếu {@code numbers} ít
     * hơn số ô cần chọn. Số đặc biệt (nếu có) lấy xoay vòng từ một hoán vị ngẫu
     * nhiên. Trả về mảng JSON các {@code {"main": [..], "special": ..}}.
     */
    public static JSONArray generate(String game, List<Integer> numbers, int count) throws JSONException {
        int pick = pick(game);
        JSONArray out = new JSONArray();
        // When there are fewer candidates than the numbers needed per ticket, an empty array is
        // returned.
        if (numbers.size() < pick) {
            return out;
        }
        SecureRandom random = new SecureRandom();
        // The count is capped at the number of distinct sets so the loop can finish. For example,
        // 7 numbers with 6 picks allow at most 7 tickets.
        int toMake = (int) Math.min(count, combinations(numbers.size(), pick));
        Set<List<Integer>> seen = new HashSet<>();
        List<Integer> specials = new ArrayList<>();
        for (int n = 1; n <= specialMax(game); n++) {
            specials.add(n);
        }
        Collections.shuffle(specials, random);
        List<Integer> pool = new ArrayList<>(numbers);
        int guard = 0;
        // guard limits the loop to 5000 shuffles when duplicates keep coming, so fewer than toMake
        // tickets may be returned.
        while (seen.size() < toMake && guard++ < 5000) {
            Collections.shuffle(pool, random);
            // Sorting makes the same numbers in a different order count as a duplicate in seen.
            List<Integer> main = new ArrayList<>(pool.subList(0, pick));
            Collections.sort(main);
            if (!seen.add(main)) {
                continue;
            }
            JSONArray mainArr = new JSONArray();
            for (int m : main) {
                mainArr.put(m);
            }
            Object special = specials.isEmpty()
                    ? JSONObject.NULL
                    : specials.get(out.length() % specials.size());
            out.put(new JSONObject().put("main", mainArr).put("special", special));
        }
        return out;
    }

    /** Đọc một mảng JSON các số thành danh sách đã sắp xếp. */
    public static List<Integer> numbers(JSONArray array) {
        List<Integer> nums = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt gives 0 for entries that are not numbers, and those zeros sort to the front.
            nums.add(array.optInt(i));
        }
        Collections.sort(nums);
        return nums;
    }
}
