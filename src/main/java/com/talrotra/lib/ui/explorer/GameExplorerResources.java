package com.talrotra.lib.ui.explorer;

import android.content.Context;
import android.graphics.Color;

import com.talrotra.lib.billing.facade.UserReadableStrings;
import com.talrotra.lib.game.cache.proxy.PagesPreloaderParams;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.file.FileSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Bag of resources required for game loading.
 *
 * Creating it is a mandatory step in WebFace loading sequence, so we provide
 * distinct methods for its initialization to more easily track, if all required
 * steps were passed or not.
 *
 * Listeners are not part of this class, so they should be configured separately
 * on corresponding managers.
 *
 * We use plain integers instead of custom objects for messages to user and icons
 * in menu.
 */
public final class GameExplorerResources implements PagesPreloaderParams {

    /** JavaScript applied to pages after AJAX requests. */
    private String afterAjaxPageProcessor;

    /** JavaScript applied to loaded pages. */
    private String pageProcessor;

    /** Resources for the credentials dialog. */
    private CredentialsDialogResources credentialsDialogResources;

    /** Checks URLs for redirects to the home screen. */
    private UrlChecker homeScreenRedirectChecker;

    /** Custom error page URL; null if not set. */
    private String customErrorUrl;

    /** Custom 'no internet' error page URL; null if not set. */
    private String customNoInternetErrorUrl;

    /** Transitions probabilities for preloading. */
    private FileSource transitionsProbabilitiesFile;

    /** Address of the game host. */
    private String gameHost;

    /** Base folder for cached files. */
    private String baseCacheFolder;

    /** Path to game's help page. */
    private String pathGameHelp;

    /** Texts to be shown to user on in-app purchase events. */
    private UserReadableStrings inAppPurchasesTexts;

    /** The game preference activity class. */
    private Class preferencesActivityClass;

    /** Service class for polling the game server. */
    private Class gameServerPollingService;

    /** Application's URL scheme. */
    private String appUrlScheme;

    /** String ID of the question used while sharing the page via intent. */
    private int idStringShareQuestion;

    /** String ID of the subject used while sharing the page via intent. */
    private int idStringShareSubject;

    /**
     * Callback that should be invoked on every request to new URL. Default value is
     * null, which means that there is no callback.
     */
    private Code0 onNewUrlListener;

    /** User-agent string options. */
    private HashMap<String, String> userAgentOptions;

    /** ID of 'page loading' icon. */
    private int idIconPageLoading = 0;

    /** ID of 'data saving' icon. */
    private int idIconDataSaving = 0;

    /** ID of 'refresh' menu item. */
    private int menuIdRefresh = 0;

    /** ID of string for the game shortcut. */
    private int idStringGameShortcut;

    /** ID of 'work in progress' panel in main window. */
    private int idWorkInProgressPanel= 0;

    /** ID of progress bar in main window. */
    private int idProgressBar= 0;

    /** ID of 'root' view in main layout. */
    private int idRootView = 0;

    /** ID of action bar item. */
    private int menuIdHome = 0;

    /** ID of action bar item. */
    private int menuIdPreferences = 0;

    /** ID of action bar item. */
    private int menuIdHelp = 0;

    /** ID of default music track resource. */
    private int idDefaultMusicTrack = 0;

    /** Specifies theme color for background. */
    private int themeColorBackground = Color.WHITE;

    /** The maximum size in bytes that a page can have and still be added to the cache. */
    private int maxPreloadedPageBytes = 96 << 10;

    /** The maximum size of the WebPage cache. */
    private int maxPreloadedPagesBytes = 256 << 10;

    /** The preloaded pages are stored during this time, in milliseconds. */
    private int preloadedPageExpirationMilliseconds = 25 * 1000;

    /** Maximum size of sound pool. */
    private int soundPoolsCapacity = 0;

    /** Specifies game version. */
    private String gameVersionDescription;

    /** ID of string shown when there is no SD card. */
    private int idStringNoSdCardError = 0;

