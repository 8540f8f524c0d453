package com.galvomex.vais;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VAIS Chat — cửa sổ trò chuyện AI ngay trong app.
 *
 * Cửa sổ lo thể hiện hội thoại, gợi ý câu hỏi, và gửi kèm ngữ cảnh của chính app
 * (loại vé, các số của tôi, các tin đã gửi qua SMS) để AI trả lời.
 * AI được gọi trên một luồng nền để giao diện không bị khựng.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Minimum time from sending to showing the reply. A reply that arrives in 300 ms is held back
     * another 700 ms, and one that takes longer is shown at once.
     */
    private static final long REPLY_DELAY_MS = 1000L;
    private static final String PREF_UI = "ui";
    private static final String KEY_GAME = "chat_game";

    private static final String[] DEFAULT_SUGGESTIONS = {
            "Số 07 về lần cuối khi nào?",
            "Kết quả mới nhất",
            "Số nào về nhiều nhất?",
            "Mấy giờ chốt bán?",
            "Tháng này tôi chi bao nhiêu?",
            "Vé tôi mua có trúng không?",
            "Tỉ lệ trúng Jackpot?"
    };

    /**
     * One worker thread, so questions are answered one at a time in the order they were sent.
     * onDestroy interrupts the running task and drops any queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LinearLayout list;
    private NestedScrollView scroll;
    private ChipGroup suggest;
    private TextInputEditText input;
    private View send;

    private String game;     // mã loại vé AI tra cứu
    private boolean waiting; // đang đợi AI trả lời: khoá gửi để tránh nhân đôi

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_chat);

        // Phím xuất hiện thì đẩy ô nhập lên theo.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.chatRoot), (v, insets) -> {
            // Both the system bars and the keyboard are included, so the bottom padding follows
            // the keyboard while it is open. The insets are returned unconsumed so child views
            // still receive them.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        ((MaterialToolbar) findViewById(R.id.chatToolbar))
                .setNavigationOnClickListener(v -> finish());

        list = findViewById(R.id.chatList);
        scroll = findViewById(R.id.chatScroll);
        suggest = findViewById(R.id.chatSuggest);
        input = findViewById(R.id.chatInput);
        send = findViewById(R.id.chatSend);

        // Dùng loại vé đã chọn lần trước; chưa có thì lấy loại đầu tiên đang theo dõi.
        // Người dùng có thể đổi loại ngay trong khung chat và app nhớ lại lựa chọn đó.
        game = prefs().getString(KEY_GAME, null);
        // The preference is only missing before the user first picks a game. With nothing selected
        // either, this falls back to ALL[0].
        if (game == null) {
            List<String> selected = GameConfig.selected(this);
            game = selected.isEmpty() ? GameConfig.ALL[0] : selected.get(0);
        }
        MaterialButtonToggleGroup games = findViewById(R.id.chatGame);
        // These buttons must stay in the same order as GameConfig.ALL, because the index links a
        // button to a code. A saved code that is not in ALL leaves no button checked, but game
        // keeps that code.
        int[] gameButtons = {R.id.chatGame645, R.id.chatGame655, R.id.chatGame535};
        for (int i = 0; i < gameButtons.length; i++) {
            if (GameConfig.ALL[i].equals(game)) games.check(gameButtons[i]);
        }
        games.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The listener also fires for the button being unchecked. That call is ignored so only
            // the newly checked button sets and saves game.
            if (!isChecked) return;
            for (int i = 0; i < gameButtons.length; i++) {
                if (gameButtons[i] == checkedId) {
                    game = GameConfig.ALL[i];
                    prefs().edit().putString(KEY_GAME, game).apply();
                }
            }
        });

        send.setOnClickListener(v -> submit(String.valueOf(input.getText())));
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit(String.valueOf(input.getText()));
                return true;
            }
            return false;
        });

        addBubble(getString(R.string.chat_welcome), false);
        showSuggestions(DEFAULT_SUGGESTIONS);
    }

    @Override
    protected void onDestroy() {
        // Pending reply posts are removed as well, so none reaches views after destroy.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREF_UI, MODE_PRIVATE);
    }

    private void submit(String text) {
        String message = (text == null ? "" : text.trim());
        // Whitespace-only text is ignored. While a reply is pending, every path is refused here,
        // including chip taps and the keyboard send action.
        if (message.isEmpty() || waiting) return;
        input.setText("");
        addBubble(message, true);
        // This placeholder bubble is kept, and its text is later replaced by the reply instead of
        // a new bubble being added.
        TextView thinking = addBubble(getString(R.string.chat_thinking), false);
        setWaiting(true);

        // The context is built on the main thread before handing off, so it reflects the game and
        // settings at the moment of sending.
        JSONObject context = buildContext();
        long startedAt = SystemClock.uptimeMillis();
        // Gọi AI ở luồng nền, rồi thả bong bóng trả lời sau ít nhất REPLY_DELAY_MS kể từ lúc gửi.
        executor.execute(() -> {
            String reply;
            // The default suggestions stay if the reply has none or the call fails.
            String[] suggestions = DEFAULT_SUGGESTIONS;
            try {
                JSONObject out = PyBridge.ask(this, message, context);
                reply = out.optString("reply");
                JSONArray arr = out.optJSONArray("suggestions");
                if (arr != null && arr.length() > 0) {
                    suggestions = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) suggestions[i] = arr.optString(i);
                }
            } catch (Exception e) {
                reply = "VAIS gặp lỗi khi trả lời: " + PyBridge.userMessage(e);
            }
            // For example, a call started at 5000 ms that ends at 5400 ms waits 600 ms. Slower
            // calls get 0.
            long waitMs = Math.max(0, REPLY_DELAY_MS - (SystemClock.uptimeMillis() - startedAt));
            String finalReply = reply;
            String[] finalSuggestions = suggestions;
            mainHandler.postDelayed(() -> {
                // The worker can finish after the activity closes, and a post made after onDestroy
                // is not removed. Views are not touched in that case.
                if (isFinishing() || isDestroyed()) return;
                thinking.setText(finalReply);
                showSuggestions(finalSuggestions);
                setWaiting(false);
                scrollToEnd();
            }, waitMs);
        });
    }

    /**
     * Chips are disabled here, but showSuggestions creates new chips enabled. This is why the
     * reply block redraws the chips before clearing waiting.
     */
    private void setWaiting(boolean waiting) {
        this.waiting = waiting;
        send.setEnabled(!waiting);
        for (int i = 0; i < suggest.getChildCount(); i++) {
            suggest.getChildAt(i).setEnabled(!waiting);
        }
    }

    /** Ảnh chụp ngữ cảnh của ứng dụng để AI trả lời đúng tình trạng của người dùng. */
    private JSONObject buildContext() {
        JSONObject ctx = new JSONObject();
        try {
            ctx.put("game", game);
            ctx.put("auto_send", GameConfig.isAutoSend(this));
            ctx.put("sms_permission", ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);

            JSONArray selected = new JSONArray();
            for (String code : GameConfig.selected(this)) {
                selected.put(new JSONObject()
                        .put("game", code)
                        .put("tickets", GameConfig.tickets(this, code)));
            }
            ctx.put("selected", selected);
            ctx.put("spend", Spending.summary(this));

            JSONArray log = SentTracker.sentLog(this);
            JSONArray sent = new JSONArray();
            for (int i = 0; i < log.length(); i++) {
                JSONObject e = log.optJSONObject(i);
                if (e == null) continue;
                sent.put(new JSONObject()
                        .put("game", e.optString("game"))
                        .put("draw_id", e.optString("draw_id"))
                        .put("source", e.optString("source"))
                        .put("time", e.optString("time"))
                        .put("message", e.optString("message")));
            }
            ctx.put("sent", sent);

            JSONObject mine = new JSONObject();
            for (String code : GameConfig.ALL) {
                JSONArray nums = new JSONArray();
                // pool keys are already ascending and limited to 1..maxNum for this game.
                for (int n : MyNumbers.pool(this, code).keySet()) nums.put(n);
                mine.put(code, nums);
            }
            ctx.put("mine", mine);
            // Only the count of saved entries is sent, not their raw values.
            ctx.put("mine_items", MyNumbers.items(this).length());
        } catch (JSONException ignored) {
            // Lỗi JSON thì cứ trả về phần hiện có.
        }
        return ctx;
    }

    /** Vẽ lại dải gợi ý bằng bộ câu hỏi được truyền vào. */
    private void showSuggestions(String[] items) {
        suggest.removeAllViews();
        for (String item : items) {
            Chip chip = new Chip(this);
            chip.setText(item);
            // A chip sends its own text directly. The input field is left untouched.
            chip.setOnClickListener(v -> submit(item));
            suggest.addView(chip);
        }
    }

    /** Thêm một bong bóng hội thoại; trả về TextView để cập nhật chữ khi AI trả lời xong. */
    private TextView addBubble(String text, boolean mine) {
        TextView bubble = new TextView(this);
        bubble.setText(text);
        bubble.setTextSize(15f);
        // Chữ trả lời của AI chọn được để trích dẫn; của người dùng thì thôi.
        bubble.setTextIsSelectable(!mine);
        int pad = dp(12);
        bubble.setPadding(pad, dp(8), pad, dp(8));
        bubble.setBackgroundResource(R.drawable.chat_bubble);

        int fill = MaterialColors.getColor(list, mine
                ? com.google.android.material.R.attr.colorPrimaryContainer
                : com.google.android.material.R.attr.colorSurfaceVariant);
        int ink = MaterialColors.getColor(list, mine
                ? com.google.android.material.R.attr.colorOnPrimaryContainer
                : com.google.android.material.R.attr.colorOnSurface);
        // mutate keeps this tint from reaching other bubbles that use the same drawable resource.
        bubble.getBackground().mutate().setTint(fill);
        bubble.setTextColor(ink);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = mine ? Gravity.END : Gravity.START;
        lp.topMargin = dp(6);
        // The side margins stop bubbles from spanning the full width: user bubbles leave 48dp on
        // the left, AI bubbles 32dp on the right.
        if (mine) lp.leftMargin = dp(48);
        else lp.rightMargin = dp(32);
        bubble.setLayoutParams(lp);

        list.addView(bubble);
        scrollToEnd();
        return bubble;
    }

    private void scrollToEnd() {
        // Posted so it runs later on the main thread, after the new bubble has had a chance to be
        // laid out into list's height.
        scroll.post(() -> scroll.smoothScrollTo(0, list.getHeight()));
    }

    private int dp(int value) {
        // For example, at density 2.75, dp(12) gives 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
