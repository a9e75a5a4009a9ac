/*
 * Runs once in the background to read the remote update page and then to make sure the working
 * site URL responds, and then reports at most one outcome on the UI thread. doInBackground fills
 * the instance flags and URLs in order: the update read first, so that a newly downloaded domain
 * list is there when the domain search starts. onPostExecute then chooses a single callback by
 * priority, end of life before version updates before a blocked-site switch. All persistent state
 * goes through PreferencesHelper.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//update page is being read to extract all the supported links and version number from.
//its content is something like that:
//	<?xml version="1.0" ?> 
//	<Version>
//		<versionCode>9</versionCode>
//		<endOfLife>0</endOfLife>
//		<endOfLifeURL>...</endOfLifeURL>
//		<latestVerURL>...</latestVerURL>
//	</Version>
//	<Domains>
//	<...>
//	<...>
//	</Domains>

//An output task is then called with all the apps parameters following the update page content (or default)

public class ReadUpdatePage extends AsyncTask<Object, Object, Object> {

	private Context mContext;
	private OnTaskCompleted mTaskCompleted;
	/**
	 * When false, the update page is not fetched and only the domain check runs.
	 */
	boolean consumeUpdatePage = false;
	/**
	 * Set only when the working URL was found blocked; it is the URL passed to the callback in
	 * that case.
	 */
	String finalSiteURL = "";
	String newVersionURL = "";
	String endOfLifeURL = "";
	boolean isOverrideURL = false, mustUpdateVersion = false, canUpdateVersion = false;
	boolean isBlocked = false;
	private IBlockStrategy mBlockStrategy = null;
	
	
	public ReadUpdatePage(Context context, OnTaskCompleted taskCompleted, IBlockStrategy blockStrategy, boolean consumeUpdatePage) {
		LogUtil.writeDebugLog("Read Update Page CTOR");
		mContext = context;
		mTaskCompleted = taskCompleted;
		this.consumeUpdatePage = consumeUpdatePage;	
		this.mBlockStrategy = blockStrategy;
		// A null strategy falls back to HttpBlockStrategy, so mBlockStrategy is never null
		// afterwards.
		if(mBlockStrategy == null)
			mBlockStrategy = new HttpBlockStrategy();
	}

	@Override
	protected Object doInBackground(Object... p) {

		handleActionReadUpdate();
		handleActionFindDomain();
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Computed before any branch resets the flags, so the callback sees the state found in the
		// background.
		boolean isNoPendingUpdate = !isOverrideURL && !mustUpdateVersion && !canUpdateVersion;
		// Branches are exclusive: with both an end of life and a newer version, only the
		// end-of-life URL is reported, and if no flag applies no callback is made.
		if(isOverrideURL && !PreferencesHelper.isEmptyString(endOfLifeURL) ) {
			mTaskCompleted.onTaskCompleted(endOfLifeURL, false, false, isNoPendingUpdate);
			isOverrideURL = false;
		}
		else if(mustUpdateVersion && !PreferencesHelper.isEmptyString(newVersionURL) ){
			mTaskCompleted.onTaskCompleted(newVersionURL, false, true, isNoPendingUpdate);
			canUpdateVersion = false;
			mustUpdateVersion = false;
		}
		else if(canUpdateVersion && !PreferencesHelper.isEmptyString(newVersionURL)) {
			mTaskCompleted.onTaskCompleted(newVersionURL, false, true, isNoPendingUpdate);
			canUpdateVersion = false;
		}
		else if(isBlocked){
			mTaskCompleted.onTaskCompleted(finalSiteURL, isBlocked, false, isNoPendingUpdate);
			isBlocked = false;
		}		
	}
	
	//read the update page: store its domain list and flag a newer version or an end of life
	private void handleActionReadUpdate() {
		if(!consumeUpdatePage)
			return;
		String siteURL = PreferencesHelper.getUpdateURL(mContext);
		List<String> newDomainList = new ArrayList<String>();
		LogUtil.writeDebugLog("handleAction Read Update Start with siteURL="+ siteURL);
		try
		{
				if(!PreferencesHelper.isEmptyString(siteURL)) {						
					LogUtil.writeDebugLog("Read update reading from  " + siteURL) ;
					URL inputURL = new URL(siteURL);
					// Any failure in fetching or parsing is caught below, so all flags keep their
					// false defaults.
					String pageStr = DetectConnection.getURLContent(inputURL, true);
					//ReadUpdate inputURL ok,parse result
					String sitesURLs = extractByPrefixXML(pageStr,"<Domains>");
					newVersionURL = extractByPrefixXML(pageStr,"<latestVerURL>");
					String newVerCode = extractByPrefixXML(pageStr,"<versionCode>");
					String endLife = extractByPrefixXML(pageStr,"<endOfLife>");
					endOfLifeURL = extractByPrefixXML(pageStr,"<endOfLifeURL>");
					if(sitesURLs != null) {
						String[] parts = sitesURLs.split("[<>]");
						for(int i=0; i< parts.length; i++) {
							if(parts[i].startsWith("http")) {
								newDomainList.add(parts[i].trim()); 
							}
							
						}						
					}
				    // An empty or missing domain section leaves the stored list untouched.
				    if(newDomainList.size() > 0 )
				    	PreferencesHelper.setDomainList(mContext, newDomainList.toArray(new String[newDomainList.size()]));
				    int newVerInt = 0;
				    if(!PreferencesHelper.isEmptyString(newVerCode))
				    try {
				        newVerInt = Integer.parseInt(newVerCode);
				    } catch (NumberFormatException e) {
				        newVerInt = 0;
				    }
				    // e.g. versionCode 9 on the page against an installed 8 sets canUpdateVersion;
				    // a missing or non-numeric code counts as 0 and never triggers.
				    if(newVerInt > mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode )  
				    	canUpdateVersion = true;	
				    int endLifeInt = 0 ;
				    try {
				    	// A missing tag gives null, which parseInt rejects with
				    	// NumberFormatException, so it counts as 0 (not end of life).
				    	endLifeInt = Integer.parseInt(endLife);
				    }catch (NumberFormatException e) {
				    	endLifeInt = 0;
				    }
			    if(endLifeInt > 0)
			    	isOverrideURL = true;
		}
				
		}catch(Exception e){
			LogUtil.writeExceptionLog("exception on handleActionReadUpdate", e);
		}
		
	}
	
	//handle the action .need to fine a new unblocked domain
	//a get is been sent with the active domain, if a block is found .follow to a new ,other wise report the used domain in call back delegate
	private void handleActionFindDomain() {
		
		String siteURL = PreferencesHelper.getWorkingURL(mContext);
		isBlocked = false;
		LogUtil.writeDebugLog("handleActionFindDomain Start with siteURL=" + siteURL);
		try
		{
			// An empty working URL is handled like a blocked one, so a first run with nothing
			// stored still picks a domain.
			if( PreferencesHelper.isEmptyString(siteURL) ||
					mBlockStrategy.isBlocked(new URL(siteURL))) {
				isBlocked = true;
				LogUtil.writeDebugLog("handleActionFindDomain - Found Block on " + siteURL);
				String[] url_array = PreferencesHelper.getDomainList(mContext);
				if((url_array == null) || (url_array.length <= 0))
					url_array = mContext.getResources().getStringArray(R.array.urls);
					for (int i = 0; i < url_array.length; i++) {
						try
						{
							// The first entry that is not reported blocked wins; if every entry is
							// blocked or throws, siteURL keeps its starting value.
							if( !mBlockStrategy.isBlocked(new URL(url_array[i]))) {
								siteURL = url_array[i];
								// Found an unblocked site.
								LogUtil.writeDebugLog("handleActionFindDomain,found siteURL=" + siteURL);
								break;
							} else {
								LogUtil.writeDebugLog("handleActionFindDomain,Blocked siteURL=" + siteURL);
							}
						} catch(Exception e) {
							//continue to next
							LogUtil.writeExceptionLog("exception on handleActionFindDomain", e);
						}
					}
					// Stores the list in use, which copies the bundled list into preferences the
					// first time it is used.
					PreferencesHelper.setDomainList(mContext, url_array);
			}
		}catch(Exception e){
			LogUtil.writeExceptionLog("exception on handleActionFindDomain 2", e);
		}
		// Reference comparison, so any distinct string object found above is written, even one
		// equal to the stored URL.
		if(!PreferencesHelper.isEmptyString(siteURL) && (siteURL != PreferencesHelper.getWorkingURL(mContext)))
			PreferencesHelper.setWorkingURL(mContext, siteURL);
			
		if(isBlocked) {
			finalSiteURL = siteURL;
			LogUtil.writeDebugLog("handleActionFindDomain,new URL siteURL=" + siteURL);
		}
	}
	
	private static String extractByPrefixXML(String pageStr, String openTag) {
		String result = null;
				// Works on the first occurrence only, e.g. "<a>5</a>" with "<a>": the text starts
				// at 0+3=3 and "</a>" is at 4, giving "5". A missing close tag gives -1 and so
				// null, and a null page throws to the caller's catch.
				String closeTag = openTag.replace("<", "</");
			    int indexOpen = pageStr.indexOf(openTag) + openTag.length();
				int indexClose = pageStr.indexOf(closeTag);
				if(indexOpen < indexClose)
					result = pageStr.substring(indexOpen, indexClose).trim();				
				return result;			
	}
	
	// if the string is like <string>TEXT</string> find TEXT out and return it
	private static String extractString(String pageStr) {
		String result = null;
		try {
			if(pageStr != null) {
				// e.g. "<string>TEXT</string>" splits into "", "string", "TEXT", "/string"; any
				// other number of pieces returns null.
				String[] parts = pageStr.split("[<>]");
				if((parts != null) && (4 == parts.length)) {
					result = parts[2];
					LogUtil.writeDebugLog("UpdatePage -extractString, found " + result);
				}			
			}
		}
		catch(Exception e) {
			LogUtil.writeExceptionLog("UpdatePage -extractString, Could not parse "  + pageStr,e);
		}
		
		return result;
	}
}
