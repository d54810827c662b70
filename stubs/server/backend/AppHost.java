/*
 * The host's part of the start command (mvn -q test -Dtest=AppHost): starts the replacement server
 * on 127.0.0.1 with its data file, points the app's base URL (wqh.base_url) at it, starts the
 * launcher activity that the manifest names under Robolectric, follows the activities the app
 * starts and prints each screen it reaches: its activity and visible text, a paged view page by
 * page. -Dhost.click=id,... clicks the views of those id names when they appear.
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final BackendServer SERVER = BackendServer.start();

    static {
        System.setProperty("wqh.base_url", SERVER.baseUrl());
    }

    private final List<String> clicks = new ArrayList<>(
            Arrays.asList(System.getProperty("host.click", "").split(",")));

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(next, 0).get(0).activityInfo;
        next.setClassName(app, launcher.name);
        System.out.println("server " + SERVER.baseUrl());
        while (next != null) {
            Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            show(a, app);
            next = waitForNext(app);
        }
        SERVER.stop();
    }

    /** Prints the screen (each page of a paged view) and clicks the named views that are shown. */
    private void show(Activity a, Application app) {
        View root = a.getWindow().getDecorView();
        print(a, root);
        ViewPager pager = find(root, ViewPager.class);
        for (int i = 1; pager != null && i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            print(a, root);
        }
        for (Iterator<String> it = clicks.iterator(); it.hasNext();) {
            String name = it.next();
            View v = name.isEmpty() ? null
                    : a.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            if (v == null || !v.isShown()) continue;
            it.remove();
            System.out.println("  click " + name);
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper (its clock too) until the app starts an activity, for up to 3 s. */
    private static Intent waitForNext(Application app) {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void print(Activity a, View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("screen " + a.getClass().getName() + ":" + text);
    }

    private static void collect(View v, StringBuilder text) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = TextUtils.isEmpty(t.getText()) ? t.getHint() : t.getText();
            if (!TextUtils.isEmpty(s)) text.append(" [").append(s).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text);
        }
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
