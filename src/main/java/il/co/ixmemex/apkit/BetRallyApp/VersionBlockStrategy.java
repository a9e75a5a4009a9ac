/*
 * Reports a site as blocked when its version.aspx page, on the same scheme and host, cannot be
 * reached.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.net.Uri;

import java.net.URL;

public class VersionBlockStrategy implements IBlockStrategy {

    @Override
    public boolean isBlocked(URL siteUrl) {
        boolean blocked = false;

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(siteUrl.getProtocol())
                .encodedAuthority(siteUrl.getAuthority())
                .appendPath("version.aspx");

        try {
            // The site counts as blocked when its version page cannot be reached
            blocked = DetectConnection.doesURLExist(new URL(builder.build().toString())) == false;
        }
        catch(Exception e){
            // Any exception leaves blocked false, so errors count as not blocked.
            LogUtil.writeExceptionLog("Failure, VersionBlockStrategy URL=" + siteUrl.toString(), e);
        }

        return blocked;
    }

}
