/*
 * Static HTTP helpers for the rest of the app: a connectivity check, an existence probe that
 * treats only status 200 as present, reading Set-Cookie header values, and reading a response body
 * as UTF-8 text. Each request uses a 4-second connect timeout and turns redirects off through the
 * process-wide HttpURLConnection switch, which also affects every later connection. Most failures
 * are logged and returned as false, null or an empty string rather than thrown.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DetectConnection {
    /**
     * In milliseconds; it bounds only establishing the connection.
     */
    public static final int CONNECTION_TIMEOUT = 4000;
    public static final String COOKIES_HEADER = "Set-Cookie";



    /**
     * True only when there is an active network that is both available and connected; no active
     * network gives false.
     */
    public static boolean checkInternetConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !(connectivityManager.getActiveNetworkInfo() == null
                || !connectivityManager.getActiveNetworkInfo().isAvailable()
                || !connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Defaults to a GET request with logging on.
     */
    public static boolean doesURLExist(URL url) throws IOException {

        return doesURLExist(url, "GET", true);
    }

    public static boolean doesURLExist(URL url, boolean writelog) throws IOException {

        return doesURLExist(url, "GET", writelog);
    }

    /**
     * Returns the Set-Cookie values of the response itself, not those of a redirect target.
     * Returns null when that header is absent or reading the headers fails.
     */
    public static List<String> getHeadersFromURL(URL url) throws IOException {

        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        List<String> cookies = null;

        con.setConnectTimeout(CONNECTION_TIMEOUT);

        try {
            // Reading the header fields is what actually sends the request.
            Map<String, List<String>> headers = con.getHeaderFields();

            if (headers != null) {
                cookies = headers.get(COOKIES_HEADER);
            }
        } catch (Exception e) {
            LogUtil.writeExceptionLog("doesURLExist Failure, check URL=" + url.toString(), e);
        }
        con.disconnect();
        return cookies;
    }

    /**
     * True only for status 200; with redirects off, a 302 to a working page gives false, as does a
     * 404 or any timeout or IO error.
     */
    public static boolean doesURLExist(URL url, String method, boolean writelog) throws IOException {

        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        boolean exists = false;

        con.setConnectTimeout(CONNECTION_TIMEOUT);
        con.setRequestMethod(method);

        try {
            exists = con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (SocketTimeoutException e) {
            if(writelog) {
                LogUtil.writeInfoLog("doesURLExist Timeout Failure, check URL=" + url.toString() + " " + e.getCause());
            }
        } catch (IOException e) {
            if(writelog) {
                LogUtil.writeInfoLog("doesURLExist IO Failure, check URL=" + url.toString() + " " + e.getCause());
            }
        } catch (Exception e) {
            if(writelog) {
                LogUtil.writeExceptionLog("doesURLExist Failure, check URL=" + url.toString(), e);
            }
        }
        con.disconnect();

        return exists;
    }

    /**
     * Returns the body with line breaks dropped, so "a\nb" becomes "ab". Returns an empty string
     * on any failure; logging depends on writelog.
     */
    public static String getURLContent(URL url, boolean writelog) throws IOException {

        StringBuilder content = new StringBuilder();

        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setConnectTimeout(CONNECTION_TIMEOUT);
        con.setRequestMethod("GET");

        try {
            InputStream in = con.getInputStream();

            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader bf = new BufferedReader(isr);

            try {
                String line = null;

                while ((line = bf.readLine()) != null) {
                    content.append(line);
                }


            } catch (IOException e) {
                // A read error partway through clears what was read, so callers never get a
                // partial body.
                content.setLength(0);
                e.printStackTrace();
            } finally {

                bf.close();
            }

        } catch (SocketTimeoutException e) {
            if(writelog) {
                LogUtil.writeInfoLog("getURLContent Timeout Failure, check URL=" + url.toString() + e.getCause());
            }
        } catch (IOException e) {
            if(writelog) {
                LogUtil.writeInfoLog("getURLContent IO Failure, check URL=" + url.toString() + e.getCause());
            }
        } catch (Exception e) {
            if(writelog) {
                LogUtil.writeExceptionLog("getURLContent Failure, check URL=" + url.toString(), e);
            }
        }

        return content.toString();
    }
}
