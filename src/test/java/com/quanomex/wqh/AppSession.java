package com.quanomex.wqh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.login.LoginActivity;

import edu.hust.ui.base.XListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Test accounts: made on the replacement server, then logged in through the app's own login screen;
 * and the steps the tests share: following a started activity, reading a text, pulling a list to
 * refresh, posting as a user.
 */
public final class AppSession {

    public static final String PASSWORD = "secret1";
    /**
     * Phones signed up in this JVM, so logIn registers an account only once.
     */
    private static final Set<String> accounts = new HashSet<>();
    private static int next;

    private AppSession() {
    }

    /** A phone no other test in this JVM has used. */
    public static synchronized String newPhone() {
        // Example: the first call gives 13900000001.
        return String.format("139%08d", ++next);
    }

    /** Makes the account on the server, as the register screen would: an SMS code, then sign-up. */
    public static synchronized void signUp(String phone, String password) {
        // The SMS request makes the server hold a code, which lastSmsCode then reads back. The SMS
        // request must come first.
        post("/user/sms", "phone=" + phone);
        String code = TestServer.get().lastSmsCode(phone);
        // Only the password is encoded; the phone is digits only.
        ok(post("/user/signup", "phone=" + phone + "&code=" + code + "&password=" + encode(password)));
        accounts.add(phone);
    }

    /** Logs in through LoginActivity (signing up first if needed) and returns the main screen it starts. */
    public static ActivityController<MainScreenActivity> logIn(String phone) {
        if (!accounts.contains(phone)) signUp(phone, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.pass)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        // The login screen finishes itself once the server accepts the login. The intent it
        // started is the main screen's.
        assertTrue("logged in", TestServer.idleUntil(login::isFinishing, 10000));
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainScreenActivity.class, main).setup();
    }

    /** The intent the activity started last, checked to be for the expected one. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Reading takes the intent off the record, so each started intent is read once. With none
        // recorded this fails.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity the given one started last, built as the system would start it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return start(from, expected).get();
    }

    /** The same, as its controller. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A drag down from the top of the list, then a release. */
    public static void pullToRefresh(XListView list) {
        long t = SystemClock.uptimeMillis();
        // All three events share one time. The drag starts at y 10, near the list's top, and ends
        // 490px lower.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 500, 0));
    }

    /**
     * Posts the form to the server as the user with that phone (signed up already), with a login of
     * that user's own, or (phone null) as the app's logged-in user, with the app's session. Returns the
     * answer, which must be a success.
     */
    public static String postAs(String phone, String path, String form) {
        MyPreference pref = BangApplication.getApplication().myPreference;
        // The app's stored uid and token, used when phone is null.
        String session = "uid=" + pref.getUserId() + "&token=" + pref.getToken();
        if (phone != null) {
            // A direct server login for that user, which leaves the app's own session as it was.
            JsonObject user = JsonParser.parseString(post("/user/login", "phone=" + phone + "&password=" + PASSWORD))
                    .getAsJsonObject().getAsJsonObject("result");
            session = "uid=" + user.get("uid").getAsString() + "&token=" + user.get("token").getAsString();
        }
        // The form is sent as given after the session, so its values must already be URL-encoded.
        return ok(post(path, session + "&" + form));
    }

    private static String ok(String answer) {
        // Success means the answer holds "state":1 written exactly so, with no spaces.
        assertTrue(answer, answer.contains("\"state\":1"));
        return answer;
    }

    private static String post(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on an HTTP error status, so such answers also fail the test.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any network or HTTP error fails the test, with its cause.
            throw new AssertionError(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