    /** ID of string shown when cache is not available. */
    private int idStringNoCacheError = 0;

    /**
     * True, if all fields were set.
     */
    public boolean checkAllFieldsAreSet() {
        // Only the fields listed here are required. Progress bar, menu items, icons, music track,
        // help path, scripts, URLs, checkers and listener are optional. A zero soundPoolsCapacity
        // counts as unset, so it must be positive. The credentials resources are checked
        // recursively, and a null reference fails before that call.
        return idWorkInProgressPanel != 0 &&
                idRootView != 0 &&
                idStringGameShortcut != 0 &&
                idStringNoCacheError != 0 &&
                idStringNoSdCardError != 0 &&
                soundPoolsCapacity != 0 &&
                credentialsDialogResources != null && credentialsDialogResources.checkAllFieldsSet() &&
                gameHost != null &&
                baseCacheFolder != null &&
                gameVersionDescription != null &&
                inAppPurchasesTexts != null &&
                appUrlScheme != null &&
                preferencesActivityClass != null;

    }

    /**
     * Replaces any previously loaded processor. A missing asset throws IOException, and the old
     * value is kept because the assignment never happens.
     */
    public void loadPageProcessor(final Context context, String pageProcessorFileInAssets) throws IOException {
        pageProcessor = loadJavaScriptFromAssets(context, pageProcessorFileInAssets);
    }

    public void loadAfterAjaxPageProcessor(final Context context, String afterAjaxPageProcessorFileInAssets) throws IOException {
        afterAjaxPageProcessor = loadJavaScriptFromAssets(context, afterAjaxPageProcessorFileInAssets);
    }

