/*
 * Starts MainActivity against LocalSite, whose update page lists a dead domain before the site
 * root, and checks where the activity ends up. The cases: the first unblocked domain with its
 * session cookies; an APK install for a higher version code; no install when the download fails;
 * the landing page when offline.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Saved so tearDown can undo the ExceptionHandler that each onCreate installs.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private LocalSite site;

    @Before
    public void setUp() throws Exception {
        // Tasks run inline, and idling the main looper delivers their results to the activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        site = new LocalSite().page("/version.aspx", "1").page("/unblocker.apk", "APK");
        site.cookies.add("sbtssid=s1; Path=/");
        site.cookies.add("firstrequest=1; Path=/");
        // Drops PreferencesHelper's cached domain list so each test reads stored preferences
        // rather than an earlier test's list.
        PreferencesHelper.mDomainList = null;
        // The stored working URL points where nothing answers, so the activity must move off it.
        PreferencesHelper.setWorkingURL(context, LocalSite.deadUrl());
        PreferencesHelper.setUpdateURL(context, site.url("/update.xml"));
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        site.close();
    }

    private MainActivity start(int versionCode) throws Exception {
        // versionCode decides whether the page offers an update; endOfLife 0 keeps the end-of-life
        // path out of the way.
        site.page("/update.xml", "<Version><versionCode>" + versionCode + "</versionCode><endOfLife>0</endOfLife>"
                + "<latestVerURL>" + site.url("/unblocker.apk") + "</latestVerURL></Version>"
                + "<Domains><Domain>" + LocalSite.deadUrl() + "</Domain><Domain>" + site.url("/") + "</Domain></Domains>");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the queued task results, including those of tasks that earlier results start.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String shownUrl(MainActivity activity) {
        // The content view is the WebView that onCreate created; its shadow records the last URL
        // loaded.
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheFirstUnblockedDomainWithItsSessionCookies() throws Exception {
        MainActivity activity = start(BuildConfig.VERSION_CODE);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // The dead domain is skipped, and the site root is both shown and stored as the working
        // URL.
        assertEquals(site.url("/"), shownUrl(activity));
        assertEquals(site.url("/"), PreferencesHelper.getWorkingURL(context));
        String cookies = CookieManager.getInstance().getCookie(site.url("/"));
        assertTrue(cookies, cookies.contains("sbtssid=s1") && cookies.contains("firstrequest=1"));
    }

    @Test
    public void higherVersionCodeEndsInTheInstallIntent() throws Exception {
        MainActivity activity = start(BuildConfig.VERSION_CODE + 1);
        // The downloaded file holds the page served at /unblocker.apk.
        File apk = new File(activity.getFilesDir(), ApkUpdateAsyncTask.APP_APK_NAME);
        assertEquals("APK", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent points at a content URI for the downloaded file, not at a file path.
        assertEquals("content://com.india.tencric.android.provider/files/unblocker.apk", String.valueOf(install.getData()));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LogUtil.TAG);
        // The last tagged log line comes from onTaskCompleted(true).
        assertEquals("APK update started its install", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void failedApkDownloadStartsNoInstall() throws Exception {
        // The APK path now answers 404.
        site.pages.remove("/unblocker.apk");
        MainActivity activity = start(BuildConfig.VERSION_CODE + 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LogUtil.TAG);
        assertEquals("APK update failed", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void offlineStartShowsTheLandingPageAndStoresTheDefaultUpdateUrl() throws Exception {
        // With no stored update URL, the activity stores the resource default. With no network,
        // ReadUpdatePage never runs, so the working URL stays null and the landing page is shown.
        PreferencesHelper.setUpdateURL(context, null);
        PreferencesHelper.setWorkingURL(context, null);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = start(BuildConfig.VERSION_CODE);
        assertEquals(new BrandFalvorSettings().getLandingPageURL(), shownUrl(activity));
        assertEquals(context.getString(R.string.update_url), PreferencesHelper.getUpdateURL(context));
        assertNull(PreferencesHelper.getWorkingURL(context));
    }
}
