package il.co.ixmemex.apkit.BetRallyApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app in its host, Robolectric, against the site named by -Dsite (the stand-in in
 * stubs/), and prints what the app did. Its name keeps it out of the plain test run:
 * mvn -q test -Dtest=RunApp -Dsite=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.setUpdateURL(app, System.getProperty("site", "http://127.0.0.1:8080") + "/update.xml");
        // The host runs each task where it is started and then delivers its result on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String shown = shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
        System.out.println("WebView shows:    " + shown);
        System.out.println("working URL:      " + PreferencesHelper.getWorkingURL(app));
        System.out.println("domain list:      " + Arrays.toString(PreferencesHelper.getDomainList(app)));
        System.out.println("site cookies:     " + CookieManager.getInstance().getCookie(shown));
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
             intent = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started activity: " + intent + " data=" + intent.getData());
        }
    }
}
