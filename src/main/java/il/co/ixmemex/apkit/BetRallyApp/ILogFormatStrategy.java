/*
 * Contract for joining a list of log entries into one formatted string.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import java.util.List;

public interface ILogFormatStrategy {

    public String formattedString(List<String> logs);
}
