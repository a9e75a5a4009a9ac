/*
 * On create, installs ExceptionHandler in front of the existing default handler, then loads the
 * stored working URL or the flavour's landing page at once. When online it starts ReadUpdatePage.
 * That task's callback either starts an APK download or points the WebView at a new URL, and
 * ApkUpdateAsyncTask reports back through the boolean callback.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The launcher: shows the site in a WebView and sets the app's tasks going.
 */
public class MainActivity extends Activity implements OnTaskCompleted, OnApkTaskCompleted {

    private BrandFalvorSettings mSettings;

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(
                new ExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        mSettings = new BrandFalvorSettings();

        // The resource default is written only when nothing is stored, so a saved update URL wins.
        if (PreferencesHelper.isEmptyString(PreferencesHelper.getUpdateURL(this))) {
            PreferencesHelper.setUpdateURL(this, getString(R.string.update_url));
        }

        String url = PreferencesHelper.getWorkingURL(this);
        if (PreferencesHelper.isEmptyString(url)) {
            url = mSettings.getLandingPageURL();
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        showSite(url);

        if (DetectConnection.checkInternetConnection(this)) {
            // With true, the update page's version and end-of-life entries are acted on, as
            // ReadUpdatePageTest shows; results arrive in onTaskCompleted.
            new ReadUpdatePage(this, this, mSettings.getBlockStrategy(), true).execute();
            copySessionCookies(url);
        }
    }

    @Override
    public void onTaskCompleted(String url, boolean isBlocked, boolean isUpdate, boolean isNoPendingUpdate) {
        // For an update the URL is the APK's address. Any other callback, an end-of-life page
        // included, is shown in the WebView and its cookies are copied.
        if (isUpdate) {
            new ApkUpdateAsyncTask(this, this, url).execute();
        } else {
            showSite(url);
            copySessionCookies(url);
        }
    }

    @Override
    public void onTaskCompleted(boolean success) {
        LogUtil.writeInfoLog("APK update " + (success ? "started its install" : "failed"));
    }

    private void showSite(String url) {
        // The bTag cookie is set before loadUrl so the first request carries it. Null means no
        // cookie, which is the case for the flavour in BrandFalvorSettingsTest.
        String bTagCookie = mSettings.GetBTagCookie(mSettings.GetBTag());
        if (bTagCookie != null) {
            CookieManager.getInstance().setCookie(url, bTagCookie);
        }
        mWebView.loadUrl(url);
    }

    private void copySessionCookies(String url) {
        // Copies only the two named cookies, and only those the CookieManager lacks for the URL,
        // as CookiesTest shows.
        new HTTPCookies().execute(url, mSettings.getSessionCookie(), mSettings.getFirstRequestCookieName());
    }
}
