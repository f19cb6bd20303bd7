/*
 * Central static helpers for the game client: relative page paths and tuning constants, on-device
 * cache folders, server URLs, cache configurations, version strings and persisted app flags.
 * Folder helpers nest, so everything sits under the root returned by getSdCardCachePath. URL
 * helpers also chain: getHost feeds getServerUrl, which the content, online-count and HTML-cache
 * URLs extend. The two RemoteResourcesConfig builders combine both chains with string resources.
 * Boolean flags go to one private SharedPreferences file, and the flag setters share the storage
 * getter.
 */
package com.talrotra.mf.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.preferences.BooleanPreferenceRecord;
import com.talrotra.lib.utils.ApkUpdateInvariants;
import com.talrotra.lib.utils.DisplayWidthClass;
import com.talrotra.mf.R;

import java.io.File;
import java.util.logging.Level;

/**
 * Holds only static members, so callers never need an instance.
 */
public final class GameUtils {
	/**
	 * Relative page paths, each beginning with a slash so it can be appended directly to a server
	 * URL.
	 */
	public static final String PATH_MY_GARDEN = "/garden";
	public static final String PATH_FRIENDS = "/friends";
	public static final String PATH_KOLHOZ = "/kolhoz";
	public static final String PATH_MESSAGES = "/mail";
	public static final String PATH_MY_PASSPORT = "/player";
	public static final String PATH_MY_ANIMALS = "/barnyard";
	public static final String PATH_LOGIN = "/login";
	public static final String PATH_NEW_GAME = "/start";
	public static final String PATH_FISHING = "/fishing";
	public static final String PATH_WHEEL_OF_FORTUNE = "/roulette";
	public static final String PATH_LEGAL = "/agreement";
	public static final String PATH_HELP = "/help";
	public static final String PATH_HELP_GAME = "/help/gid";
	public static final String PATH_REGISTRATION = "/register";

	public static final Level LOG_LEVEL = Level.INFO;
	/**
	 * PRODUCTION flag must be used to switch between development and
	 * production-ready modes.
	 */
	public static final boolean PRODUCTION = true;

	public static final int SOUNDS_POOLS_CAPACITY = 2;
	public static final int THREAD_POOL_CAPACITY = 4;
	public static final int SCREEN_GAME_MAX_POPUPS = 4;
	public static final int SCREEN_GAME_TEXTURES_POOL_SIZE = 14;
	public static final int GAME_ANIMATIONS_ATLAS_SIZE = 512;
	public static final DisplayWidthClass GAME_ANIMATIONS_RESOLUTION = DisplayWidthClass.CLASS_640;

	/**
	 * Activity result code; the value only has to differ from the other result codes the caller
	 * checks.
	 */
	public static final int ACTIVITY_RESULT_RESTART_ISSUED = 4321;

	public static final String URL_RELATIVE_USERS_ONLINE_COUNT = "/api/usersOnlineCount";
	public static final String URL_RELATIVE_HTML_RESOURCES_LIST = "/api/staticResourcesDigest";
	public static final String SD_CARD_CONFIG_RELATIVE_PATH = "/config.xml";

	public static final String EXTRA_CURRENT_MUSIC_TRACK = "com.talrotra.mf.ui.screens.preferences.current_music_track";

	
	public static final int MIN_ANDROID_VERSION_FOR_VIDEO = 9;


	/**
	 * Private so the class cannot be instantiated.
	 */
	private GameUtils() {
	}

