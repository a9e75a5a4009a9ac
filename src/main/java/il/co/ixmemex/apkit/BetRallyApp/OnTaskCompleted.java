/*
 * Hands over a chosen URL and flags saying why it was chosen.
 */
package il.co.ixmemex.apkit.BetRallyApp;

public interface OnTaskCompleted {
    public void onTaskCompleted(String url, boolean isBlocked, boolean isUpdate, boolean isNoPendingUpdate);
}
