/*
 * Unit tests of the rules in AlarmScheduler, SentTracker, Spending, GameConfig, MyNumbers,
 * PyBridge's SMS building and AppUpdater, each called directly and checked against what they
 * store. Several tests first write the "predict_worker", "game_config" or "updater" preference
 * files by hand, to set up old or edge-case state that the code must still read correctly.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that sending, the log, the spend, the settings and the updater rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nextAlarmIsTheFirstSlotAfterNow() {
        // Every TIMES slot for today and tomorrow is built. None may fall strictly between now and
        // the computed next alarm, and exactly one must equal it.
        Calendar now = Calendar.getInstance();
        long next = AlarmScheduler.computeNext().getTimeInMillis();
        assertTrue(next > now.getTimeInMillis());
        boolean isSlot = false;
        // Two days are enough: once today's last slot has passed, the next alarm is tomorrow's
        // first slot.
        for (int day = 0; day <= 1; day++) {
            for (int[] time : AlarmScheduler.TIMES) {
                Calendar slot = (Calendar) now.clone();
                slot.add(Calendar.DAY_OF_MONTH, day);
                slot.set(Calendar.HOUR_OF_DAY, time[0]);
                slot.set(Calendar.MINUTE, time[1]);
                slot.set(Calendar.SECOND, 0);
                slot.set(Calendar.MILLISECOND, 0);
                long at = slot.getTimeInMillis();
                assertFalse(at > now.getTimeInMillis() && at < next);
                isSlot |= at == next;
            }
        }
        assertTrue(isSlot);
    }

    @Test
    public void sentLogStatusLegacyFlagAndLimit() throws Exception {
        // An empty entry has an empty status. An entry with parts 2 and ok 2 reads as success.
        assertEquals("", SentTracker.status(new JSONObject()));
        assertEquals("thành công", SentTracker.status(new JSONObject("{parts: 2, ok: 2}")));
        // A key written in the worker's older form, with an unpadded date, still counts as sent
        // for 645 on the matching zero-padded date, but not for 535.
        app.getSharedPreferences("predict_worker", 0).edit().putBoolean("2026-3-5_vietlott", true).commit();
        assertTrue(SentTracker.isSent(app, "645", "2026-03-05"));
        assertFalse(SentTracker.isSent(app, "535", "2026-03-05"));
        // Forty-five sends with distinct draw ids leave LOG_LIMIT entries, newest first. d44 sits
        // at index 0 and d0 has dropped out, yet the month's spend still counts all 45 one-ticket
        // sends.
        for (int i = 0; i < 45; i++) {
            SentTracker.markSent(app, "655", "d" + i, List.of("655 K1 S 01 02 03 04 05 06"), "tay");
        }
        JSONArray log = SentTracker.sentLog(app);
        assertEquals(SentTracker.LOG_LIMIT, log.length());
        assertEquals("d44", log.getJSONObject(0).getString("draw_id"));
        assertNull(SentTracker.findSent(app, "655", "d0"));
        assertEquals(45, Spending.monthTickets(app));
    }

    @Test
    public void spendBackfillsFromLogAndLimitWarnsOnce() throws Exception {
        // A log is written straight into the preferences with no spend record. It holds one entry
        // from this month with two S sets, one from two months ago with one set, and one whose
        // time cannot be parsed.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -2);
        JSONArray log = new JSONArray()
                .put(new JSONObject().put("time", format.format(Calendar.getInstance().getTime()))
                        .put("game", "535").put("message", "535 K1 S 01 02 03 04 05-01 S 01 02 03 04 06-02"))
                .put(new JSONObject().put("time", format.format(earlier.getTime()))
                        .put("game", "645").put("message", "645 K1 S 01 02 03 04 05 06"))
                .put(new JSONObject().put("time", "?").put("message", "645 K1 S 01 02 03 04 05 06"));
        app.getSharedPreferences("predict_worker", 0).edit().putString("sent_log", log.toString()).commit();

        // Spend is rebuilt from that log. This month has 2 tickets, 20000 at 10000 each, both
        // under 535. The older month's 1 ticket appears first in prev.
        JSONObject summary = Spending.summary(app);
        assertEquals(2, summary.getInt("tickets"));
        assertEquals(20000, summary.getLong("amount"));
        assertEquals(2, summary.getJSONObject("by_game").getInt("535"));
        assertEquals(1, summary.getJSONArray("prev").getJSONObject(0).getInt("tickets"));

        // With 20000 already spent and a 40000 limit, 2 more tickets (40000) are allowed but 3
        // (50000) are not. The limit warning fires once and not again until the limit changes.
        Spending.setLimit(app, 40000);
        assertTrue(Spending.allows(app, 2));
        assertFalse(Spending.allows(app, 3));
        assertTrue(Spending.shouldNotifyLimit(app));
        assertFalse(Spending.shouldNotifyLimit(app));
        Spending.setLimit(app, 50000);
        assertTrue(Spending.shouldNotifyLimit(app));
        // A negative limit is stored as 0, and with 0 even 1000 tickets are allowed.
        Spending.setLimit(app, -5);
        assertEquals(0, Spending.limit(app));
        assertTrue(Spending.allows(app, 1000));
        assertEquals(2, Spending.countTickets(List.of("S 12 S", "s SS")));
    }

    @Test
    public void gameSettingsClampTicketsAndDefaultAutoSendOnce() {
        // A request for 25 is clamped to MAX_TICKETS, and a stored 0 reads as MIN_TICKETS.
        GameConfig.setTickets(app, "645", 25);
        assertEquals(GameConfig.MAX_TICKETS, GameConfig.tickets(app, "645"));
        app.getSharedPreferences("game_config", 0).edit().putInt("tickets_655", 0).commit();
        assertEquals(GameConfig.MIN_TICKETS, GameConfig.tickets(app, "655"));
        GameConfig.setSelected(app, "535", true);
        GameConfig.setSelected(app, "645", true);
        // Selected games come back in fixed game order, not selection order. The first selection
        // turns auto-send on, and it stays on after every game is deselected.
        assertEquals(List.of("645", "535"), GameConfig.selected(app));
        assertTrue(GameConfig.isAutoSend(app));
        GameConfig.setSelected(app, "645", false);
        GameConfig.setSelected(app, "535", false);
        assertTrue(GameConfig.isAutoSend(app));
        // money uses dots as thousands separators. An unknown code falls back to the 645 game's
        // name.
        assertEquals("1.234.567đ", GameConfig.money(1234567));
        assertEquals("Mega 6/45", GameConfig.name("999"));
    }

    @Test
    public void myNumbersCheckInputAndBuildSets() throws Exception {
        // addItem returns an error text, or null once the item is stored. A blank birthday, day
        // 32, a lucky list containing a letter, and a plate without digits are each rejected.
        assertEquals("Hãy nhập ngày sinh.", MyNumbers.addItem(app, "birthday", "", " "));
        assertEquals("Ngày không hợp lệ. Nhập theo dạng 12/05/1990.", MyNumbers.addItem(app, "birthday", "", "32/01/1990"));
        assertEquals("Chỉ nhập các số, cách nhau bằng dấu phẩy hoặc dấu cách (VD: 7, 9, 68).",
                MyNumbers.addItem(app, "lucky", "", "7, x"));
        assertEquals("Mục này cần có ít nhất một chữ số.", MyNumbers.addItem(app, "plate", "", "abc"));
        assertNull(MyNumbers.addItem(app, "birthday", "Mẹ", "160692"));
        assertNull(MyNumbers.addItem(app, "plate", "", "248.42"));
        assertNull(MyNumbers.addItem(app, "lucky", "", "7 9 68"));
        // The six-digit birthday 160692 becomes 16, 6, 19, 92, with the year taken in four digits.
        assertEquals(List.of(16, 6, 19, 92), MyNumbers.numbersOf(MyNumbers.items(app).getJSONObject(0)));

        // For 645, the pool merges all items' numbers with ascending keys. Out-of-range values
        // such as 92 and 68 are left out, and each key maps to its source label.
        Map<Integer, String> pool = MyNumbers.pool(app, "645");
        assertEquals(List.of(6, 7, 9, 16, 19, 24, 42), new ArrayList<>(pool.keySet()));
        assertEquals("Ngày sinh Mẹ", pool.get(16));
        // Seven pool numbers can form only 7 different six-number sets, so asking for 10 yields 7.
        assertEquals(7, MyNumbers.generate("645", new ArrayList<>(pool.keySet()), 10).length());
        // Four numbers are too few for a five-number 535 set, so none is made. Six numbers give
        // one set, with a special number in 1–12.
        assertEquals(0, MyNumbers.generate("535", List.of(1, 2, 3, 4), 3).length());
        JSONObject lotto = MyNumbers.generate("535", List.of(1, 2, 3, 4, 5, 6), 1).getJSONObject(0);
        assertTrue(lotto.getInt("special") >= 1 && lotto.getInt("special") <= 12);

        // Removing index 0 leaves 2 items. After filling up to MAX_ITEMS, the next add is refused.
        MyNumbers.removeItem(app, 0);
        assertEquals(2, MyNumbers.items(app).length());
        for (int i = 2; i < MyNumbers.MAX_ITEMS; i++) MyNumbers.addItem(app, "lucky", "", "1");
        assertEquals("Lưu tối đa 30 mục.", MyNumbers.addItem(app, "lucky", "", "2"));
    }

    @Test
    public void smsPartsAndErrorText() throws Exception {
        JSONArray sets = new JSONArray();
        // Seven identical 535 sets fill two parts, and the second part holds the last two sets.
        // Each set's main numbers are sorted and zero-padded, with the special number after a
        // dash. No sets give no parts.
        for (int i = 0; i < 7; i++) sets.put(new JSONObject().put("main", new JSONArray("[5,4,3,2,1]")).put("special", 7));
        List<String> parts = PyBridge.buildSmsParts("535", sets);
        assertEquals(2, parts.size());
        assertEquals("535 K1 S 01 02 03 04 05-07 S 01 02 03 04 05-07", parts.get(1));
        assertTrue(PyBridge.buildSmsParts("645", new JSONArray()).isEmpty());
        // userMessage drops a leading "ValueError: " prefix. A longer message with "Error:" later
        // in the text is returned unchanged.
        assertEquals("bad game", PyBridge.userMessage(new RuntimeException("ValueError: bad game")));
        String late = "a message that is long enough, Error: kept";
        assertEquals(late, PyBridge.userMessage(new RuntimeException(late)));
    }

    @Test
    public void updaterChecksReleaseAndState() throws Exception {
        // Only an https URL on the expected host with no port, no user info and an .apk path
        // passes, and null fails.
        assertTrue(AppUpdater.isAllowedUrl("https://apps.example/v2.apk"));
        for (String url : new String[]{"http://apps.example/v2.apk", "https://apps.example:443/v2.apk",
                "https://u@apps.example/v2.apk", "https://other.example/v2.apk", "https://apps.example/v2.zip", null}) {
            assertFalse(url, AppUpdater.isAllowedUrl(url));
        }
        String sha = "ab".repeat(32);
        // checkFields rejects a non-hex sha, a size of 201 MiB (201L << 20 bytes) and version 0,
        // but accepts an uppercase sha.
        assertThrows(AppUpdater.UpdateException.class, () -> AppUpdater.checkFields(2, "https://apps.example/a.apk", "xyz", 10));
        assertThrows(AppUpdater.UpdateException.class, () -> AppUpdater.checkFields(2, "https://apps.example/a.apk", sha, 201L << 20));
        assertThrows(AppUpdater.UpdateException.class, () -> AppUpdater.checkFields(0, "https://apps.example/a.apk", sha, 10));
        AppUpdater.checkFields(2, "https://apps.example/a.apk", sha.toUpperCase(), 10);

        // A check is due at first and not right after markChecked. It is due again when last_check
        // lies a minute in the future.
        assertTrue(AppUpdater.isCheckDue(app));
        AppUpdater.markChecked(app);
        assertFalse(AppUpdater.isCheckDue(app));
        SharedPreferences prefs = app.getSharedPreferences("updater", 0);
        prefs.edit().putLong("last_check", System.currentTimeMillis() + 60_000).commit();
        assertTrue(AppUpdater.isCheckDue(app));

        // Skipping marks only version 5. After setPending(5) here, pendingApk is null and no
        // pending_version key remains.
        AppUpdater.skip(app, 5);
        assertTrue(AppUpdater.isSkipped(app, 5));
        assertFalse(AppUpdater.isSkipped(app, 6));
        AppUpdater.setPending(app, 5);
        assertNull(AppUpdater.pendingApk(app));
        assertFalse(prefs.contains("pending_version"));
    }
}
