/*
 * Robolectric tests of the chat screen. A fresh ChatActivity shows a single welcome row and a chip
 * group of seven suggestions. Once stored results are loaded, tapping a suggestion appends two
 * rows: the chip's question, and a reply that first shows the thinking placeholder and is later
 * filled with an answer built from those results.
 */
package com.galvomex.vais;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Test
    public void opensWithWelcomeAndSuggestions() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        LinearLayout list = chat.findViewById(R.id.chatList);
        assertEquals(1, list.getChildCount());
        assertEquals(chat.getString(R.string.chat_welcome), ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(7, ((ChipGroup) chat.findViewById(R.id.chatSuggest)).getChildCount());
    }

    @Test
    public void answersFromStoredResults() throws Exception {
        // Stub results must be in place before refreshData, or the reply would have no stored draw
        // to quote.
        Stubs.results();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        PyBridge.refreshData(chat);
        ((ChipGroup) chat.findViewById(R.id.chatSuggest)).getChildAt(1).performClick();
        LinearLayout list = chat.findViewById(R.id.chatList);
        // Row 0 is the welcome, row 1 the echoed chip text and row 2 the reply. The reply view is
        // captured while it still shows the placeholder, so the wait polls the same view until its
        // text changes.
        TextView reply = (TextView) list.getChildAt(2);
        Stubs.await(() -> !reply.getText().toString().equals(chat.getString(R.string.chat_thinking)));
        assertEquals("Kết quả mới nhất", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Kết quả Mega 6/45 mới nhất, kỳ #01451 ngày 13/12/2026 18:00: 01 04 05 07 23 25.",
                reply.getText().toString());
    }
}
