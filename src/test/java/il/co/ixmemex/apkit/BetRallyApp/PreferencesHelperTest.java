/*
 * Checks that PreferencesHelper writes through to the shared preferences files, and that its
 * cookie and URL helpers return the expected strings.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedStateOutlivesTheCache() {
        PreferencesHelper.setUserName(context, "dana");
        PreferencesHelper.setUserToken(context, "token-1");
        PreferencesHelper.setSession(context, "session-1");
        PreferencesHelper.setUpdateURL(context, "https://site.example/update.xml");
        // The first call answers true and the second answers false.
        assertTrue(PreferencesHelper.isFirstTime(context));
        assertFalse(PreferencesHelper.isFirstTime(context));
        // Every value must be in the default shared preferences, not only in a cache.
        Collection<?> stored = PreferenceManager.getDefaultSharedPreferences(context).getAll().values();
        assertTrue(stored.containsAll(Arrays.asList("dana", "token-1", "session-1",
                "https://site.example/update.xml", PreferencesHelper.getFirstTime(context))));

        String[] domains = {"https://a.example", "https://b.example"};
        PreferencesHelper.setDomainList(context, domains);
        // An empty array must not replace the stored list: once the cache is dropped, the first
        // list reads back.
        PreferencesHelper.setDomainList(context, new String[0]);
        PreferencesHelper.mDomainList = null;
        assertArrayEquals(domains, PreferencesHelper.getDomainList(context));

        // renewID makes a new id and stores it in its own PREF_UNIQUE_ID preferences file.
        String id = PreferencesHelper.id(context);
        String renewed = PreferencesHelper.renewID(context);
        assertNotEquals(id, renewed);
        assertEquals(renewed, context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).getString("PREF_UNIQUE_ID", null));
    }

    @Test
    public void cookieValuesAndUrlHelpers() {
        CookieManager.getInstance().setCookie("https://site.example", "remeberedToken=abc=def");
        // For the stored value abc=def, index 2 gives def and index 5 gives abc, the same result
        // as getCookie.
        assertEquals("def", PreferencesHelper.getCookieValue("https://site.example", "remeberedToken", 2));
        assertEquals("abc", PreferencesHelper.getCookieValue("https://site.example", "remeberedToken", 5));
        assertEquals("abc", PreferencesHelper.getCookie("https://site.example", "remeberedToken"));
        assertNull(PreferencesHelper.getCookie("https://site.example", "sbtssid"));

        // The segment goes after the existing path and before the query and fragment, and the port
        // is kept.
        assertEquals("https://site.example:8443/app/login?x=1#top",
                PreferencesHelper.appendPath("https://site.example:8443/app?x=1#top", "login"));
        // A second parameter joins the existing query with &.
        assertEquals("https://site.example/p?a=1&b=2", PreferencesHelper.appendUri("https://site.example/p?a=1", "b=2"));
        // Hosts match regardless of scheme and path.
        assertTrue(PreferencesHelper.isSameHost("https://site.example/a", "http://site.example/b"));
        assertFalse(PreferencesHelper.isSameHost("https://site.example/a", "https://other.example/a"));
    }
}
