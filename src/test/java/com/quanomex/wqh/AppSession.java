package com.quanomex.wqh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Test accounts: made on the replacement server, then logged in through the app's own login screen. */
public final class AppSession {

    public static final String PASSWORD = "secret1";
    private static final Set<String> accounts = new HashSet<>();
    private static int next;

    private AppSession() {
    }

    /** A phone no other test in this JVM has used. */
    public static synchronized String newPhone() {
        return String.format("139%08d", ++next);
    }

    /** Makes the account on the server, as the register screen would: an SMS code, then sign-up. */
    public static synchronized void signUp(String phone, String password) {
        post("/user/sms", "phone=" + phone);
        String code = TestServer.get().lastSmsCode(phone);
        String answer = post("/user/signup", "phone=" + phone + "&code=" + code + "&password=" + encode(password));
        assertTrue(answer, answer.contains("\"state\":1"));
        accounts.add(phone);
    }

    /** Logs in through LoginActivity (signing up first if needed) and returns the main screen it starts. */
    public static ActivityController<MainScreenActivity> logIn(String phone) {
        if (!accounts.contains(phone)) signUp(phone, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.pass)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        assertTrue("logged in", TestServer.idleUntil(login::isFinishing, 10000));
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainScreenActivity.class, main).setup();
    }

    private static String post(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
