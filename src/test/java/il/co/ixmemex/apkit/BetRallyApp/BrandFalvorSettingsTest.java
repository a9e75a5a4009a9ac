/*
 * Checks the fixed values BrandFalvorSettings gives for this flavour: landing page, block
 * strategy, login URL rules, login script and cookie names.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandFalvorSettingsTest {

    @Test
    public void tenCricFlavour() {
        BrandFalvorSettings settings = new BrandFalvorSettings();
        String landing = settings.getLandingPageURL();
        assertEquals("https://www.brand-cricket.example/?app=CricketApp#home", landing);
        assertTrue(settings.getBlockStrategy() instanceof VersionBlockStrategy);

        // The login URL puts the login_panel/ segment before the query and fragment. A bare host
        // gains the segment after a slash.
        String login = settings.getLoginURL(landing);
        assertEquals("https://www.brand-cricket.example/login_panel/?app=CricketApp#home", login);
        assertEquals("https://www.brand-cricket.example/login_panel/", settings.getLoginURL("https://www.brand-cricket.example"));
        assertTrue(settings.isLoginURL(login));
        assertFalse(settings.isLoginURL(landing));
        assertTrue(settings.getLoginScript().contains("user-info__button"));

        assertEquals("sbtssid", settings.getSessionCookie());
        assertEquals("firstrequest", settings.getFirstRequestCookieName());
        // This flavour has no bTag, so there is no cookie. Given a bTag, the cookie is the fixed
        // name, an equals sign and the value.
        assertNull(settings.GetBTagCookie(settings.GetBTag()));
        assertEquals("btCookie_IncomeAccessBTAG=a_1b_", settings.GetBTagCookie("a_1b_"));
    }
}
