/*
 * Robolectric tests of LoginActivity and RegisterActivity against the TestServer. The helpers type
 * text into fields, click and wait for a toast, follow a login-screen link into the register
 * screen, and run a full sign-up that reads the SMS code the server recorded for the phone. Tests
 * cover new users (extra_type 0), password reset (1), the field checks of both screens, the
 * 60-second code countdown, and a successful login setting MyPreference and the EMChatManager
 * current user.
 */
package com.quanomex.wqh.login;

import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.index.MainScreenActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The login screen, and from it the register screen: new user (extra_type 0) and forgot password (1). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /**
     * setText goes through the TextView, so the field's input filters and watchers apply, as the
     * password test relies on when a space is typed.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void clickAndWaitForToast(Activity a, int id, String toast) {
        a.findViewById(id).performClick();
        // The toast text doubles as the failure message; the wait passes as soon as the latest
        // toast matches, so two calls in a row must expect different texts or the earlier toast
        // would satisfy the later one.
        assertTrue(toast, TestServer.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The register screen that the login screen's link starts, with the extra it sends. */
    private static RegisterActivity register(LoginActivity login, int link, int type) {
        login.findViewById(link).performClick();
        // This consumes the intent the link started; the default of -1 makes a missing extra fail
        // against either 0 or 1.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(type, started.getIntExtra("extra_type", -1));
        // Building the register screen from that same intent gives it the extras the login screen
        // actually sent.
        return Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
    }

    /** Asks for the code and signs up (or resets) with it; the login screen closes, the main screen opens. */
    private static void signUp(LoginActivity login, RegisterActivity reg, String phone, String password) {
        type(reg, R.id.phone, phone);
        reg.findViewById(R.id.validate_text).performClick();
        // The code is read from the server's record for this phone only after a request has put
        // one there, polling for up to 10 s.
        assertTrue(TestServer.idleUntil(() -> TestServer.get().lastSmsCode(phone) != null, 10000));
        type(reg, R.id.validate_num, TestServer.get().lastSmsCode(phone));
        type(reg, R.id.pass, password);
        reg.findViewById(R.id.register_btn).performClick();
        assertTrue(TestServer.idleUntil(reg::isFinishing, 10000));
        started(reg, MainScreenActivity.class);
        // The login screen is closed by work posted to the main looper, so the looper is drained
        // before its finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        MyPreference pref = BangApplication.getApplication().myPreference;
        assertTrue(pref.getHasLogin());
        assertEquals(phone, pref.getTelNumber());
        assertEquals(phone, EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void newUserSignsUpWithSmsCodeAndIsLoggedIn() {
        BangApplication.getApplication().myPreference.setHasLogin(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity reg = register(login, R.id.new_user, 0);
        assertEquals(reg.getString(R.string.register_prompt), text(reg, R.id.title));
        signUp(login, reg, AppSession.newPhone(), "abc123");
    }

    @Test
    public void forgotPasswordResetsItWithSmsCode() {
        String phone = AppSession.newPhone();
        // The account exists with oldpass1 before the reset, so a later login with
        // AppSession.PASSWORD can only succeed if the reset changed it.
        AppSession.signUp(phone, "oldpass1");
        BangApplication.getApplication().myPreference.setHasLogin(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity reg = register(login, R.id.forget, 1);
        assertEquals(reg.getString(R.string.forget_title), text(reg, R.id.title));
        assertEquals(reg.getString(R.string.forget_reset), text(reg, R.id.register_btn));
        // In reset mode the agreement text is hidden, along with the different title and button
        // text checked above.
        assertEquals(View.GONE, reg.findViewById(R.id.text_agreement).getVisibility());
        signUp(login, reg, phone, AppSession.PASSWORD);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.phone, phone);
        type(again, R.id.pass, AppSession.PASSWORD);
        again.findViewById(R.id.login).performClick();
        assertTrue("the new password logs in", TestServer.idleUntil(again::isFinishing, 10000));
    }

    @Test
    public void registerRefusesEmptyOrWrongFieldsAndCountsDownTheCode() {
        // Built straight from an intent with extra_type 0, with no login screen; each click below
        // passes one check and then trips the next.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("extra_type", 0)).setup().get();
        clickAndWaitForToast(reg, R.id.validate_text, "请填写手机号");
        type(reg, R.id.phone, "12345");
        clickAndWaitForToast(reg, R.id.validate_text, "请输入正确的手机号");
        clickAndWaitForToast(reg, R.id.register_btn, "请填写验证码");
        type(reg, R.id.validate_num, "000000");
        clickAndWaitForToast(reg, R.id.register_btn, "请填写密码");
        type(reg, R.id.pass, "abc 12");
        // The space is dropped on entry, leaving five characters, so the length check rejects the
        // password.
        assertEquals("abc12", text(reg, R.id.pass));
        clickAndWaitForToast(reg, R.id.register_btn, "密码长度不能少于6位");
        type(reg, R.id.pass, "abc123");
        type(reg, R.id.phone, AppSession.newPhone());
        // The code 000000 was never issued for this new phone, so the server answers with the
        // wrong-code toast and the screen stays open.
        clickAndWaitForToast(reg, R.id.register_btn, "验证码错误");
        assertFalse(reg.isFinishing());

        View getCode = reg.findViewById(R.id.validate_text);
        clickAndWaitForToast(reg, R.id.validate_text, "验证码已发送");
        assertFalse(getCode.isEnabled());
        assertEquals("60秒后重新获取", text(reg, R.id.validate_text));
        // The button reads 60 seconds after the code is sent; 61 seconds of simulated time passes
        // the end of the countdown, re-enabling it and restoring its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals(reg.getString(R.string.register_get_validate_num), text(reg, R.id.validate_text));
    }

    @Test
    public void loginRefusesEmptyOrShortFieldsShowsServerMsgThenLogsIn() {
        String phone = AppSession.newPhone();
        AppSession.signUp(phone, AppSession.PASSWORD);
        BangApplication.getApplication().myPreference.setHasLogin(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickAndWaitForToast(login, R.id.login, "请填写账号");
        type(login, R.id.phone, phone);
        // Typing the phone makes the xha view visible.
        assertEquals(View.VISIBLE, login.findViewById(R.id.xha).getVisibility());
        clickAndWaitForToast(login, R.id.login, "请填写密码");
        type(login, R.id.pass, "12345");
        clickAndWaitForToast(login, R.id.login, "密码长度不能少于6位");
        // The password wrong12 has seven characters and passes the local length check, so this
        // toast comes from the server's refusal.
        type(login, R.id.pass, "wrong12");
        clickAndWaitForToast(login, R.id.login, "密码错误");
        assertFalse(login.isFinishing());

        type(login, R.id.pass, AppSession.PASSWORD);
        login.findViewById(R.id.login).performClick();
        assertTrue(TestServer.idleUntil(login::isFinishing, 10000));
        started(login, MainScreenActivity.class);
        MyPreference pref = BangApplication.getApplication().myPreference;
        assertTrue(pref.getHasLogin());
        assertEquals(phone, pref.getTelNumber());
        assertEquals(phone, EMChatManager.getInstance().getCurrentUser());
    }
}
