/*
 * Robolectric tests that drive MainActivity only through its views. They then check both the
 * stores behind the screen (GameConfig, Spending, SentTracker, MyNumbers) and the text the screen
 * redraws. Each test starts from stub results with the update check already marked done. Work the
 * screen finishes later is waited for with Stubs.await on a visible condition. SMS delivery
 * outcomes are produced by firing the shadow SmsManager's sent intent and idling the main looper.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, driven through its views; Python's clock is Wed 2026-12-16 10:00. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void open() throws Exception {
        Stubs.results();
        AppUpdater.markChecked(app); // the daily update check offers nothing here
        // The activity is built only after stub results and the update mark are stored, so its
        // first layout already reads them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /**
     * Presses a button of the most recent AlertDialog, then idles the main looper so work the
     * click posts has run before the test asserts.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesGamesPredictsSendsAndLogs() throws Exception {
        // Rows follow a fixed game order, and the first two are the games clicked here (645, then
        // 655). In each row, child 3 adds a ticket and child 2 shows the count and price. Two taps
        // take 645 to 3 tickets, shown as 30.000đ at 10.000đ each.
        ViewGroup rows = (ViewGroup) view(R.id.llGameRows);
        Stubs.find(rows, "Mega 6/45").performClick();
        Stubs.find(rows, "Power 6/55").performClick();
        ((ViewGroup) rows.getChildAt(0)).getChildAt(3).performClick();
        ((ViewGroup) rows.getChildAt(0)).getChildAt(3).performClick();
        ((ViewGroup) rows.getChildAt(1)).getChildAt(3).performClick();
        assertEquals(List.of("645", "655"), GameConfig.selected(app));
        assertEquals(3, GameConfig.tickets(app, "645"));
        assertEquals("3 vé\n30.000đ", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(2)).getText().toString());
        // The third row's game was never selected, and its child 1 is expected to be disabled.
        assertFalse(((ViewGroup) rows.getChildAt(2)).getChildAt(1).isEnabled());
        view(R.id.swAutoSend).performClick();
        assertTrue(GameConfig.isAutoSend(app));
        assertEquals("Tự động gửi đang bật: Mega 6/45, Power 6/55", ((TextView) view(R.id.tvAutoStatus)).getText().toString());

        view(R.id.btnPredict).performClick();
        TextView cost = (TextView) view(R.id.tvCost);
        Stubs.await(() -> cost.length() > 0);
        // The total adds 3 tickets for 645 and 2 for 655, giving 5 tickets × 10.000đ = 50.000đ.
        assertEquals("Tổng: 5 vé · 50.000đ", cost.getText().toString());
        // The send button is found by its label. Tapping it sends the set and opens a dialog
        // showing the SMS text, which starts with the game code and K1.
        View send = Stubs.find(view(R.id.llPredictions), "Gửi SMS Mega 6/45");
        send.performClick();
        Stubs.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("645 K1 S "));
        // The send adds 645's 3 tickets to this month's spend. The new log row reports 0 of 1
        // parts confirmed so far.
        assertEquals(3, Spending.monthTickets(app));
        assertTrue(Stubs.find(view(R.id.llSpend), "Tháng ").getText().toString().contains("Mega 6/45: 3 vé"));
        TextView logged = Stubs.find(view(R.id.llSentLog), "");
        assertTrue(logged.getText().toString().endsWith("đang gửi 0/1"));

        // A second tap on the same set is refused with a toast and adds no spend.
        send.performClick();
        Stubs.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bộ số này đã gửi rồi. Hãy tạo bộ số mới nếu muốn gửi tiếp.", ShadowToast.getTextOfLatestToast());

        // Firing the last part's sent intent with RESULT_OK reports that part delivered. After the
        // looper idles, the log row reads as success.
        shadowOf(app.getSystemService(SmsManager.class)).getLastSentTextMessageParams().getSentIntent()
                .send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Stubs.find(view(R.id.llSentLog), "").getText().toString().endsWith("thành công"));
    }

    @Test
    public void pullShowsResultsTodaySearchAndStats() throws Exception {
        GameConfig.setSelected(app, "645", true);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and
        // calls onRefresh directly, which runs the same refresh a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipe))).onRefresh();
        Stubs.await(() -> Stubs.find(view(R.id.llLatest), "Mega 6/45: kỳ #01451") != null);
        // Today's 645 row gives the draw time, its cutoff and that nothing has been sent yet.
        assertEquals("Mega 6/45 · 18:00 (chốt 17:30): chưa gửi", Stubs.find(view(R.id.llToday), "").getText().toString());

        ((EditText) view(R.id.etSearch)).setText("7");
        view(R.id.btnSearch).performClick();
        Stubs.await(() -> Stubs.find(view(R.id.llSearchResult), "Số 7 về lần cuối: kỳ #01451") != null);
        view(R.id.btnSearch535).performClick();
        ((EditText) view(R.id.etSearch)).setText("#430");
        view(R.id.btnSearch).performClick();
        Stubs.await(() -> Stubs.find(view(R.id.llSearchResult), "kỳ #00430 · 15/12/2026 13:00") != null);

        // The Lotto stats line is read before tapping btnWin100, and it must read differently
        // after the tap.
        String last30 = Stubs.find(view(R.id.llStats), "Lotto").getText().toString();
        view(R.id.btnWin100).performClick();
        assertFalse(last30.equals(Stubs.find(view(R.id.llStats), "Lotto").getText().toString()));
    }

    @Test
    public void myNumbersAndSpendLimit() throws Exception {
        ViewGroup mine = (ViewGroup) view(R.id.llMine);
        // Fields are found by their hint text. The 8-digit birthday 16061992 is split into the
        // pairs 16 06 19 92.
        Stubs.find(mine, "VD: 16/06/1992").setText("16061992");
        Stubs.find(mine, "Ghi chú").setText("Mẹ");
        Stubs.find(mine, "Thêm").performClick();
        assertTrue(Stubs.find(mine, "Ngày sinh Mẹ: 16061992 → 16 06 19 92") != null);

        // The type spinner is child 1 of llMine. Selection 3 switches the form to the entry whose
        // hint is "VD: 248.42", and idling lets the selection listener rebuild the fields.
        Spinner type = (Spinner) mine.getChildAt(1);
        type.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        Stubs.find(mine, "VD: 248.42").setText("abc");
        Stubs.find(mine, "Thêm").performClick();
        assertEquals("Mục này cần có ít nhất một chữ số.", ShadowToast.getTextOfLatestToast());
        // The rejected entry leaves only the birthday stored. Two lucky-number items are then
        // added straight to the store, bringing the total to three.
        assertEquals(1, MyNumbers.items(app).length());
        MyNumbers.addItem(app, "lucky", "", "7 9 23 41");
        MyNumbers.addItem(app, "lucky", "", "1");

        // The ticket is generated and checked against freshly loaded results, so the check quotes
        // the latest 645 draw.
        PyBridge.refreshData(app);
        Stubs.find(mine, "Tạo vé Mega 6/45").performClick();
        Stubs.find(mine, "Dò kết quả").performClick();
        Stubs.await(() -> Stubs.find(view(R.id.llMine), "Dò với kỳ #01451") != null);
        Stubs.find(mine, "Gửi SMS").performClick();
        Stubs.await(() -> SentTracker.sentLog(app).length() == 1);
        // A send made from this section is logged under its own source label.
        assertEquals("số của tôi", SentTracker.sentLog(app).getJSONObject(0).getString("source"));

        Stubs.find(mine, "Xoá").performClick();
        // Delete asks for confirmation. Only after the positive button does the count drop from
        // three items to two.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, MyNumbers.items(app).length());

        ViewGroup spend = (ViewGroup) view(R.id.llSpend);
        // A limit of 100000 is stored and shown as 100.000đ. Removing it stores 0.
        Stubs.find(spend, "Hạn mức tháng").setText("100000");
        Stubs.find(spend, "Đặt hạn mức").performClick();
        assertEquals(100000, Spending.limit(app));
        assertTrue(Stubs.find(view(R.id.llSpend), "Tháng ").getText().toString().endsWith("Hạn mức tháng: 100.000đ"));
        Stubs.find(view(R.id.llSpend), "Bỏ hạn mức").performClick();
        assertEquals(0, Spending.limit(app));
    }
}
