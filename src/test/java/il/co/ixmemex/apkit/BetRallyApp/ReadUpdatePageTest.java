/*
 * Runs ReadUpdatePage against LocalSite and records each callback as one string. The cases: a
 * blocked working URL moves to the first unblocked stored domain; with no stored domains, the
 * resource list is used and stored; an unchanged working URL gives no callback. The update page's
 * domains are stored, a higher version code calls back with the APK URL, and end of life wins over
 * an update.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReadUpdatePageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<String>();
    private LocalSite site;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the stored working URL and the cached domain list so each test starts from stored
        // preferences alone.
        PreferencesHelper.setWorkingURL(context, null);
        PreferencesHelper.mDomainList = null;
        site = new LocalSite().page("/version.aspx", "1");
        PreferencesHelper.setUpdateURL(context, site.url("/update.xml"));
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    /**
     * Each callback becomes a string such as "url blocked=true update=false noPending=true", so
     * one equality check covers all the flags.
     */
    private void run(IBlockStrategy blockStrategy, boolean consumeUpdatePage) {
        new ReadUpdatePage(context, (url, isBlocked, isUpdate, isNoPendingUpdate) ->
                calls.add(url + " blocked=" + isBlocked + " update=" + isUpdate + " noPending=" + isNoPendingUpdate),
                blockStrategy, consumeUpdatePage).execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the update page: version code, end-of-life flag and page, APK URL, and one domain,
     * the site root.
     */
    private void updatePage(int versionCode, int endOfLife) {
        site.page("/update.xml", "<?xml version=\"1.0\" ?><Version><versionCode>" + versionCode + "</versionCode>"
                + "<endOfLife>" + endOfLife + "</endOfLife><endOfLifeURL>" + site.url("/end.html") + "</endOfLifeURL>"
                + "<latestVerURL>" + site.url("/unblocker.apk") + "</latestVerURL></Version>"
                + "<Domains><Domain>" + site.url("/") + "</Domain></Domains>");
    }

    @Test
    public void blockedWorkingUrlMovesToTheFirstUnblockedDomain() throws Exception {
        String dead = LocalSite.deadUrl();
        // The working URL and the first domain are the same dead address, so only the second
        // domain can pass.
        PreferencesHelper.setWorkingURL(context, dead);
        PreferencesHelper.setDomainList(context, new String[]{dead, site.url("/")});

        run(new VersionBlockStrategy(), false);
        assertEquals(site.url("/"), PreferencesHelper.getWorkingURL(context));
        // A blocked working URL reports blocked=true and noPending=true, together with the new
        // URL.
        assertEquals(Arrays.asList(site.url("/") + " blocked=true update=false noPending=true"), calls);

        run(new VersionBlockStrategy(), false);
        assertEquals("an unblocked working URL gives no callback", 1, calls.size());
    }

    @Test
    public void withoutStoredDomainsTheDefaultListIsScannedAndStored() {
        // A strategy that blocks nothing, so the first default domain is kept.
        run(url -> false, false);
        String[] defaults = context.getResources().getStringArray(R.array.urls);
        assertEquals(defaults[0], PreferencesHelper.getWorkingURL(context));
        PreferencesHelper.mDomainList = null;
        assertArrayEquals(defaults, PreferencesHelper.getDomainList(context));
    }

    @Test
    public void higherVersionCodeGivesTheUpdateAndTheDomainsAreStored() {
        PreferencesHelper.setWorkingURL(context, site.url("/"));
        updatePage(BuildConfig.VERSION_CODE, 0);
        run(new VersionBlockStrategy(), true);
        assertEquals("the installed version is no update", 0, calls.size());
        // The page's single domain replaces the stored list.
        assertArrayEquals(new String[]{site.url("/")}, PreferencesHelper.getDomainList(context));

        updatePage(BuildConfig.VERSION_CODE + 1, 0);
        run(new VersionBlockStrategy(), true);
        // For a higher version code, the callback carries the APK URL with update=true.
        assertEquals(Arrays.asList(site.url("/unblocker.apk") + " blocked=false update=true noPending=false"), calls);
    }

    @Test
    public void endOfLifeComesBeforeTheUpdate() {
        PreferencesHelper.setWorkingURL(context, site.url("/"));
        updatePage(BuildConfig.VERSION_CODE + 1, 1);
        run(new VersionBlockStrategy(), true);
        // With endOfLife 1, the callback carries the end-of-life page and no update, even though a
        // newer version is offered.
        assertEquals(Arrays.asList(site.url("/end.html") + " blocked=false update=false noPending=false"), calls);
    }
}
