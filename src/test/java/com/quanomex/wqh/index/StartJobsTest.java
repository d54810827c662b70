/*
 * Robolectric tests of the start chain: AppEnterActivity finishes and starts SplashActivity, which
 * moves on after a short delay to the intro PromptActivity, LoginActivity or MainScreenActivity
 * depending on the PREFERENCE_PROMPT_SHOW flag in the "default" preferences and MyPreference's
 * login flag. The splash helper builds the entry page and advances time past the splash. A
 * separate test checks that an uncaught exception reopens the splash and kills the process.
 */
package com.quanomex.wqh.index;

import static com.quanomex.wqh.AppSession.next;
import static com.quanomex.wqh.AppSession.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.UnCatchException;
import com.quanomex.wqh.login.LoginActivity;
import com.quanomex.wqh.utils.PreferenceUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;

/** Start: entry page, splash, the first run's intro, then the login or (logged in) the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static SplashActivity splash() {
        // The entry page must finish at setup and hand over to the splash, which the next call
        // returns.
        AppEnterActivity enter = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
        assertTrue(enter.isFinishing());
        SplashActivity splash = next(enter, SplashActivity.class);
        // Advances the paused main looper by one second of simulated time, so a step the splash
        // posted with a delay of up to that long runs before callers read the next started
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    @Test
    public void aCrashReopensTheSplash() throws Exception {
        // The handler keeps the first context it is given: start as a new process would.
        Field kept = UnCatchException.class.getDeclaredField("handler");
        kept.setAccessible(true);
        // Clearing the static handler and rerunning onCreate makes the application install a new
        // handler tied to the current test's context.
        kept.set(null, null);
        BangApplication.getApplication().onCreate();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // Joining waits for the thread to die, so the uncaught-exception handler has run before
        // the started activity and the process kill are checked.
        crashing.join();
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void firstRunShowsSplashThenIntroPagesThenLogin() {
        BangApplication.getApplication().myPreference.setHasLogin(false);
        // The prompt flag is not cleared in this test and is read with a default of true, so the
        // splash goes to the intro; the first page's indicator starts selected.
        PromptActivity prompt = next(splash(), PromptActivity.class);
        assertTrue(prompt.findViewById(R.id.guide_index1).isSelected());

        ViewPager pages = (ViewPager) prompt.findViewById(R.id.guide_container);
        // Item 2 is the third page, so guide_index3 becomes selected and guide_index1 loses its
        // selection.
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.findViewById(R.id.guide_index3).isSelected());
        assertFalse(prompt.findViewById(R.id.guide_index1).isSelected());

        prompt.findViewById(R.id.experience).performClick();
        assertTrue(prompt.isFinishing());
        next(prompt, LoginActivity.class);
        // Reading with a default of true means false can only come from the intro having written
        // it when the button was pressed.
        assertFalse(PreferenceUtil.getInstance("default").getBool(PromptActivity.PREFERENCE_PROMPT_SHOW, true));

        // opened with a destination, the intro goes there instead
        Intent destination = new Intent(prompt, MainScreenActivity.class);
        // The redirect intent wraps the destination, so the same button on the last page starts
        // MainScreenActivity instead of LoginActivity.
        prompt = Robolectric.buildActivity(PromptActivity.class, PromptActivity.obtainRedirectIntent(prompt, destination)).setup().get();
        ((ViewPager) prompt.findViewById(R.id.guide_container)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        prompt.findViewById(R.id.experience).performClick();
        started(prompt, MainScreenActivity.class);
    }

    @Test
    public void laterRunsGoToLoginOrWhenLoggedInToMainScreen() {
        // With the flag off, the intro is skipped and only the login flag picks where the splash
        // goes.
        PreferenceUtil.getInstance("default").putBool(PromptActivity.PREFERENCE_PROMPT_SHOW, false);
        BangApplication.getApplication().myPreference.setHasLogin(false);
        started(splash(), LoginActivity.class);

        BangApplication.getApplication().myPreference.setHasLogin(true);
        started(splash(), MainScreenActivity.class);
    }
}
