/*
 * Exercises both crash paths of ExceptionHandler. The plain path passes the crash on to the
 * wrapped default handler and starts LoggerService, which mails the stored report once and then
 * finds nothing more. The alert path shows a dialog whose Report button mails the trace and then
 * exits the process; the test blocks that exit with a security manager. A third test checks that
 * LogUtil's levels reach Android's log.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Collects whatever the wrapped default handler receives, to prove whether the crash was
     * passed on.
     */
    private final List<Throwable> handledByDefault = new ArrayList<Throwable>();

    @Test
    public void crashReportIsMailedByTheLoggerService() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the last send time so the not-null check further down proves this run stored it.
        PreferencesHelper.setLastLogTime(app, null);
        RuntimeException crash = new RuntimeException("boom");

        new ExceptionHandler(app, (thread, ex) -> handledByDefault.add(ex)).uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), handledByDefault);
        // The handler must have asked to start LoggerService; Robolectric records that intent
        // rather than running the service.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(LoggerService.class.getName(), serviceIntent.getComponent().getClassName());

        // Runs onStartCommand with start id 1 while the report written by the handler is still on
        // disk.
        LoggerService service = Robolectric.buildService(LoggerService.class, serviceIntent).create().startCommand(0, 1).get();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Android Wrapper Crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stored report begins with the handler's message line, followed by the stack trace
        // rejoined with newlines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Crash Report\njava.lang.RuntimeException: boom\n"));
        assertFalse(new File(app.getFilesDir(), LogUtil.LOG_FILE_NAME).exists());
        assertNotNull(PreferencesHelper.getLastLogTime(app));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A second start, with id 2, finds that the first start deleted the file.
        Robolectric.buildService(LoggerService.class, serviceIntent).create().startCommand(0, 2);
        assertNull("nothing stored, nothing mailed", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alertOffersAReportByMail() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new ExceptionHandler(activity, (thread, ex) -> handledByDefault.add(ex))
                .handleUncaughtExceptionWithAlert(Thread.currentThread(), new IllegalStateException("boom"));

        // The dialog appears asynchronously, so the test polls up to 100 times, 50 ms apart, about
        // five seconds in all.
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(50);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue("the dialog ends the process, not the default handler", handledByDefault.isEmpty());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("java.lang.IllegalStateException: boom"));
        // "Report" ends the process after it sends the mail: keep the test's process alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Intent mail = null;
        try {
            assertEquals("Report", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The mail intent is polled for in the same way, for up to about five seconds.
            for (int i = 0; i < 100 && mail == null; i++) {
                Thread.sleep(50);
                mail = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            // Removed in finally so a failed assertion cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void logLinesReachAndroidLog() {
        ShadowLog.clear();
        IllegalStateException failure = new IllegalStateException("x");
        LogUtil.writeDebugLog("debug line");
        LogUtil.writeInfoLog("info line");
        LogUtil.writeExceptionLog("exception line", failure);

        // Exactly three lines must carry the tag, since clear() emptied the log first.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LogUtil.TAG);
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("debug line", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals(failure, logs.get(2).throwable);
    }
}
