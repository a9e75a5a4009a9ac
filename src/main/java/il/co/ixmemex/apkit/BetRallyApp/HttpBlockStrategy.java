/*
 * Treats a URL as blocked when a GET does not return 200; exceptions mean not blocked.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import java.net.URL;

public class HttpBlockStrategy implements IBlockStrategy {

    @Override
    public boolean isBlocked(URL url) {
        boolean blocked = false;
        try {
            blocked = !DetectConnection.doesURLExist(url);
        } catch (Exception e) {
        }
        return blocked;
    }
}
