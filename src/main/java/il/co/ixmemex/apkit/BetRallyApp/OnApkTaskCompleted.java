/*
 * Reports whether an APK update reached its install step.
 */
package il.co.ixmemex.apkit.BetRallyApp;

public interface OnApkTaskCompleted {
    public void onTaskCompleted(boolean success);
}
