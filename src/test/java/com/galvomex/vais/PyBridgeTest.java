/*
 * Robolectric tests of PyBridge calls into the Python modules. Before any results are stored,
 * checking sets fails, and userMessage turns that failure into a readable prompt. After
 * Stubs.results and refreshData, the dashboard, draw search and set check all read that data.
 * Next-draw lookup and prediction are also checked; for these tests the data needed is the
 * schedule, plus limits on set count and number ranges.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Python modules through PyBridge; the clock is VAIS_NOW, Wed 2026-12-16 10:00 (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class PyBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refreshFillsDashboardSearchAndCheck() throws Exception {
        JSONArray set = new JSONArray("[{main: [1, 4, 5, 7, 23, 25], special: null}]");
        // No stub results exist yet, so the check fails with a RuntimeException.
        Exception none = assertThrows(RuntimeException.class, () -> PyBridge.checkSets(app, "645", set));
        assertEquals("Chưa có dữ liệu kết quả. Hãy kéo xuống để cập nhật.", PyBridge.userMessage(none));

        Stubs.results();
        PyBridge.refreshData(app);
        JSONObject mega = PyBridge.dashboard(app).getJSONObject("games").getJSONObject("645");
        assertEquals("01451", mega.getJSONObject("latest").getString("draw"));
        assertEquals("2026-12-16", mega.getJSONObject("next").getString("draw_id"));
        // The stub data holds 32 draws for 645. Each entry of the "30" stats array keeps its count
        // at index 1, and the first entry's count must be at least the second's.
        assertEquals(32, mega.getInt("count"));
        JSONArray top = mega.getJSONObject("stats").getJSONArray("30").getJSONArray(0);
        assertTrue(top.getInt(1) >= mega.getJSONObject("stats").getJSONArray("30").getJSONArray(1).getInt(1));

        // Search accepts a date, a #-prefixed draw number without leading zeros (#1442), or a
        // single number, which returns the draw where it last appeared. The query 46 fails with a
        // message starting with a prompt instead of a result.
        assertEquals("01451", PyBridge.searchDraws(app, "645", "13/12/2026").getJSONArray("draws").getJSONObject(0).getString("draw"));
        assertEquals("2026-11-22", PyBridge.searchDraws(app, "645", "#1442").getJSONArray("draws").getJSONObject(0).getString("date"));
        JSONObject seven = PyBridge.searchDraws(app, "645", "7");
        assertEquals("01451", seven.getJSONObject("last").getString("draw"));
        Exception bad = assertThrows(RuntimeException.class, () -> PyBridge.searchDraws(app, "645", "46"));
        assertTrue(PyBridge.userMessage(bad).startsWith("Hãy nhập một ngày"));

        // The set 1 4 5 7 23 25 equals the latest stored 645 draw, so all 6 numbers hit and the
        // prize is Jackpot.
        JSONObject result = PyBridge.checkSets(app, "645", set).getJSONArray("results").getJSONObject(0);
        assertEquals("Jackpot", result.getString("prize"));
        assertEquals(6, result.getJSONArray("hits").length());
    }

    @Test
    public void nextDrawAndPredictFollowTheSchedule() throws Exception {
        JSONObject lotto = PyBridge.nextDraw(app, "535");
        // 535's draw_id carries an hour suffix (-13), so each draw is told apart within a day.
        // is_today is true because the next slot is later the same day.
        assertEquals("2026-12-16-13", lotto.getString("draw_id"));
        assertTrue(lotto.getBoolean("is_today"));
        // drawLabel formats the next 655 draw as day/month and hour:minute.
        assertEquals("17/12 18:00", PredictWorker.drawLabel(PyBridge.nextDraw(app, "655")));

        // Each of the three predicted 535 sets needs 5 main numbers in 1–35 and a special number
        // in 1–12. Collecting their JSON text in a set requires all 3 to differ.
        JSONObject prediction = PyBridge.predict(app, "535", "tay", 3).getJSONObject("prediction");
        assertEquals("2026-12-16-13", prediction.getString("draw_id"));
        JSONArray sets = prediction.getJSONArray("sets");
        Set<String> distinct = new HashSet<>();
        for (int i = 0; i < sets.length(); i++) {
            JSONArray main = sets.getJSONObject(i).getJSONArray("main");
            assertEquals(5, main.length());
            for (int j = 0; j < 5; j++) assertTrue(main.getInt(j) >= 1 && main.getInt(j) <= 35);
            int special = sets.getJSONObject(i).getInt("special");
            assertTrue(special >= 1 && special <= 12);
            distinct.add(main.toString());
        }
        assertEquals(3, distinct.size());
        // Ticket count must lie in 1–10, so 11 fails with that message.
        Exception tooMany = assertThrows(RuntimeException.class, () -> PyBridge.predict(app, "645", "tay", 11));
        assertEquals("Số vé phải từ 1 đến 10.", PyBridge.userMessage(tooMany));
    }
}
