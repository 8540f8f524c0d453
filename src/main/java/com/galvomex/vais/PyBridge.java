/*
 * Static gateway from Java to the embedded Python code through Chaquopy. Each call starts the
 * interpreter on first use, looks up a module, calls one function and parses its string result as
 * JSON. Most calls pass the app's private files directory so the Python side works with its data
 * there. The class also holds the SMS text format: buildSmsParts groups sets into messages, each
 * prefixed by the game code and " K1", and formatSet renders one set. userMessage trims error text
 * for display.
 */
package com.galvomex.vais;

import android.content.Context;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PyBridge {
    public static final String SMS_NUMBER = "9969";
    /**
     * Maximum sets packed into one message by buildSmsParts; for example, 12 sets give three
     * messages holding 5, 5 and 2.
     */
    public static final int SETS_PER_SMS = 5;

    private PyBridge() {
    }

    private static PyObject module(Context context, String name) {
        // Python can be started only once per process, so the start is guarded; the application
        // context is used so no activity is held.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(context.getApplicationContext()));
        }
        return Python.getInstance().getModule(name);
    }

    private static PyObject app(Context context) {
        return module(context, "app");
    }

    /** Hỏi trợ lý qua module Python "assistant". */
    public static JSONObject ask(Context context, String question, JSONObject settings)
            throws JSONException {
        PyObject result = module(context, "assistant")
                .callAttr("ask_json", appDir(context), question, settings.toString());
        return new JSONObject(result.toString());
    }

    private static String appDir(Context context) {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public static JSONObject nextDraw(Context context, String game) throws JSONException {
        // Unlike the other app calls, no files directory is passed here.
        PyObject result = app(context).callAttr("next_draw_json", game);
        return new JSONObject(result.toString());
    }

    public static JSONObject predict(Context context, String game, String mode, int lines)
            throws JSONException {
        // PredictWorker reads a "prediction" object from this result, with "draw_id" and "sets".
        PyObject result = app(context).callAttr("predict_now", appDir(context), game, mode, lines);
        return new JSONObject(result.toString());
    }

    public static JSONObject dashboard(Context context) throws JSONException {
        PyObject result = app(context).callAttr("get_dashboard", appDir(context));
        return new JSONObject(result.toString());
    }

    public static JSONObject searchDraws(Context context, String game, String query)
            throws JSONException {
        PyObject result = app(context).callAttr("search_draws_json", appDir(context), game, query);
        return new JSONObject(result.toString());
    }

    public static JSONObject checkSets(Context context, String game, JSONArray sets)
            throws JSONException {
        PyObject result = app(context).callAttr("check_sets_json", appDir(context), game,
                sets.toString());
        return new JSONObject(result.toString());
    }

    /** Lấy nội dung lỗi thuần, bỏ phần đứng trước "Error: " nếu nó nằm ở đầu thông báo. */
    public static String userMessage(Exception e) {
        // Falls back to toString when there is no message, so the result is never null.
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        int idx = message.indexOf("Error: ");
        // Only a marker within the first 30 characters counts. For example, "ValueError: bad game"
        // has it at index 5, so the text from index 12 is returned: "bad game".
        if (idx >= 0 && idx < 30) {
            message = message.substring(idx + 7);
        }
        return message;
    }

    public static void refreshData(Context context) {
        app(context).callAttr("refresh_data", appDir(context));
    }

    /** " S 01 07 ... -42": số chính sắp xếp tăng dần, số đặc biệt sau dấu '-'. */
    private static String formatSet(JSONObject set) throws JSONException {
        JSONArray arr = set.getJSONArray("main");
        List<Integer> main = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            main.add(arr.getInt(i));
        }
        // Sorting makes the text independent of the order the JSON gave.
        Collections.sort(main);
        StringBuilder line = new StringBuilder(" S");
        for (int n : main) {
            // Locale.US keeps ASCII digits; %02d pads, so 7 becomes "07".
            line.append(' ').append(String.format(Locale.US, "%02d", n));
        }
        // The special number is added only when present and not null. For example, main [7, 1]
        // with special 42 gives " S 01 07-42".
        if (!set.isNull("special")) {
            line.append('-').append(String.format(Locale.US, "%02d", set.getInt("special")));
        }
        return line.toString();
    }

    public static List<String> buildSmsParts(String game, JSONArray sets) throws JSONException {
        List<String> parts = new ArrayList<>();
        StringBuilder current = null;
        for (int i = 0; i < sets.length(); i++) {
            // Every fifth set closes the previous message and starts a new one with the game
            // prefix.
            if (i % SETS_PER_SMS == 0) {
                if (current != null) {
                    parts.add(current.toString());
                }
                current = new StringBuilder(game).append(" K1");
            }
            current.append(formatSet(sets.getJSONObject(i)));
        }
        // Flushes the last message; with an empty sets array, current stays null and an empty list
        // is returned.
        if (current != null) {
            parts.add(current.toString());
        }
        return parts;
    }
}