    /** Reads the file from assets directory and returns its lines joined without separators. */
    private static String loadJavaScriptFromAssets(final Context context, final String fileWithJavaScript) throws IOException {
        // The context is checked before the asset is opened. A null context gives
        // IllegalArgumentException rather than IOException.
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }
        // Line terminators are dropped, so a script spread over lines arrives as one line, e.g.
        // "a();" and "b();" become "a();b();". Asset scripts must therefore not depend on line
        // breaks.
        String result = "";
        DataInputStream javaScriptReader = null;
        try {
            javaScriptReader = new DataInputStream(context.getAssets().open(fileWithJavaScript));
            String fileLine = javaScriptReader.readLine();
            // An empty file yields "". The finally block still closes the stream on this early
            // return.
            if (fileLine == null)
                return "";
            result = fileLine;
            while ((fileLine = javaScriptReader.readLine()) != null)
                result += fileLine;
        } finally {
            // Closing is skipped only when open() itself threw, in which case there is nothing to
            // close.
            if (javaScriptReader != null)
                javaScriptReader.close();
        }
        return result;
    }

    /**
     * Optional and not validated; null is stored as is.
     */
    public void setHomeScreenRedirectChecker(final UrlChecker homeScreenRedirectChecker) {
        this.homeScreenRedirectChecker = homeScreenRedirectChecker;
    }

    public String getPageProcessor() {
        return pageProcessor;
    }

    /** Specifies the ID for 'In progress' panel in the root view. */
    public void setIdWorkInProgressPanel(final int value) {
        idWorkInProgressPanel = value;
    }

    /** Specifies the ID for progress bar in the root view. */
    public void setIdProgressBar(final int value) {
        idProgressBar = value;
    }

    /** Specifies the ID for 'home' item in action bar. */
    public void setMenuIdHome(final int value) {
        menuIdHome = value;
    }

    /** Specifies the ID for 'preferences' item in action bar. */
    public void setMenuIdPreferences(final int value) {
        menuIdPreferences = value;
    }

    /** Specifies ID for this specific view. */
    public void setIdRootView(final int value) {
        idRootView = value;
    }

    /** Sets the game host. */
    public void setGameHost(final String value) {
        gameHost = value;
    }

    /** Sets string ID for the game shortcut. */
    public void setIdStringGameShortcut(final int value) {
        idStringGameShortcut = value;
    }

    /** Sets message that will be shown to user when caching is not available. */
    public void setIdStringNoCacheError(final int value) {
        idStringNoCacheError = value;
    }

    /** Specifies the ID for 'help' item in action bar. */
    public void setMenuIdHelp(final int value) {
        menuIdHelp = value;
    }

    /** Specifies the ID for 'refresh' item in action bar. */
    public void setMenuIdRefresh(final int value) {
        menuIdRefresh = value;
    }

    /** Specifies the ID for 'data saving' icon. */
    public void setIdIconDataSaving(final int value) {
        idIconDataSaving = value;
    }

    /** Specifies the ID for 'page loading' icon. */
    public void setIdIconPageLoading(final int value) {
        idIconPageLoading = value;
    }

    /** Sets cache root folder. */
    public void setBaseCacheFolder(final String value) {
        baseCacheFolder = value;
    }

    /** Sets message that will be shown to user if there is no SD card. */
    public void setIdStringNoSdCardError(final int value) {
        idStringNoSdCardError = value;
    }

    /** Sets identifier of default music track. */
    public void setIdDefaultMusicTrack(final int value) {
        idDefaultMusicTrack = value;
    }

    /** Sets resources for the credentials dialog. */
    public void setCredentialsDialogResources(final CredentialsDialogResources value) {
        credentialsDialogResources = value;
    }

    /** Sets path to game help page. */
    public void setPathGameHelp(final String value) {
        pathGameHelp = value;
    }

    /** Sets color for background (see themeColorBackground field description). */
    public void setThemeColorBackground(final int value) {
        // Defaults to Color.WHITE when never called.
        themeColorBackground = value;
    }

    /** Sets game version description. */
    public void setGameVersionDescription(final String value) {
        gameVersionDescription = value;
    }

    /** Sets the texts to be shown to user on in-app purchase events. */
    public void setInAppPurchasesTexts(final UserReadableStrings value) {
        inAppPurchasesTexts = value;
    }

    /** Sets the activity class for game preferences. */
    public void setPreferencesActivityClass(final Class value) {
        preferencesActivityClass = value;
    }

    /** Optionally sets the service class for game server polling. */
    public void setGameServerPollingService(final Class value) {
        // Optional; null means no polling service.
        gameServerPollingService = value;
    }

    /** Sets capacity of game sound pool. */
    public void setSoundPoolsCapacity(final int value) {
        soundPoolsCapacity = value;
    }

    /** Sets application's URL scheme. */
    public void setAppUrlScheme(final String value) {
        appUrlScheme = value;
    }

    /** Optionally set transitions probabilities file. */
    public void setTransitionsProbabilitiesFile(final FileSource value) {
        transitionsProbabilitiesFile = value;
    }

    /**
     * Default is 96 << 10 = 98304 bytes (96 KiB). Pages larger than this are not cached.
     */
    public void setMaxPreloadedPageBytes(final int value) {
        maxPreloadedPageBytes = value;
    }

    /**
     * Default is 256 << 10 = 262144 bytes (256 KiB) for the whole preload cache, which fits only
     * two maximum-size pages.
     */
    public void setMaxPreloadedPagesBytes(final int value) {
        maxPreloadedPagesBytes = value;
    }

    /**
     * Default is 25 * 1000 = 25000 ms, i.e. 25 seconds.
     */
    public void setPreloadedPageExpirationMilliseconds(final int value) {
        preloadedPageExpirationMilliseconds = value;
    }

    /**
     * Null, the default, means no custom error page is set.
     */
    public void setCustomErrorUrl(final String pathToErrorScreen) {
        customErrorUrl = pathToErrorScreen;
    }

    public void setCustomNoInternetErrorUrl(final String pathToNoInternetScreen) {
        customNoInternetErrorUrl = pathToNoInternetScreen;
    }

    /** Optionally sets the text for sharing intent. */
    public void setOptionalIdStringShareQuestion(final int value) {
        // Zero, the int default, means not set. It is not checked by checkAllFieldsAreSet.
        idStringShareQuestion = value;
    }

    /** Optionally sets the subject text for sharing intent. */
    public void setOptionalIdStringShareSubject(final int value) {
        idStringShareSubject = value;
    }

    /** Customizes user-agent string. */
    public void setUserAgentOptions(final HashMap<String, String> value) {
        // The map is stored by reference, so later changes by the caller are visible through
        // getUserAgentOptions.
        userAgentOptions = value;
    }

    /**
     * Sets callback that should be invoked on every request to new URL.
     */
    public void setOnNewUrlListener(final Code0 value) {
        // Null, the default, means no callback.
        onNewUrlListener = value;
    }

    @Override
    public int getPageExpirationMilliseconds() {
        return preloadedPageExpirationMilliseconds;
    }

    @Override
    public int getMaxPagesBytes() {
        return maxPreloadedPagesBytes;
    }

    @Override
    public int getMaxPageBytes() {
        return maxPreloadedPageBytes;
    }

    int getIdWorkInProgressPanel() {
        return idWorkInProgressPanel;
    }

    int getIdProgressBar() {
        return idProgressBar;
    }

    int getMenuIdRefresh() {
        return menuIdRefresh;
    }

    int getMenuIdHome() {
        return menuIdHome;
    }

    int getMenuIdPreferences() {
        return menuIdPreferences;
    }

    int getMenuIdHelp() {
        return menuIdHelp;
    }

    int getIdRootView() {
        return idRootView;
    }

    String getGameHost() {
        return gameHost;
    }

    int getIdStringGameShortcut() {
        return idStringGameShortcut;
    }

    int getIdIconDataSaving() {
        return idIconDataSaving;
    }

    int getIdIconPageLoading() {
        return idIconPageLoading;
    }

    /**
     * Proxy creation failure reuses the 'no cache' message; there is no separate string for it.
     */
    int getStringIdProxyCreationFailureMessage() {
        return getIdStringNoCacheError();
    }

    String getBaseCacheFolder() {
        return baseCacheFolder;
    }

    @Override
    public FileSource getTransitionsProbabilityFile() {
        return transitionsProbabilitiesFile;
    }

    int getIdStringNoCacheError() {
        return idStringNoCacheError;
    }

    int getIdStringNoSdCardError() {
        return idStringNoSdCardError;
    }

    int getIdDefaultMusicTrack() {
        return idDefaultMusicTrack;
    }

    String getPathGameHelp() {
        return pathGameHelp;
    }

    CredentialsDialogResources getCredentialsDialogResources() {
        return credentialsDialogResources;
    }

    int getThemeColorBackground() {
        return themeColorBackground;
    }

    String getGameVersionDescription() {
        return gameVersionDescription;
    }

    UserReadableStrings getInAppPurchasesTexts() {
        return inAppPurchasesTexts;
    }

    Class getPreferencesActivityClass() {
        return preferencesActivityClass;
    }

    Class getGameServerPollingService() {
        return gameServerPollingService;
    }

    int getSoundPoolsCapacity() {
        return soundPoolsCapacity;
    }

    String getAppUrlScheme() {
        return appUrlScheme;
    }

    String getCustomErrorUrl() {
        return customErrorUrl;
    }

    String getCustomNoInternetErrorUrl() {
        return customNoInternetErrorUrl;
    }

    int getIdStringShareQuestion() {
        return idStringShareQuestion;
    }

    int getIdStringShareSubject() {
        return idStringShareSubject;
    }

    UrlChecker getHomeScreenRedirectChecker() {
        return homeScreenRedirectChecker;
    }

    String getAfterAjaxPageProcessor () {
        return afterAjaxPageProcessor;
    }

    HashMap<String, String> getUserAgentOptions () {
        return userAgentOptions;
    }

    Code0 getOnNewUrlListener() {
        return onNewUrlListener;
    }
}
