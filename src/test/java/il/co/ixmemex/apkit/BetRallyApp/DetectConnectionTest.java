/*
 * Checks DetectConnection's URL probes against LocalSite and its connectivity check against
 * Robolectric's ConnectivityManager.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectConnectionTest {

    @Test
    public void readsPagesHeadersAndConnectivity() throws Exception {
        try (LocalSite site = new LocalSite().page("/version.aspx", "ok")) {
            site.cookies.add("sbtssid=1; Path=/");
            assertTrue(DetectConnection.doesURLExist(new URL(site.url("/version.aspx"))));
            assertEquals("ok", DetectConnection.getURLContent(new URL(site.url("/version.aspx")), true));
            // The Set-Cookie values come back exactly as the server sent them, attributes
            // included.
            assertEquals(Collections.singletonList("sbtssid=1; Path=/"), DetectConnection.getHeadersFromURL(new URL(site.url("/"))));

            assertFalse(DetectConnection.doesURLExist(new URL(site.url("/missing"))));
            // A 404 counts as missing, and its content reads as the empty string.
            assertEquals("", DetectConnection.getURLContent(new URL(site.url("/missing")), true));
        }
        // A port with no listener also counts as missing.
        assertFalse(DetectConnection.doesURLExist(new URL(LocalSite.deadUrl())));

        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DetectConnection.checkInternetConnection(context));
        // Robolectric starts with an active network; removing the active network info makes the
        // check fail.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(DetectConnection.checkInternetConnection(context));
    }
}
