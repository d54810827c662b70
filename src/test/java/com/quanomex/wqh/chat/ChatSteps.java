package com.quanomex.wqh.chat;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.index.MainScreenActivity;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the chat tests do besides using the app: another user's doings, on the server and in the chat cloud. */
final class ChatSteps {

    private ChatSteps() {
    }

    /** Another user (already signed up) sets the name that the server's profile shows. */
    static void rename(String phone, String name) {
        try {
            JSONObject session = new JSONObject(post("/user/login", "phone=" + phone + "&password=" + AppSession.PASSWORD))
                    .getJSONObject("result");
            String answer = post("/user/edit", "uid=" + session.getString("uid") + "&token=" + session.getString("token")
                    + "&phone=" + phone + "&type=name&content=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
            assertTrue(answer, answer.contains("\"state\":1"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Another user sends a text message to the signed-in user (or to a group). */
    static void receive(String from, String to, String text) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setReceipt(to);
        message.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            public void onProgress(int progress, String status) {
            }
        });
    }

    /** Taps the main screen's third bottom item, the chat tab. */
    static void openChatTab(MainScreenActivity main) {
        ((ViewGroup) main.findViewById(R.id.bottom_item_vector)).getChildAt(2).performClick();
        TestServer.idleUntil(() -> false, 50);
    }

    private static String post(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
