package com.quanomex.wqh.chat;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.chat.ui.ChatUserInfoActivity;
import com.quanomex.wqh.index.MainScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the chat tests do besides using the app: another user's doings, on the server and in the chat cloud. */
final class ChatSteps {

    private ChatSteps() {
    }

    /** Another user signs up and sets the name that the server's profile shows. */
    static void signUp(String phone, String name) {
        AppSession.signUp(phone, AppSession.PASSWORD);
        // The name is URL-encoded because it goes into a form body, where an "&" or "=" in it
        // would otherwise split off extra fields.
        AppSession.postAs(phone, "/user/edit", "type=name&content=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
    }

    /** Another user sends a text message to the signed-in user (or to a group). */
    static EMMessage receive(String from, String to, String text) {
        return receive(from, to, EMMessage.Type.TXT, new TextMessageBody(text));
    }

    static EMMessage receive(String from, String to, EMMessage.Type type, MessageBody body) {
        // A send message with "from" set to another user, so the signed-in user gets it as an
        // incoming message.
        EMMessage message = EMMessage.createSendMessage(type);
        message.setFrom(from);
        message.setReceipt(to);
        message.addBody(body);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            public void onProgress(int progress, String status) {
            }
        });
        // Returned so a caller can match what arrives against what was sent.
        return message;
    }

    /** Signs another user in to the chat cloud, as that user's own device would (before the app's user logs in). */
    static void signIn(String user) {
        // onError never counts down, so a failed login shows up as the five-second timeout in the
        // await below.
        CountDownLatch done = new CountDownLatch(1);
        EMChatManager.getInstance().login(user, "CHAT_PASSWORD", new EMCallBack() {
            public void onSuccess() {
                done.countDown();
            }

            public void onError(int code, String error) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // An interrupted wait fails the test rather than passing silently.
            throw new AssertionError(e);
        }
    }

    /** Starts the user info screen as the contacts tab asked, once its profile has come. */
    static ChatUserInfoActivity userInfo(Intent intent) {
        ChatUserInfoActivity info = Robolectric.buildActivity(ChatUserInfoActivity.class, intent).setup().get();
        TextView name = (TextView) info.findViewById(R.id.name);
        // The name field is filled only when the profile answer arrives; an empty name after 10
        // seconds fails the test.
        assertTrue(TestServer.idleUntil(() -> name.getText().length() > 0, 10000));
        return info;
    }

    /** Taps the main screen's third bottom item, the chat tab. */
    static void openChatTab(MainScreenActivity main) {
        ((ViewGroup) main.findViewById(R.id.bottom_item_vector)).getChildAt(2).performClick();
        // The condition is never true, so this just runs the main loop for 50 ms to let the tab
        // switch settle; the result is ignored on purpose.
        TestServer.idleUntil(() -> false, 50);
    }

    /** Shows the chat tab's contacts: the title bar's second item. */
    static void openContacts(MainScreenActivity main) {
        main.findViewById(R.id.title_item_2).performClick();
        TestServer.idleUntil(() -> false, 50);
    }

    /** Opens the chat tab's pop-up menu (the title bar's right icon) and taps one of its items. */
    static void chatMenu(MainScreenActivity main, int item) {
        main.findViewById(R.id.right_half).performClick();
        // The pop-up menu is its own window, not part of the activity's view tree, so it is looked
        // up through the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        // The last view added is the newest window, the menu just opened.
        windows.get(windows.size() - 1).findViewById(item).performClick();
    }
}
