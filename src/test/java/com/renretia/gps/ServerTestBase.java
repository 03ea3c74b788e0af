/*
 * Runs every server-backed test between startServer and stopServer. startServer brings up a fresh
 * replacement server on a free port, points the app's preferences at it and installs an AsyncTask
 * executor that counts the app's tasks. Subclasses call signIn to get a session, then drive
 * screens with tap, longPress and idleUntil, which advance the paused main looper while background
 * tasks run on real threads. stopServer waits for the count to reach zero, then stops the server
 * and clears the cookie handler, the asset cache and the snackbar manager's current entry, so
 * nothing leaks into the next test.
 */
package com.renretia.gps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import java.net.CookieHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.data.AssetRegistry;
import app.data.ServerClient;
import server.ReplacementServer;

/** Starts the replacement server on a free loopback port, points the app at it and signs in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ReplacementServer server;
    protected Context app;
    /** The app's background tasks still running. */
    private static final AtomicInteger running = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Razorpay's Checkout.open() parks a task on the serial executor for good: all tasks run on the pool, and the
        // app's own are counted until they end
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The caller's stack at submission decides: tasks queued from that library's frames go
            // to the pool uncounted, so stopServer never waits on a task that does not end.
            if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().startsWith("com.razorpay")))) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                return;
            }
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // Port 0 asks for any free port, so repeated runs do not collide on a fixed one.
        server = new ReplacementServer(0).start();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before any screen reads it.
        prefs().edit().putString("server_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() throws InterruptedException {
        // A task that outlives its test would hand its result (a toast, a list) to the next test's main looper: each is
        // let end here, and what it posted is dropped with this test's looper
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms; after 10 s the test fails rather than let the task run on into the
        // next test.
        while (running.get() > 0) {
            if (System.currentTimeMillis() > end) fail("a background task still runs 10 s after the test");
            Thread.sleep(10);
        }
        server.stop();
        // Removes the process-wide cookie handler, so the next test starts with none installed and
        // none of this test's cookies.
        CookieHandler.setDefault(null);
        AssetRegistry.clearCache();
        // a snackbar left current would queue the next test's first one, which the (static) manager holds only weakly
        ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "getInstance"), "currentSnackbar", null);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
    }

    /** Signs in as LoginActivity does: the login post, the user name kept, then PostLoginTask's sync. */
    protected void signIn(String username, String password) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("username", username));
        params.add(new Pair<>("password", password));
        ServerClient.sendRequest(app, "https://tracking.example", "/json/login/", "POST", params);
        // Stored with commit, so it is readable before the sync below and before any activity
        // starts.
        prefs().edit().putString("username", username).commit();
        ServerClient.syncCustomerInfoWithPerms(app);
    }

    /** A task's work is over, as the user sees it, when its progress dialog (the dialog shown last) is gone. */
    public static boolean loaded() {
        // Needs a dialog to have been shown in this test; with none, getLatestDialog gives null
        // and this throws.
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    /** A finger's tap on a list row, scrolled into view; the next tap comes later than a double tap would. */
    public static void tap(RecyclerView list, int position) {
        touch(list, position, 50);
    }

    public static void longPress(RecyclerView list, int position) {
        // Holds the press 100 ms past the long-press timeout; with a 400 ms timeout the finger
        // stays down 500 ms.
        touch(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(RecyclerView list, int position, long duration) {
        // Scrolling and then idling 100 ms lets the list lay the row out, so findViewByPosition
        // finds it.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock between down and up is what lets delayed callbacks, such as the
        // long-press check, fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_UP, x, y, 0));
        // With a 300 ms double-tap timeout, this idles 400 ms after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each pass runs what is due on the main looper, checks the condition, then sleeps 10
            // ms so background threads can post their results; the whole wait is capped at 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
