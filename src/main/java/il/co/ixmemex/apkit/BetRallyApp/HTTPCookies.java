/*
 * Copies chosen Set-Cookie headers from a direct HTTP request into the WebView cookie store on a
 * background thread. The parameters are the URL and then two cookie-name fragments, and either
 * fragment may be empty to turn it off.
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
            String cookiesOne = null;
            String cookiesTwo = null;


            // Matching is by substring, so a short fragment can also match longer cookie names or
            // values.
            cookiesOne =  PreferencesHelper.isEmptyString(params[1])? null : params[1];
            cookiesTwo =  PreferencesHelper.isEmptyString(params[2])? null : params[2];

            List<String> cookies = DetectConnection.getHeadersFromURL(url);
            String siteCookie = CookieManager.getInstance().getCookie(params[0]);

            if (cookies != null) {
                for (String cookie : cookies)
                {
                    // copy a header cookie only when the site does not already hold it
                    if ((cookiesOne != null && cookie.contains(cookiesOne) && (siteCookie == null || !siteCookie.contains(cookiesOne))) ||
                            (cookiesTwo != null  && cookie.contains(cookiesTwo) && (siteCookie == null || !siteCookie.contains(cookiesTwo))))
                    {
                        CookieManager.getInstance().setCookie(params[0],cookie);
                    }
                }
            }
           } catch (Exception e) {
            // Any failure, including fewer than three parameters, is kept in this field and not
            // reported; onPostExecute does nothing.
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {


    }
}
