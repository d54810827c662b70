/*
 * Taps a chat screen's action while its required input is empty. It then checks that nothing goes
 * out: no message row appears, or a toast shows and the screen stays open.
 */
package com.quanomex.wqh.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.chat.ui.ChatCreateGroupActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Rules the chat screens keep before they reach the chat cloud or the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @BeforeClass
    public static void server() {
        // Touching TestServer starts the backend and sets wqh.base_url, which must happen before
        // any activity reaches InterFaceUrls.
        TestServer.get();
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        // The userId extra names the chat partner; no text is typed, so the send button meets an
        // empty input.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("userId", "13800000000")).setup();
        chat.get().findViewById(R.id.btn_send).performClick();
        // Zero rows in the message list shows that the tap added no message.
        assertEquals(0, ((ListView) chat.get().findViewById(R.id.list)).getAdapter().getCount());
        chat.destroy();
    }

    @Test
    public void aGroupWithoutNameIsNotCreated() {
        ChatCreateGroupActivity create = Robolectric.buildActivity(ChatCreateGroupActivity.class).setup().get();
        create.findViewById(R.id.right_half).performClick();
        // A blank group name is refused with this toast, and the screen stays open for the user to
        // fill it in.
        assertEquals("群名字不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }
}
