/*
 * Copies selected cookies from a URL's raw response into the WebView CookieManager for that URL.
 * Params are the URL and two cookie names, either of which may be empty. Any exception, including
 * a params array with fewer than three entries, is kept in the exception field; the task always
 * returns null, and onPostExecute does nothing.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.net.URL;
import java.util.List;

class HTTPCookies extends AsyncTask<String, Void, Object> {
    private Exception exception;



    @Override
    protected Object doInBackground(String... params)
    {
        try
        {
            URL url = new URL(params[0]);
            // An empty name becomes null, and that name is then never matched.
            String firstCookieName = PreferencesHelper.isEmptyString(params[1])? null : params[1];
            String secondCookieName = PreferencesHelper.isEmptyString(params[2])? null : params[2];

            List<String> cookies = DetectConnection.getHeadersFromURL(url);
            String siteCookie = CookieManager.getInstance().getCookie(params[0]);

            if (cookies != null) {
                for (String cookie : cookies)
                {
                    // copy a header cookie only when the site does not already hold it
                    if ((firstCookieName != null && cookie.contains(firstCookieName) && (siteCookie == null || !siteCookie.contains(firstCookieName))) ||
                            (secondCookieName != null  && cookie.contains(secondCookieName) && (siteCookie == null || !siteCookie.contains(secondCookieName))))
                    {
                        // The whole Set-Cookie header value is stored as is, attributes included.
                        CookieManager.getInstance().setCookie(params[0],cookie);
                    }
                }
            }
           } catch (Exception e) {
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {


    }
}
