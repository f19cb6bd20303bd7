/*
 * Static helpers over Android system services: display density and width classification, screen
 * and window flags, settings and SMS intents, package version lookup, external storage state and
 * free space, network reachability and memory logging. Each method is independent and keeps no
 * state; most take the Context or Activity they act on, and several reject a null one with
 * IllegalArgumentException.
 */
package com.talrotra.lib.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

public final class AndroidSystemUtils {

    public static final String DATA_SCHEME_FILE = "file";

    public static final int DPI_CORRECTION = 5;

    /**
     * Width threshold in pixels that getDisplayWidthClass uses to put wide medium-density displays
     * in CLASS_640.
     */
    public static final int KINDLE_FIRE_DISPLAY_WIDTH = 600;

    /**
     * Aliases for platform API levels; VERSION_CODE_4_0 decides which settings screen
     * openWirelessSettings opens.
     */
    public static final int VERSION_CODE_2_1 = android.os.Build.VERSION_CODES.ECLAIR_MR1;
    public static final int VERSION_CODE_2_2 = android.os.Build.VERSION_CODES.FROYO;
    public static final int VERSION_CODE_2_3 = android.os.Build.VERSION_CODES.GINGERBREAD;
    public static final int VERSION_CODE_4_0 = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private AndroidSystemUtils() {
        super();
    }

    public static boolean deviceHasSmallDensity(final Activity context) {
        if (context == null) {
            throw new IllegalArgumentException("'resources' must be non-null reference");
        }
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // True only for the low-density bucket; medium or higher, or an unlisted density, gives
        // false.
        return DisplayMetrics.DENSITY_LOW == displayMetrics.densityDpi;
    }

    public static void keepScreenOn(final Activity host, final boolean keepOn) {
        if (keepOn) {
            // The keep-screen-on flag applies only while this window is visible.
            host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static DisplayWidthClass getDisplayWidthClass(final DisplayMetrics displayMetrics) {
        if (displayMetrics == null) {
            throw new IllegalArgumentException("'displayMetrics' must be non-null reference");
        }

        DisplayWidthClass dwc;
        // Maps the density bucket to a width class: low gives CLASS_240, high CLASS_480,
        // extra-high CLASS_640, and any other density CLASS_UNKNOWN.
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dwc = DisplayWidthClass.CLASS_240;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                // Medium density is split by actual width: a 600-pixel-wide display gives
                // CLASS_640, a 480-pixel one CLASS_320.
                if (KINDLE_FIRE_DISPLAY_WIDTH <= displayMetrics.widthPixels) {
                    dwc = DisplayWidthClass.CLASS_640;
                }
                else {
                    dwc = DisplayWidthClass.CLASS_320;
                }
                break;

            case DisplayMetrics.DENSITY_HIGH:
                dwc = DisplayWidthClass.CLASS_480;
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                dwc = DisplayWidthClass.CLASS_640;
                break;

            default:
                dwc = DisplayWidthClass.CLASS_UNKNOWN;
                break;
        }

        return dwc;
    }

    public static void openWirelessSettings(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        final int currentApiVersion = Build.VERSION.SDK_INT;
        // API level 14 and above open the general settings screen; older releases open wireless
        // settings directly.
        if (VERSION_CODE_4_0 <= currentApiVersion) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
        else {
            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    public static String getVersionCodeText(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        String s;

        try {
            final PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            // The integer versionCode as decimal text, for example 42 gives "42".
            s = String.valueOf(packageInfo.versionCode);
        }
        catch (Throwable e) {
            e.printStackTrace(System.err);
            s = "unknown";
        }

        return s;
    }

    public static String getStringExtra(final Activity source, final String key,
                                        final String defaultValue) {
        // Falls back to defaultValue when the activity or its intent is null or the extra is
        // absent.
        String result = defaultValue;

        if (source != null && source.getIntent() != null) {
            final String extraString;
            extraString = source.getIntent().getStringExtra(key);
            if (null != extraString) {
                result = extraString;
            }
        }
        return result;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable, while isExternalStorageWritable accepts only
        // MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static File sdCardFile(final String filename) {
        // Builds the path only; the file need not exist and storage state is not checked.
        return new File(Environment.getExternalStorageDirectory(), filename);
    }

    public static double getFreeSpaceOnSdCard() {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting to double before multiplying keeps large cards from overflowing int: 1,000,000
        // available blocks of 4096 bytes give 4,096,000,000 bytes, above Integer.MAX_VALUE.
        return (double) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    public static boolean isConnectedToInternet(final Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);


        // && binds tighter than ||, so this reads cm == null || (network present && connected or
        // connecting); a missing connectivity service counts as connected.
        return cm == null || cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public static boolean isGoogleVisible() {
        boolean result = false;
        HttpURLConnection connectionToGoogle = null;
        try {
            // Blocks the calling thread on an HTTP request to Google's home page; only a 200
            // response gives true.
            final URL url = new URL("http://www.google.com/");
            connectionToGoogle = (HttpURLConnection)url.openConnection();

            result = HttpURLConnection.HTTP_OK == connectionToGoogle.getResponseCode();
        }
        catch (Throwable cause) {
        }
        finally {
            // Any exception leaves result false, and the connection is disconnected whether or not
            // the request succeeded.
            if (connectionToGoogle != null) {
                connectionToGoogle.disconnect();
            }
        }

        return result;
    }

    public static void launchSmsSend(final Context context, final String phoneNum,
                                     final String text) {
        final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.putExtra("sms_body", text);
        // The sms: URI carries the recipient and the sms_body extra pre-fills the message for
        // whichever app handles SENDTO.
        sendIntent.setData(Uri.parse("sms:" + phoneNum));
        context.startActivity(sendIntent);
    }

    @SuppressWarnings("deprecation")
    public static void enableStatusBar(final Activity activity, final boolean clearFlags) {
        // Adds FLAG_FULLSCREEN, hiding the status bar, only when clearFlags is false; with
        // clearFlags true, or a null activity, the window is left unchanged.
        if (activity != null && !clearFlags) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void printMemoryInfo(final Activity activity, final Logger log) {
        // Requests a collection first so the free figure reflects memory after garbage is
        // reclaimed, when the VM honours the request.
        System.gc();

        // Bytes divided by 1024 × 1024 give megabytes; the memory class from ActivityManager is
        // already in megabytes, and the line is logged at FINEST.
        final float free = (float) Runtime.getRuntime().freeMemory() / (1024 * 1024);
        final float max = (float) Runtime.getRuntime().maxMemory() / (1024 * 1024);
        final ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = am.getMemoryClass();
        log.finest(String.format("MEMORY INFO: free %f, max %f, class %d", free, max, memClass));
    }
}
