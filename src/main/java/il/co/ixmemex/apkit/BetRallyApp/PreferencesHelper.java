/*
 * Keeps the app's login, session, URL and device-id values in shared preferences, each mirrored in
 * a static field so that reads after the first one come from memory. Getters load a value from the
 * default preferences only while its field is null and a context is given. Setters write through
 * to preferences when they have a context and always update the field. Alongside this are small
 * stateless helpers for cookie lookup, empty-string tests and URL building, and the synchronized
 * accessors all share the class-wide lock.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class PreferencesHelper {
	/**
	 * Preference keys for the default preferences file, one per cached value below; changing a key
	 * orphans what earlier installs stored under it.
	 */
	private final static String USER_ID = "USER_ID";
	private final static String SESSION_ID = "SESSION_ID";
	private final static String REFERRER_ID = "REFERRER_ID";
	private final static String USER_NAME_ID = "USER_NAME_ID";
	private final static String USER_TOKEN_ID = "USER_TOKEN_ID";
	private final static String LAST_LOGIN_ID = "LAST_LOGIN_ID";
	private final static String UPDATE_URL_ID = "UPDATE_URL_ID";
	private final static String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private final static String FIRST_TIME_ID = "FIRST_TIME_ID";
	private final static String WORKING_URL_ID = "WORKING_URL_ID";
	private final static String LAST_LOG_TIME_ID = "LAST_LOG_TIME_ID";
	private final static String DOMAIN_LIST_ID = "DOMAIN_LIST_ID";
	/**
	 * In-memory caches shared by every caller in the process; null means the value has not been
	 * loaded yet, so a stored null is read again on each call.
	 */
	private static String mUserID = null;
	/**
	 * Public, so code elsewhere can assign it directly, which changes the cache without touching
	 * preferences.
	 */
	public static String mReferrer = null;	
	private static String mSession = null;
	private static String mUserName = null;
	private static String mUserToken = null;
	private static String mHost = null;
	private static String mUpdateURL = null;
	private static String mFirstOpenDateTime = null;
	private static String mWorkingURL = null;
	private static String mLastLogTime = null;
	/**
	 * -1 is the sentinel for a last login that was never recorded.
	 */
	private static long mLastLogin = -1;
	/**
	 * Public for the same reason as mReferrer; getDomainList only reads preferences while this is
	 * null.
	 */
	public static String[] mDomainList = null;
	
	public static void  saveToPrefs(Context context, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putString(key, value);
	    // commit writes synchronously on the calling thread, so the value is on disk before this
	    // method returns; its boolean result is ignored.
	    editor.commit();
	}
	public static void  saveToPrefs(Context context, String key, long value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(key, value);
	    editor.commit();
	}
	public static String getFromPrefs(Context context, String key, String defaultVal) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // SharedPreferences throws ClassCastException when the key holds another type, for example
	    // a long saved under a string key; the catch turns that into the default.
	    try {
	    	return prefs.getString(key, defaultVal);
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    	return defaultVal;
	    }
	}
	public static long getFromPrefs(Context context, String key,  long defaultVal) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    try {
	    	return prefs.getLong(key, defaultVal);
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    	return defaultVal;
	    }
	}
	
	/**
	 * Unlike the string getters, this reads preferences on every call that has a context, so the
	 * field only serves calls with a null context.
	 */
	public static synchronized long getLastLogin(Context context)
	{
		if(context != null) {
			mLastLogin = getFromPrefs(context, LAST_LOGIN_ID, -1);
		}
		return mLastLogin;
	}
	public static synchronized void setLastLogin(Context context) {
		mLastLogin = System.currentTimeMillis();
		if(context != null) {
			saveToPrefs(context,LAST_LOGIN_ID, mLastLogin);
		}	
	}
	
	public static synchronized String getUserID(Context context)
	{
		// With a null context and nothing cached this returns null and leaves the field null, so a
		// later call with a context still loads from storage.
		if((mUserID == null) && (context != null))
			mUserID = getFromPrefs(context, USER_ID, null);
		return mUserID;
	}
	public static synchronized void setUserID(Context context, String userID)
	{
		mUserID = userID;
		if(context != null)
			saveToPrefs(context, USER_ID, mUserID);
	}	
	public static synchronized String getSession(Context context)
	{
		if((mSession == null) && (context != null))
			mSession = getFromPrefs(context, SESSION_ID, null);
		return mSession;
	}
	/**
	 * Compares with the current value, loading it first if needed, so an unchanged session is not
	 * written again; the field is set even when nothing was persisted.
	 */
	public static synchronized void setSession(Context context, String session)
	{
		if((context != null) && (getSession(context) != session))
			saveToPrefs(context, SESSION_ID, session);
		mSession = session;
	}
	public static synchronized String getUserName(Context context)
	{
		if((mUserName == null) && (context != null))
			mUserName = getFromPrefs(context, USER_NAME_ID, null);
		return mUserName;
	}
	
	public static synchronized void setUserName(Context context, String userName)
	{
		if((context != null) && (getUserName(context) != userName))
			saveToPrefs(context, USER_NAME_ID, userName);
		mUserName = userName;
	}
	
	/**
	 * Same write-through pattern as setSession, keyed by REFERRER_ID.
	 */
	public static synchronized void setReferrer(Context context, String referrer)
	{
		if((context != null) && (getReferrer(context) != referrer))
			saveToPrefs(context, REFERRER_ID, referrer);
		mReferrer = referrer;
	}
	public static synchronized String getReferrer(Context context)
	{
		if((mReferrer == null) && (context != null))
			mReferrer = getFromPrefs(context, REFERRER_ID, null);
		return mReferrer;
	}
	public static synchronized void setUserToken(Context context, String userToken)
	{
		if((context != null) && (getUserToken(context) != userToken))
			saveToPrefs(context, USER_TOKEN_ID, userToken);
		mUserToken = userToken;
	}
	public static synchronized String getUserToken(Context context)
	{
		if((mUserToken == null) && (context != null))
			mUserToken = getFromPrefs(context, USER_TOKEN_ID, null);
		return mUserToken;
	}
	/**
	 * Forces a fresh UUID to replace the stored one; see id(Context, boolean).
	 */
	public static synchronized String renewID(Context context) {
		return id(context,true);
	}
	public static synchronized String id(Context context) {
		return id(context,false);
	}
	
	public static boolean isEmptyString(String str) {
		// Treats null, whitespace-only and the literal text "null" (after trimming) as empty, so "
		// null " is empty but "nul" is not.
		return ((str == null) || (str.trim().equals("null")) || (str.trim().length() <= 0));
	}
	
	/**
	 * Derives the host from the working URL once; if that URL is missing or malformed, the
	 * exception is swallowed, mHost stays null and the next call tries again.
	 */
	public static synchronized String getHost(Context context) {
		if(mHost == null)
			try
			{
				URL url = new URL(getWorkingURL(context));
				mHost = url.getHost();	
			}catch(Exception ex) {
				
			}
		
		return mHost;
	}
	
	public static synchronized String getUpdateURL(Context context){
		if((mUpdateURL == null) && (context != null))
			mUpdateURL = getFromPrefs(context, UPDATE_URL_ID, null);
		return mUpdateURL;
	}
	public static synchronized void setUpdateURL(Context context, String updateURL) {
		if((context != null) && (getUpdateURL(context) != updateURL))
			saveToPrefs(context, UPDATE_URL_ID, updateURL);
		mUpdateURL = updateURL;
	}
	
	/**
	 * The first call that finds no stored open time records the current time as "yyyy-MM-dd
	 * HH:mm:ss" and returns true, and later calls return false. With a null context the time is
	 * kept only in memory, so it does not survive a restart.
	 */
	public static synchronized boolean isFirstTime(Context context) {
		getFirstTime(context);
		// getFirstTime above has already filled mFirstOpenDateTime from storage, so this checks
		// the persisted value and not just the cache.
		if(isEmptyString(mFirstOpenDateTime)){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			setFirstTime(context, formatter.format(Calendar.getInstance().getTime()));
			return true;
		}
		else {
			return false;
		}		 
	}
	
	public static synchronized void setFirstTime(Context context, String firstTime) {
		if((context != null) && (getFirstTime(context) != firstTime))
			saveToPrefs(context, FIRST_TIME_ID, firstTime);
		mFirstOpenDateTime = firstTime;
	}	
	public static synchronized String getFirstTime(Context context){
		if((mFirstOpenDateTime == null) && (context != null))
			mFirstOpenDateTime = getFromPrefs(context, FIRST_TIME_ID, null);
		return mFirstOpenDateTime;
	}
	public static synchronized String getWorkingURL(Context context){
		if((mWorkingURL == null) && (context != null))
			mWorkingURL = getFromPrefs(context, WORKING_URL_ID, null);
		return mWorkingURL;
	}
	public static synchronized void setWorkingURL(Context context, String workingURL){
		if((context != null) && (getWorkingURL(context) != workingURL))
			saveToPrefs(context, WORKING_URL_ID, workingURL);
		mWorkingURL = workingURL;		
	}
	
	public static synchronized String getLastLogTime(Context context){
		if((mLastLogTime == null) && (context != null))
			mLastLogTime = getFromPrefs(context, LAST_LOG_TIME_ID, null);
		return mLastLogTime;
	}
	
	public static synchronized void setLastLogTime(Context context, String lastLogTime){
		LogUtil.writeDebugLog("setLastLogTime Context=" + context + " time=" + lastLogTime);
		// Logs on every call, including ones with a null context that only update the cache.
		if((context != null) && (getLastLogTime(context) != lastLogTime))
			saveToPrefs(context, LAST_LOG_TIME_ID, lastLogTime);
		mLastLogTime = lastLogTime;
	}
	public static synchronized String[] getDomainList(Context context){
		// The list is parsed only once; after that the cached array is returned even if
		// preferences change.
		if((mDomainList == null) && (context != null)) {
			String listStr = getFromPrefs(context, DOMAIN_LIST_ID, null);
			if(listStr != null)
				try
				{
					mDomainList =  listStr.split(",");
				} catch (Exception e) {
					LogUtil.writeExceptionLog("getDomainList failed with ", e);
				}
		}
			
		return mDomainList;
	}
	public static synchronized void setDomainList(Context context, String[] domainList){
		// A null or empty array is ignored and leaves both the cache and the stored list as they
		// were.
		if((context != null) && (domainList != null) && (domainList.length > 0)) {
			LogUtil.writeDebugLog("setDomainList Context=" + context + " domainList count=" + domainList.length);
			StringBuilder builder = new StringBuilder();
			for (int k = 0; k < domainList.length; k++) {
				builder.append(domainList[k]).append(",");
			}
			saveToPrefs(context, DOMAIN_LIST_ID, builder.toString());
			mDomainList = domainList;
		}
	}
	
	/**
	 * The UUID lives in its own preferences file, not the default one. It is generated and
	 * committed once, then reused; renew with a context makes and commits a new one. Without a cache
	 * and without a context this returns null.
	 */
	public static synchronized String id(Context context, boolean renew) {
		// Once cached, the id is returned without reading storage unless renew is set; renew with
		// a null context leaves the cached id in place.
		if ((uniqueID == null || renew) && context != null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        // A renew skips the stored value, so the null check below always generates and commits
	        // a new UUID.
	        uniqueID = renew ? null : sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        if (uniqueID == null) {
	            uniqueID = UUID.randomUUID().toString();
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, uniqueID);
	            editor.commit();
	        }
		}
		return uniqueID;
	}
	
	/**
	 * Cache for id(); it is separate from the default-preferences caches because it lives in the
	 * PREF_UNIQUE_ID file.
	 */
	private static String uniqueID = null;
	
	public static String getCookieValue(String host, String cookieName, int index){
		String cookies = CookieManager.getInstance().getCookie(host);
		if(cookies != null) {
	        String[] pairs=cookies.split(";");
	        for (String pair : pairs ){
	            // Matches by substring, so the first pair that merely contains the name wins, e.g.
	            // searching "id" also matches "uid=5".
	            if(pair.contains(cookieName)){
	                String[] parts=pair.split("=");
	                String cookVal = parts[1];
	                // index picks a later piece when the value itself holds '=': for "a=b=c" index
	                // 2 gives "c", while an index past the end falls back to "b".
	                if(parts.length > index)
	                	cookVal = parts[index];
	                return cookVal;
	            }
	        }
		}
		return null;
	}
	public static String getCookie(String host, String cookieName){
		String cookies = CookieManager.getInstance().getCookie(host);
		if(cookies != null) { 
	        String[] pairs=cookies.split(";");
	        for (String pair : pairs ){
	            if(pair.contains(cookieName)){
	                String[] parts=pair.split("=");
	                // Only the text between the first and second '=' is returned, so "k=a=b" gives
	                // "a"; leading spaces after ';' stay in the matched pair but not in the value.
	                String cookVal = parts[1];
	                return cookVal;
	            }
	        }
		}
		return null;
	}
	
	public static String replaceNewLine(String tempText) {
		if (isEmptyString(tempText)) {
			return "";
		} else {
			String nl = System.getProperty("line.separator");
			// The separator is used as a regular expression, and empty or "null" input becomes "".
			tempText = tempText.replaceAll(nl, "");
			return tempText;
		}
	}
	public static String appendPath(String url, String path) {
        try {
            URI uri = new URI(url);
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(uri.getScheme())
                    .encodedAuthority(uri.getRawAuthority())
                    .encodedPath(uri.getRawPath())
                    .appendPath(path)
                    .encodedQuery(uri.getRawQuery())
                    .encodedFragment(uri.getRawFragment());
            return builder.build().toString();
        } catch (Exception e) {
            LogUtil.writeExceptionLog("appendPath couldn't add path", e);
            return url;
        }
    }

    public static String appendUri(String url, String appendQuery) {
        try {
            URI uri = new URI(url);
            String newQuery = uri.getQuery();
            if (newQuery == null) {
                newQuery = appendQuery;
            } else {
                newQuery += "&" + appendQuery;
            }

            URI newUri = new URI(uri.getScheme(), uri.getAuthority(),
                    uri.getPath(), newQuery, uri.getFragment());

            return newUri.toString();
        } catch (Exception e) {
            LogUtil.writeExceptionLog("appendUri couldn't add param", e);
            return url;
        }
    }
    public static boolean isSameHost(String firstURL, String secondURL){
		Uri urlB = Uri.parse(secondURL);
		Uri urlA = Uri.parse(firstURL);
		// Requires that the second URL has a host, because its host is the receiver of equals.
		return (urlB.getHost().equals(urlA.getHost()));
	}
}
