/*
 * Collects shared constants for screens, options and event categories, and builds the client's
 * User-Agent string from display metrics, app version, server name and options. getUserAgent calls
 * isAnimationSupported both to choose the default notification kind and to fill the Animation
 * field. That check combines a device model blacklist, the platform version and the memory class.
 */
package com.talrotra.lib.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.DisplayWidthClass;
import com.talrotra.lib.utils.http.HttpUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public final class GameCommons {

    public static final String SCREEN_GAME_EXPLORER = "GameExplorerScreen";
    public static final String STATE_PAGES_GUESS_PERCENTAGE = "app.proxy.guess,percentage";

    public static final String OPTION_KEY_NOTIFICATIONS_KIND = "notification_kind";
    public static final String OPTION_VALUE_NOTIFICATIONS_NATIVE = "Native";
    public static final String OPTION_VALUE_NOTIFICATIONS_WEB = "Web";

    public static final String EVENT_CATEGORY_SYSTEM = "app.system";
    public static final String EVENT_CATEGORY_EXPECTED_EXCEPTION = "exception.expected";
    public static final String EVENT_CATEGORY_UNEXPECTED_EXCEPTION = "exception.unexpected";

    public static final String EVENT_CATEGORY_BUTTON_CLICK = "click.button";
    public static final String EVENT_CATEGORY_MENU_CLICK = "click.menu.context";
    public static final String EVENT_CATEGORY_LINK_CLICK = "click.link";
    public static final String EVENT_CATEGORY_LAUNCH = "app.component.launch";

    public static final String TEXTURE_FILE_EXTENSION = ".png";
    public static final String EXTRA_SUFFIX_SHOW_SPLASH =
            ".util.extras.show_splash";

    private GameCommons() {
    }

    /**
     * Delegates to HttpUtils.getLocalAddress; LocalGameState uses the host name of this address as
     * a second place to look for cookies.
     */
    public static InetSocketAddress getCachingProxyAddress() {
        return HttpUtils.getLocalAddress();
    }

    public static String getUserAgent(final Activity context,
                                      final String gameServer,
                                      final int idStringGameShortcut,
                                      final HashMap<String, String> options /*@MayBeNull*/) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final String versionCode = AndroidSystemUtils.getVersionCodeText(context);
        final DisplayWidthClass screenWidthClass = AndroidSystemUtils.getDisplayWidthClass(displayMetrics);
        final String gameShortcut = context.getString(idStringGameShortcut);
        final int screenWidth = displayMetrics.widthPixels;
        // Density is xdpi rounded plus 5; for example, xdpi 159.7 rounds to 160 and is sent as
        // 165.
        final int screenDensity = Math.round(displayMetrics.xdpi) + 5;
        final String hints;

        // Compares the actual densityDpi with the common density of the detected width class; for
        // example, a class whose common density is 160 on a 240 dpi device yields the hint.
        if (screenWidthClass.getCommonDisplayDensity() != displayMetrics.densityDpi ) {
            hints = "UseUserAgentScreenDensity";
        } else {
            hints = "None";
        }

        final String installationSource;

        // gameServer must be non-null because its prefix is read here; only names starting with
        // "gp." are reported as GooglePlay.
        if (gameServer.startsWith("gp.")) {
            installationSource = "GooglePlay";
        } else {
            installationSource = "Unknown";
        }

        final String defaultKind = isAnimationSupported(context) ? OPTION_VALUE_NOTIFICATIONS_NATIVE : OPTION_VALUE_NOTIFICATIONS_WEB;
        // An entry in options overrides the default even when its value is null, and String.format
        // then sends the text "null".
        final String notificationKind =
                ((options != null) && options.containsKey(OPTION_KEY_NOTIFICATIONS_KIND))
                    ? options.get(OPTION_KEY_NOTIFICATIONS_KIND)
                    : defaultKind;

        return String.format("Talrotra-Custom-Client:Device=Android-Game=%s-Version=%s-Screen.Class=%s-Screen.Width=%d-Screen.Density=%d-Hints=%s-Animation=%b-InstallationSource=%s-FriendInviteWay=ShareAction-Notification=%s",
                gameShortcut,
                versionCode,
                screenWidthClass,
                screenWidth,
                screenDensity,
                hints,
                isAnimationSupported(context),
                installationSource,
                notificationKind
        );
    }

    private static final int MIN_MEMORY_FOR_ANIMATIONS = 16;
    /**
     * Entries are compared with Build.MODEL ignoring case, and a model must match an entry in
     * full.
     */
    private static final ArrayList<String> ANIMATIONS_UNSUPPORTED_ON = new ArrayList<String>() {{
        add("HTC Wildfire");
    }};

    private static boolean deviceIsInBlackList(final String model) {
        final int unsupportedCount = ANIMATIONS_UNSUPPORTED_ON.size();

        for (int i = 0; i < unsupportedCount; i++) {
            if (ANIMATIONS_UNSUPPORTED_ON.get(i).equalsIgnoreCase(model)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Blacklisted models are always refused and platforms newer than VERSION_CODE_2_1 are always
     * accepted. Older ones need a memory class above 16 MB, so exactly 16 is refused, and a
     * missing ActivityManager counts as enough memory.
     */
    public static boolean isAnimationSupported(final Activity context) {
        if (!deviceIsInBlackList(Build.MODEL)) {
            if (Build.VERSION.SDK_INT > AndroidSystemUtils.VERSION_CODE_2_1) {
                return true;
            } else {
                final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                if ((manager == null) || (MIN_MEMORY_FOR_ANIMATIONS < manager.getMemoryClass())) {
                    return true;
                }
            }
        }
        return false;
    }
}
