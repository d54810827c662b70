package com.quanomex.wqh.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.index.MainScreenActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat tab's jobs, each from the main screen or the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @Test
    public void conversationsNewestFirstOpenAndDelete() {
        String me = AppSession.newPhone(), older = AppSession.newPhone(), newer = AppSession.newPhone();
        AppSession.signUp(newer, AppSession.PASSWORD);
        ChatSteps.rename(newer, "王五");
        MainScreenActivity main = AppSession.logIn(me).get();
        ChatSteps.receive(older, me, "早");
        ChatSteps.receive(newer, me, "晚");
        ChatSteps.openChatTab(main);
        ListView list = (ListView) main.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王五", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("晚", ((TextView) row.findViewById(R.id.message)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(newer, chat.getStringExtra("userId"));

        row.findViewById(R.id.txv_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(newer));
    }
}
