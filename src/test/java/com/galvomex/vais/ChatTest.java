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
}
