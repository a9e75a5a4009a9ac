/*
 * Contract for deciding whether a site URL counts as blocked.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import java.net.URL;

public interface IBlockStrategy {
    public boolean isBlocked(URL url);
}
