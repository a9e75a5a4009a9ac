/*
 * Drives the two cookie tasks against LocalSite and reads their results back from the
 * CookieManager.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CookiesTest {
    private LocalSite site;

    @Before
    public void setUp() throws Exception {
        // Tasks run inline on the calling thread. Their results wait on the main looper until
        // idle() delivers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        site = new LocalSite();
    }

    @After
    public void tearDown() throws Exception {
        site.close();
    }

    @Test
    public void bTagFromTheServiceBecomesTheSiteCookie() {
        site.page("/btag", "{\"bTag\":\"a_77b_1c_\"}");
        // Reads the bTag field of the JSON page and sets it on the site under the given cookie
        // name.
        new BTagUpdateAsyncTask(RuntimeEnvironment.getApplication(), site.url("/btag"), site.url("/"), "btCookie").execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("btCookie=a_77b_1c_", CookieManager.getInstance().getCookie(site.url("/")));
    }

    @Test
    public void onlyNamedCookiesThatTheSiteLacksAreCopied() {
        site.cookies.add("sbtssid=new; Path=/");
        site.cookies.add("firstrequest=1; Path=/");
        site.cookies.add("tracking=2; Path=/");
        // The site already holds sbtssid, so the served value "new" must not replace it. The
        // tracking cookie is not named, so it is not copied either.
        CookieManager.getInstance().setCookie(site.url("/"), "sbtssid=held");

        new HTTPCookies().execute(site.url("/?app=CricketApp"), "sbtssid", "firstrequest");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sbtssid=held; firstrequest=1", CookieManager.getInstance().getCookie(site.url("/")));
    }
}
