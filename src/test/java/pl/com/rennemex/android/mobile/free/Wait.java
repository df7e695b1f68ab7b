package pl.com.rennemex.android.mobile.free;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Lets AsyncTasks, loaders and broadcasts run until a condition holds (10 s at most). */
final class Wait {
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Robolectric keeps static state between tests: the database helper and the page server. A
     * task or loader still running would reopen this test's database for the next test, so they
     * finish first.
     */
    static void cleanUp(MainActivity main) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> {
            Thread.sleep(25);
            return pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
        if (main != null && main.httpServerThread != null && main.httpServerThread.getHttpServerSocket() != null)
            main.httpServerThread.getHttpServerSocket().close();
        java.lang.reflect.Field f = pl.com.rennemex.android.dgcs.DatabaseSchema.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null)
            ((pl.com.rennemex.android.dgcs.DatabaseSchema) f.get(null)).close();
        f.set(null, null);
    }

    static void idle() throws Exception {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
