/*
 * Judges a site blocked when its dashboard page does not answer HTTP 200.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.net.Uri;

import java.net.URL;

public class DashboardBlockStrategy implements IBlockStrategy
{
    @Override
    public boolean isBlocked(URL url) {
        boolean blocked = false;
        URL limitTestURL = null;

        try
        {
            Uri.Builder orgURLBuilder = new Uri.Builder();
            orgURLBuilder.scheme(url.getProtocol())
                    .encodedAuthority(url.getAuthority())
                    .appendEncodedPath("v2/Dashboard.aspx");

            limitTestURL = new URL(orgURLBuilder.build().toString());
            blocked = !DetectConnection.doesURLExist(limitTestURL);
        } catch (Exception e) {
            LogUtil.writeExceptionLog("Failure, DashboardBlockStrategy URL=" + url.toString(), e);
        }

        return blocked;
    }
}
