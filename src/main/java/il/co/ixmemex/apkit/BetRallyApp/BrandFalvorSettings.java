/*
 * Answers per-flavor questions for the web wrapper: which page to load, how to reach and recognise
 * the login panel, which cookies carry session, credentials and tracking tag, and which block
 * check to use. Branches read BuildConfig.FLAVOR, and most also depend on isSBTech, which returns
 * true as shown. As a result the cookie-name getters return names and getLoginScript returns one
 * of its two scripts. The block strategy and the landing URL are computed on first call and cached
 * per instance.
 */
package il.co.ixmemex.apkit.BetRallyApp;

public class BrandFalvorSettings
{
    private IBlockStrategy mBlockStrategy = null;

    private boolean isSBTech;

    private String mLandingPageURL = null;

    private static final String BETRALLY_INDIA_BTAG = "a_5001079b_3740c_";

    /**
     * Picks the strategy once, on first call; because isSBTech returns true, VersionBlockStrategy
     * is the one created.
     */
    public IBlockStrategy getBlockStrategy() {
        if (mBlockStrategy == null) {
            if (isSBTech()) {
                mBlockStrategy = new VersionBlockStrategy();
            } else {
                mBlockStrategy = new DashboardBlockStrategy();
            }
        }

        return mBlockStrategy;
    }

    public boolean mustHaveSession() {
        return BuildConfig.FLAVOR.equals("TenBet");
    }

    /**
     * Matches the flavor against known names in order, with one group matched by prefix; an
     * unmatched flavor falls through to the default page. The result is cached, so later calls
     * skip the flavor checks.
     */
    public String getLandingPageURL() {
        if (mLandingPageURL == null) {
            if (BuildConfig.FLAVOR.equals("BetRally")) {
                mLandingPageURL = "https://www.brand-it.example/it/?app=ItalyApp";
            } else if (BuildConfig.FLAVOR.equals("TenBet") ||
                    BuildConfig.FLAVOR.equals("PlayChina")) {
                mLandingPageURL = "https://m.brand-main.example/?app=MainApp#home";
            } else if (BuildConfig.FLAVOR.equals("TenBetJapan")) {
                mLandingPageURL = "https://www.brand-jp.example/?app=JapanApp#home";
            }  else if (BuildConfig.FLAVOR.equals("TenCric")) {
                mLandingPageURL = "https://www.brand-cricket.example/?app=CricketApp#home";
            } else if (BuildConfig.FLAVOR.equals("BetRallyIndia") ||
                    BuildConfig.FLAVOR.startsWith("BRIndia")){
                mLandingPageURL = "https://www.brand-in.example/?app=IndiaApp";
            } else if (BuildConfig.FLAVOR.equals("TenBetThailand")){
                mLandingPageURL = "https://m.brand-th.example/?app=ThailandApp#home";
            } else if (BuildConfig.FLAVOR.equals("BetRallyMain")){
                mLandingPageURL = "https://www.brand-global.example/?app=GlobalApp";
            }else if (BuildConfig.FLAVOR.equals("BetRallyArabia")) {
                mLandingPageURL = "https://www.brand-ar.example/?app=ArabiaApp";
            }else if (BuildConfig.FLAVOR.equals("BRStaging")) {
                mLandingPageURL = "https://staging.brand-it.example/it/?app=stagingapp";
            }else {
                mLandingPageURL = "https://www.brand-default.example/?app=DefaultApp";
            }
        }

        return mLandingPageURL;
    }

    public String getUserCookieName() {
        return isSBTech()? "remeberedUsername" : null;
    }

    public String getPasswordCookieName() {
        return isSBTech()? "remeberedToken" : null;
    }

    /**
     * Responsive layouts take the panel as a path segment: host/?app=X becomes
     * host/login_panel/?app=X, and a URL with no query gets /login_panel/ appended. Other layouts
     * swap the #home fragment for #login_panel. replace acts on every occurrence, so a second ?
     * would also be rewritten.
     */
    public String getLoginURL(String currentLandingURL) {
        if (isSBTech() && !PreferencesHelper.isEmptyString(currentLandingURL)) {
            try {
                if (IsResponsive()) {
                    if (currentLandingURL.contains("?")) {
                        currentLandingURL = currentLandingURL.replace("?", "login_panel/?");
                    } else {
                        currentLandingURL = currentLandingURL + "/login_panel/";
                    }
                } else {
                    currentLandingURL = currentLandingURL.replace("#home", "#login_panel");
                }
            } catch (Exception e) {
            }
        }

        return currentLandingURL;
    }

    /**
     * Recognises the output of getLoginURL by substring, for either layout.
     */
    public boolean isLoginURL(String currentLandingURL) {
        return (isSBTech() && !PreferencesHelper.isEmptyString(currentLandingURL) && currentLandingURL.contains("login_panel"));
    }

    /**
     * Returns WebView script that triggers login only when both credential inputs are on the page.
     * The responsive script clicks the first user-info button, and the other script calls
     * LoginBlock.login. The result is an empty string when isSBTech is false.
     */
    public String getLoginScript() {
        if (!isSBTech()) {
            return "";
        } else if (IsResponsive()) {
            return " var userNameTemp=  document.getElementById('Center_LoginResponsiveBlock_21594-responsive-login-name-input');" +
                    "var passwordTemp = document.getElementById('Center_LoginResponsiveBlock_21594-responsive-login-password-input');" +
                    "if(!!userNameTemp && !!passwordTemp) { var col = document.getElementsByClassName('user-info__button');" +
                    "if(col.length>0) {col[0].click();}}";
        } else {
            return "var userNameTemp = document.getElementById('Username');" +
                    "var passwordTemp = document.getElementById('Password'); " +
                    "if(!!userNameTemp && !!passwordTemp) { LoginBlock.login();}";
        }
    }

    public String getSessionCookie()
    {
        return isSBTech()? "sbtssid" :null;
    }

    /**
     * Only one affiliate flavor carries a built-in tag; every other flavor gets null.
     */
    public String GetBTag() {
        if (BuildConfig.FLAVOR.equals("BRIndiaAff1")) {
            return BETRALLY_INDIA_BTAG;
        }

        return null;
    }

    /**
     * True for every flavor whose lowercased name lacks tenbet, so the check also covers that
     * name's regional variants.
     */
    public boolean IsResponsive() {
        return !BuildConfig.FLAVOR.toLowerCase().contains("tenbet");
    }

    /**
     * Builds name=value for CookieManager; an empty value gives null, so no cookie is set.
     */
    public String GetBTagCookie(String bTagValue) {
        String bTagCookie = null;

        if (!PreferencesHelper.isEmptyString(bTagValue)) {
            bTagCookie = getBTagCookieName() + "=" + bTagValue;
        }

        return bTagCookie;
    }

    public boolean DontWaitFullLoadBeforeSwitching() {
        return false;
    }

    public boolean SkipSplashPage() {
        return true;
    }

    public String getAutoLoginCookie() {
        return "isRememberMeChecked=true";
    }


    public String getBTagCookieName() {
        return "btCookie_IncomeAccessBTAG";
    }

    public String getFirstRequestCookieName()
    {
        return "firstrequest";
    }

    public int getSessionTimeOut() {
        return 15;
    }

    public boolean isAppsFlyer() {
        return false;
    }

    public boolean isBTagService() {
        return false;
    }

    public boolean isSBTech()
    {
        return true;
    }
}
