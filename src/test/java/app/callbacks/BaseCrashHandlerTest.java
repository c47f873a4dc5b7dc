/*
 * Checks the app's two crash handlers with SOCKS5 auto start on. An OutOfMemoryError, thrown
 * directly or as a cause, kills the process and leads to a restart with the |socks5| command. Any
 * other throwable goes to the previous handler and starts no service. The default handler is put
 * back and the setting cleared after the test.
 */
package app.callbacks;

import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import cn.lanvinia.proxyevery.MainApp;
import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BaseCrashHandlerTest {
    private final MainApp app = MainApp.instance;
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        PreferenceHelper.putBoolean(app, "key_socks5_auto", false);
    }

    @Test
    public void outOfMemoryOnEitherSideRestartsFromTheOtherAndOtherCrashesGoOn() {
        PreferenceHelper.putBoolean(app, "key_socks5_auto", true);
        // Half a second of looper time lets the app install mainCrashHandler as the default
        // handler.
        idle(500);
        assertSame(app.mainCrashHandler, Thread.getDefaultUncaughtExceptionHandler());

        app.mainCrashHandler.uncaughtException(Thread.currentThread(), new OutOfMemoryError());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        idle(1000);
        assertEquals("|socks5|", shadowOf(app).getNextStartedService().getStringExtra("command"));

        // An OutOfMemoryError wrapped as the cause still counts as out of memory.
        app.coreCrashHandler.uncaughtException(Thread.currentThread(), new RuntimeException(new OutOfMemoryError()));
        idle(1000);
        assertEquals("|socks5|", shadowOf(app).getNextStartedService().getStringExtra("command"));

        Throwable[] passed = new Throwable[1];
        // Replacing previousHandler records the throwable that is passed on, instead of letting it
        // crash the test.
        app.coreCrashHandler.previousHandler = (thread, e) -> passed[0] = e;
        IllegalStateException other = new IllegalStateException();
        app.coreCrashHandler.uncaughtException(Thread.currentThread(), other);
        idle(1000);
        assertSame(other, passed[0]);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
