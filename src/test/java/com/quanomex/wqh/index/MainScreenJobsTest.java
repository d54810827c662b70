/*
 * Robolectric tests that log in through AppSession against the TestServer and then drive
 * MainScreenActivity: its bottom tabs and title bar, the profile it loads into MyPreference, the
 * back dialog, the redirect to login when the session is gone, chat disconnects and the update
 * prompt. The helpers content and tab read the fragment in R.id.id_content and switch tabs. Tests
 * share static state across the JVM: the application's MyPreference, the latest dialog recorded by
 * ShadowAlertDialog, and UpdateChecker's showLock, which one test sets by reflection.
 */
package com.quanomex.wqh.index;

import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.chat.ui.ChatAddFriendsActivity;
import com.quanomex.wqh.chat.ui.ChatMainActivity;
import com.quanomex.wqh.circle.CircleMainActivity;
import com.quanomex.wqh.circle.CircleSendActivity;
import com.quanomex.wqh.login.LoginActivity;
import com.quanomex.wqh.mall.MallMainActivity;
import com.quanomex.wqh.setting.SettingMainActivity;
import com.quanomex.wqh.shop.GoodsListing;
import com.quanomex.wqh.update.UpdateChecker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The main screen as the app opens it after login: tabs, title bar, profile, back, logout, update. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @BeforeClass
    public static void server() {
        // The returned instance is discarded, so only the side effect of this call, made once
        // before any test, matters here.
        TestServer.get();
    }

    private static Object content(MainScreenActivity main) {
        // Returns whatever fragment currently fills the content area; callers only test its type
        // with instanceof, so Object is enough.
        return main.getSupportFragmentManager().findFragmentById(R.id.id_content);
    }

    private static void tab(MainScreenActivity main, int index) {
        ((LinearLayout) main.findViewById(R.id.bottom_item_vector)).getChildAt(index).performClick();
        // The click's work, such as a fragment transaction commit, is posted to the main looper;
        // without draining it here, content() would still return the previous tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomTabsSwitchFragmentsAndTitleBar() {
        // The first tab, index 0, is what the screen shows right after login, so no tab() call
        // precedes these checks.
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        View bar = main.mTitleBar;
        assertTrue(content(main) instanceof MallMainActivity);
        assertEquals("微企汇", text(bar, R.id.title));
        bar.findViewById(R.id.left_half).performClick();
        started(main, SettingMainActivity.class);

        tab(main, 1);
        assertTrue(content(main) instanceof GoodsListing);
        TextView category = (TextView) bar.findViewById(R.id.right_text);
        assertEquals("分类", category.getText().toString());
        category.performClick();
        // The latest popup is the one just opened; finding layout_5 in it confirms it is the
        // category menu and not some earlier popup.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertTrue(menu.getContentView().findViewById(R.id.layout_5) != null);

        tab(main, 2);
        assertTrue(content(main) instanceof ChatMainActivity);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.title_tab).getVisibility());
        bar.findViewById(R.id.right_half).performClick();
        PopupWindow chatMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // layout_1 is the chat menu's entry that is expected to open the add-friends screen.
        chatMenu.getContentView().findViewById(R.id.layout_1).performClick();
        started(main, ChatAddFriendsActivity.class);

        tab(main, 3);
        assertTrue(content(main) instanceof CircleMainActivity);
        bar.findViewById(R.id.right_half).performClick();
        started(main, CircleSendActivity.class);
    }

    @Test
    public void profileFromServerIsSavedInPreferences() {
        String phone = AppSession.newPhone();
        AppSession.logIn(phone);
        // Stale values are planted that differ from what the server returns for a new account, so
        // a change proves the screen overwrote them.
        MyPreference pref = BangApplication.getApplication().myPreference;
        pref.setCity("旧城市");
        pref.setValidateStatus(5);
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        // Polls up to 5000 ms until the status goes from the planted 5 to the server's 0, then
        // checks that the planted city was replaced with an empty one.
        assertTrue(TestServer.idleUntil(() -> pref.getValidateStatus() == 0, 5000));
        assertEquals("", pref.getCity());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出微企汇吗？", shadowOf(ask).getMessage().toString());
        // The negative button must close the dialog and leave the activity running; the looper is
        // drained so the dismissal has run before isShowing is read.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // A second back press gives a fresh dialog, and its positive button is what finishes the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        AppSession.logIn(AppSession.newPhone());
        // Login is done first and only the flag is cleared afterwards, so the screen built next
        // finishes in setup and starts LoginActivity.
        BangApplication.getApplication().myPreference.setHasLogin(false);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertTrue(main.isFinishing());
        started(main, LoginActivity.class);
    }

    @Test
    public void chatDisconnectLogsOutOnlyForAnotherDeviceOnTheLiveScreen() {
        ActivityController<MainScreenActivity> closed = AppSession.logIn(AppSession.newPhone());
        // The first screen is taken through pause, stop and destroy so the later disconnect can
        // show that a destroyed screen does not react.
        closed.pause().stop().destroy();
        ActivityController<MainScreenActivity> main = AppSession.logIn(AppSession.newPhone());
        EMChatManager.getInstance().dropConnectionForTest(-1003); // the network gone for a moment
        // The pause and resume cycle after the transient drop must not finish the live screen.
        main.pause().resume();
        assertFalse(main.get().isFinishing());
        EMChatManager.getInstance().dropConnectionForTest(-1014); // the account signed in on another device
        started(main.get(), LoginActivity.class);
        // The destroyed screen must have started nothing, so only the live one answers the
        // other-device drop.
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    /** The update prompt that appears after the given one. */
    private static AlertDialog updatePrompt(AlertDialog earlier) {
        // Waits up to 5000 ms for a dialog that is not the given one (compared by identity, with
        // null meaning none yet) and whose message carries the release-note text.
        assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != earlier
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("修复已知问题"), 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startOffersNewerVersionForDownload() throws Exception {
        // The prompt shows once until it is answered or backed out of; earlier main screens in this
        // JVM may hold it.
        Field lock = UpdateChecker.class.getDeclaredField("showLock");
        // showLock is static, so it is set to true before this test's first login rather than left
        // at whatever earlier tests in the JVM made it.
        lock.setAccessible(true);
        lock.set(null, true);
        AppSession.logIn(AppSession.newPhone());
        AlertDialog backedOut = updatePrompt(null);
        // Backing out of the first prompt; the prompt on the second login below shows that backing
        // out lets a new prompt appear.
        backedOut.onBackPressed();
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        // Accepting the second prompt starts the download, whose dialog then becomes the latest
        // one.
        updatePrompt(backedOut).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下载新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // the download completes and the file goes to the installer
        assertTrue(TestServer.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
    }
}
