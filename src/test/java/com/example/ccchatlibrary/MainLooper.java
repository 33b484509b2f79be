package com.example.ccchatlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the paused main looper until a callback has come, bounded in time.
 */
public final class MainLooper {
    private MainLooper() {
    }

    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // 15000 ms bound. After that an AssertionError ends the wait.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so a callback that has already come returns without
        // idling.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callback in time");
            }
            // The sleep gives OkHttp's own threads time to post their results before the paused
            // main looper runs what they queued.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
