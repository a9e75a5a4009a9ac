/*
 * Fetches a tracking tag from a JSON service on a background thread and stores it as a WebView
 * cookie for the site. doInBackground calls getBTagFromService, writes mCookieName=value through
 * CookieManager for mSiteURL and returns the value; nothing runs after completion.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.net.URL;

import org.json.JSONObject;

public class BTagUpdateAsyncTask extends AsyncTask
{
    private String mServiceLocation;

    private String mSiteURL;

    private String mCookieName;

    private Context mContext;

    public BTagUpdateAsyncTask(Context context, String serviceLocation,  String siteURL, String cookieName)
    {
        mServiceLocation = serviceLocation;
        mSiteURL = siteURL;
        mCookieName = cookieName;
        mContext = context;
    }

    /**
     * Returns the JSON field bTag, or null when the body is empty, lacks the field, or any step
     * throws; redirects are not followed.
     */
    public String getBTagFromService() {
        String bTag = null;
        try {
            String data = DetectConnection.getURLContent(new URL(mServiceLocation), true);

            if (!PreferencesHelper.isEmptyString(data)) {
                JSONObject jObject = new JSONObject(data);

                if (jObject.has("bTag")) {
                    bTag = jObject.getString("bTag");
                }
            }
        } catch (Exception e) {
            LogUtil.writeExceptionLog("getBTagFromService", e);
        }

        return bTag;
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {

        try{

            String bTagValue = getBTagFromService();

            // No cookie is written when the service gives no tag, so any earlier value stays in
            // place.
            if (!PreferencesHelper.isEmptyString(bTagValue)) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(mSiteURL, mCookieName + "=" + bTagValue);
            }

            return bTagValue;
        }
        catch(Exception exc) {
            LogUtil.writeExceptionLog("BTagUpdateAsyncTask", exc);
        }
        return null;
    }
}
