package com.quanomex.wqh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanomex.wqh.utils.HttpUtils_2;

import backend.BackendServer;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The replacement backend for tests: started once, and InterFaceUrls' setting (wqh.base_url) set
 * to it. Call {@link #get()} before the app first reaches InterFaceUrls, e.g. in @BeforeClass.
 */
public final class TestServer {

    /**
     * Started in the class initializer, so it runs once per JVM, on first use of TestServer.
     */
    private static final BackendServer SERVER = BackendServer.startShared();

    static {
        // Set right after start-up, so anything that reads it after get() sees this server.
        System.setProperty("wqh.base_url", SERVER.baseUrl());
    }

    private TestServer() {
    }

    public static BackendServer get() {
        return SERVER;
    }

    /** Runs the main looper until every request handed to loopj so far has ended (true), or timeoutMs has passed. */
    public static boolean idleUntilRequestsEnd(long timeoutMs) {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) HttpUtils_2.getClient().getThreadPool();
        // True when as many tasks have completed as were ever submitted, so nothing is queued or
        // running.
        return idleUntil(() -> requests.getCompletedTaskCount() == requests.getTaskCount(), timeoutMs);
    }

    /**
     * Runs the (paused) main looper, where loopj hands its answers, until the condition holds
     * (true) or timeoutMs has passed (false).
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs everything queued on the paused main looper now, including answers that loopj
            // threads have posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // Gives the background threads time to run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
