package com.talrotra.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.talrotra.mf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Plays Android's part for the app under Robolectric: device state as on a phone, the launcher
 * start, the main looper driven while the app's own threads work.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Device state that Robolectric sets differently from a phone. */
    public static Application device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // free space on the card: 1 GB in 4 KB blocks (Robolectric's StatFs reports 0 by default)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        market(MarketBillingService.class);
        // the sounds built into the app, as the device's player finds them (1 s each)
        for (int sound : new int[] {R.raw.mferma_main_theme, R.raw.mferma_default_track}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound), new MediaInfo(1000, 0));
        }
        return RuntimeEnvironment.getApplication();
    }

    /** The Market installed: its billing service (a stand-in, or a test's subclass) answers its bind intent. */
    public static void market(Class<? extends MarketBillingService> standIn) {
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", standIn.getName()), Robolectric.setupService(standIn).onBind(bind));
    }

    /** Hands the intents the app started the running service with (startService) to it, as Android does. */
    public static void deliverStartedServices(Service running) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(running.getClass().getName())) {
                running.onStartCommand(intent, 0, 0);
            }
        }
    }

    /** Starts the launcher activity from the launcher intent, as the home screen's launcher does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper for the given time, letting the app's background threads post to it. */
    public static void drive(long millis) {
        long start = System.currentTimeMillis();
        long end = start + millis;
        long passed = 0;
        do {
            passed = tick(start, millis, passed);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        tick(start, millis, passed);
    }

    /** The device's clock follows real time (up to the time driven), so delayed messages fall due as on a phone. */
    private static long tick(long start, long millis, long passed) {
        long now = Math.min(System.currentTimeMillis() - start, millis);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - passed));
        return now;
    }

    /** Runs the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean driveUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            drive(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Android creates the surfaces of the activity's shown SurfaceViews: their holders' callbacks hear
     * surfaceCreated (GLSurfaceViews aside: their stand-in's surface follows the view's layout).
     */
    public static void createSurfaces(Activity activity) {
        createSurfaces(activity.getWindow().getDecorView());
    }

    private static void createSurfaces(View view) {
        if (!view.isShown()) {
            return;
        }
        if (Shadow.extract(view) instanceof ShadowSurfaceView && !(view instanceof GLSurfaceView)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** What a test does with a log message, on the thread that logs it (so it may hold that thread). */
    public interface LogAction {
        void on(String message) throws InterruptedException;
    }

    /** Hands each message of the logger to the action; returns the handler, for the test to remove. */
    public static Handler onLog(Logger logger, LogAction action) {
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                try {
                    action.on(record.getMessage());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        return handler;
    }

    /** Copies a folder's tree (e.g. the server stand-in's data, for a test to change). */
    public static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File child : from.listFiles()) {
            if (child.isDirectory()) {
                copy(child, new File(to, child.getName()));
            } else {
                Files.copy(child.toPath(), new File(to, child.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The texts of the activity's visible text views, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
