package com.talrotra.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (README): the Application from the manifest, the launcher
 * activity from its launcher intent, then the main looper for -Dstart.seconds (default 10),
 * following the activities the app starts. Prints the activity in front and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        long millis = Long.getLong("start.seconds", 10) * 1000;
        Activity front = AppRun.launch().get();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppRun.drive(500);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started: " + next.getComponent().getClassName() + " " + next);
                front = AppRun.start(next).get();
            }
        }
        System.out.println("in front: " + front.getClass().getName());
        for (String text : AppRun.visibleTexts(front)) {
            System.out.println("  " + text);
        }
        System.out.println("on external storage:");
        list(Environment.getExternalStorageDirectory());
    }

    private static void list(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                list(child);
            }
        } else {
            System.out.println("  " + file + " (" + file.length() + " bytes)");
        }
    }
}