	/**
	 * Root of every cache folder: a hidden ".talrotra/farm" folder under external storage; with
	 * File(parent, child) the leading slash in the child still yields a path inside the parent.
	 */
	public static final File getSdCardCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "/.talrotra/farm");
	}
	
	public static final File getHtmlCachePath() {
		return new File(GameUtils.getSdCardCachePath(), "/html");
	}

	public static final File getOptionalGameDataPath() {
		return new File(GameUtils.getSdCardCachePath(), "/data");
	}

	/**
	 * Nested inside the HTML cache folder, giving <root>/html/rich-client-stuff, not beside it
	 * under <root>.
	 */
	public static final File getRequiredGameDataPath() {
		return new File(GameUtils.getHtmlCachePath(), "/rich-client-stuff");
	}

	/**
	 * Passes ApkUpdateInvariants both the bundled R.string.game_server resource and the
	 * "game_server_host" key; which of the two supplies the host is decided there.
	 */
	public static final String getHost(final Context context) {
		return new ApkUpdateInvariants(context).getStringInvariant(R.string.game_server, "game_server_host");
	}

	public static final String getServerUrl(final Context context) {
		return "http://" + GameUtils.getHost(context);
	}

	public static final String getOnlineUsersCountUrl(final Context context) {
		return GameUtils.getServerUrl(context) + GameUtils.URL_RELATIVE_USERS_ONLINE_COUNT;
	}

	public static final String getServerContentUrl(final Context context) {
		return GameUtils.getServerUrl(context) + "/content";
	}

	/**
	 * Configures the optional data cache: files go to <root>/data and are fetched from
	 * <server>/content. The remote "/config.xml" is mirrored locally as <root>/data/config.xml,
	 * the same relative path under the local base.
	 */
	public static RemoteResourcesConfig getFilesCacheConfig(final Context context) {
		final RemoteResourcesConfig parameters = new RemoteResourcesConfig();
		parameters.setBaseCacheFolder(GameUtils.getOptionalGameDataPath());
		parameters.setBaseServerUrl(GameUtils.getServerContentUrl(context));
		parameters.setResourcesConfigRelativeUrl(GameUtils.SD_CARD_CONFIG_RELATIVE_PATH);
		parameters.setResourcesLocalConfigFile(new File(GameUtils.getOptionalGameDataPath(),
				GameUtils.SD_CARD_CONFIG_RELATIVE_PATH));
		parameters.setIdStringGameShortcut(R.string.game_name_for_web_view);
		// Pack and metadata URLs are the zipped-cache base server string concatenated with a
		// bundle path; getHtmlCacheConfig builds identical values.
		parameters.setStaticResourcesPackUrl(context.getString(R.string.zipped_cache_base_server)
				+ context.getString(R.string.static_html_cache_bundle_url));
		parameters.setStaticResourcesMetaDataUrl(context.getString(R.string.zipped_cache_base_server)
				+ context.getString(R.string.static_html_cache_bundle_meta_url));
		return parameters;
	}

	/**
	 * Differs from getFilesCacheConfig in three ways: the base URL is the server root rather than
	 * /content, the resource list comes from /api/staticResourcesDigest, and files land in
	 * <root>/html.
	 */
	public static final RemoteResourcesConfig getHtmlCacheConfig(final Context context) {
		final RemoteResourcesConfig config = new RemoteResourcesConfig();
		final File sdCardHtmlCachePath = GameUtils.getHtmlCachePath();
		config.setResourcesConfigRelativeUrl(GameUtils.URL_RELATIVE_HTML_RESOURCES_LIST);
		// hack, as html has no local config
		config.setResourcesLocalConfigFile(new File(sdCardHtmlCachePath, "stub"));
		config.setBaseCacheFolder(sdCardHtmlCachePath);
		config.setBaseServerUrl(GameUtils.getServerUrl(context));
		config.setStaticResourcesPackUrl(context.getString(R.string.zipped_cache_base_server)
				+ context.getString(R.string.static_html_cache_bundle_url));
		config.setStaticResourcesMetaDataUrl(context.getString(R.string.zipped_cache_base_server)
				+ context.getString(R.string.static_html_cache_bundle_meta_url));
		config.setIdStringGameShortcut(R.string.game_name_for_web_view);
		return config;
	}

	public static final File getIntroVideoPath(final Context context) {
		// Built by string concatenation, not File(parent, child), so the resource value must start
		// with a separator: "/intro.mp4" gives ".../data/intro.mp4", while "intro.mp4" would give
		// ".../dataintro.mp4".
		return new File(GameUtils.getOptionalGameDataPath() + context.getString(R.string.intro_video_relative_path));
	}

	public static final int getClientApiVersion(final Context context) {
		// Integer.parseInt throws NumberFormatException if the resource is not a plain integer.
		return Integer.parseInt(context.getString(R.string.client_api_version));
	}

	/**
	 * @param context
	 *            - non-null context reference
	 * @return full version description
	 */
	public static String getVersionDescription(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("'context' must be non-null reference");
		}
		int versionNumber;
		String versionName;
		// Preset here because the catch block does not assign it, so a failed lookup still reports
		// "Unknown".
		String packageName = "Unknown";

		try {
			final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionNumber = pinfo.versionCode;
			versionName = pinfo.versionName;
			packageName = pinfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			versionNumber = 0;
			versionName = "Unknown";
		}
		
    	final String template = context.getString(R.string.screen_preferences_text_version_info);
		// The localized template must accept four arguments in this order: version code, version
		// name, APK marker, package name.
		return String.format(template, versionNumber, versionName,context.getString(R.string.apk_version_marker), packageName);
	}

	/**
	 * @param context
	 *            - non-null context reference
	 * @return version code, version name and apk version marker
	 */
	public static String getVersionNumbers(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("'context' must be non-null reference");
		}
		int versionNumber;
		// Preset for the same reason as above, since the catch block assigns only the version
		// code.
		String versionName = "Unknown";

		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionNumber = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionNumber = 0;
		}

		// Fixed, non-localized format, for example "Code:12 Name:1.2 Mark:m".
		return String.format("Code:%d Name:%s Mark:%s", versionNumber, versionName,
				context.getString(R.string.apk_version_marker));
	}

	/**
	 * Each constant pairs a SharedPreferences key with its default; only wheel-of-fortune
	 * notifications default to enabled.
	 */
	public static enum PreferenceNotifications implements BooleanPreferenceRecord {
		PLANTS_NOTIFICATIONS("com.talrotra.preferences.notifications_filter_plants", false), //
		ANIMALS_NOTIFICATIONS("com.talrotra.preferences.notifications_filter_animals", false), //
		FISHING_NOTIFICATIONS("com.talrotra.preferences.notifications_filter_fishing", false), //
		WHEEL_OF_FORTUNE_NOTIFICATIONS("com.talrotra.preferences.notifications_filter_wheel_of_fortune", true),//
		FACTORIES_NOTIFICATIONS("com.talrotra.preferences.notifications_filter_factories", false), //
		FRIENDS_NOTIFICATIONS("com.talrotra.preferences.notifications_filter_friends", false);

		private final String recordName;
		private final boolean defaultValue;

		private PreferenceNotifications(final String recordName, final boolean defaultValue) {
			this.recordName = recordName;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getRecordName() {
			return recordName;
		}

		@Override
		public boolean getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Relaunches the app's own launcher activity from any activity in the app.
	 */
	public static void startAppRootActivity(final Activity context) {
		final Context baseContext = context.getBaseContext();
		final PackageManager packageManager = baseContext.getPackageManager();
		final Intent intent = packageManager.getLaunchIntentForPackage(baseContext.getPackageName());
		// CLEAR_TOP finishes every activity above an existing instance of the root, and SINGLE_TOP
		// lets that instance take the intent instead of being recreated.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * Name of the SharedPreferences file that holds the APP_FLAG_* keys below.
	 */
	public static final String APP_FLAG_STORAGE = "com.talrotra.mf.app.flags";

	public static final String APP_FLAG_1_0_FRESH_INSTALLATION = "com.talrotra.mf.app.1-0.fresh.installation";

	public static final String APP_FLAG_NEED_INCREMENTAL_UPDATE = "com.talrotra.mf.app.need_incremental_update";

	public static final String APP_FLAG_VIDEO_DOWNLOADED = "com.talrotra.mf.app.video_downloaded";
	
	public static final String APP_FLAG_UPDATE_IS_IN_PROGRESS = "com.talrotra.mf.app.update_is_in_progress";

	public static SharedPreferences getAppFlagsStorage(final Context context) {
		// MODE_PRIVATE keeps the flags file readable only by this app.
		return context.getSharedPreferences(GameUtils.APP_FLAG_STORAGE, Context.MODE_PRIVATE);
	}
	
	
	public static void setGameUpdatingFlag(final Context context, final boolean flag) {
		final SharedPreferences flagsStorage = getAppFlagsStorage(context);
		// commit writes synchronously, unlike apply, so the flag is already stored when this
		// method returns.
		flagsStorage.edit().putBoolean(APP_FLAG_UPDATE_IS_IN_PROGRESS, flag).commit();
	}
	
	public static void setIntroVideoDownloadedFlag(final Context context, final boolean flag) {
		final SharedPreferences flagsStorage = getAppFlagsStorage(context);
		flagsStorage.edit().putBoolean(APP_FLAG_VIDEO_DOWNLOADED, flag).commit();
	}

	/**
	 * The analytics id comes from a string resource, not from code.
	 */
	public static String getGoogleAnalyticsUid(final Context context) {
	 return context.getString(R.string.google_analytics_uid);
	}
}
