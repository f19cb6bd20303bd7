/*
 * Vibrates the device when a script action runs. The action is looked up by name in Config, and
 * its configured duration is used, or a default when that duration is not positive. enable and
 * disable switch this on and off through a volatile flag that actionExecuted checks first.
 */
package com.talrotra.lib.game.presentation;

import android.content.Context;
import android.os.Vibrator;

import com.talrotra.lib.game.screen.Action;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;

public final class OnActionVibrations extends GameScreenEventsAdapter {
    /**
     * Fallback length, in milliseconds, used when an action's own vibration duration is zero or
     * negative.
     */
    private static final long DEFAULT_MILLISECONDS_TO_VIBRATE = 50;

    private final Config config;
    private final Vibrator vibrator;
    /**
     * Volatile so that a toggle from one thread is seen by the thread that delivers action events.
     */
    private volatile boolean enabled = true;

    public OnActionVibrations(
            final Context context,
            final Config configuration) {
        super();
        if (null == context)
            throw new IllegalArgumentException("'context' must be non-null reference");
        if (null == configuration)
            throw new IllegalArgumentException("'configuration' must be non-null reference");
        this.config = configuration;
        // extract system vibrator instance
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    @Override
    public void actionExecuted(String actionName) {
        // While disabled, no config lookup or vibration happens at all.
        if (!enabled) return;
        // vibrate (if any) on action execution
        final Action action = config.getActionByNameOrNull(actionName);
        // Actions unknown to the config produce no vibration.
        if (null != action) {
            final long vibrateTime = action.getVibrationDuration();
            // For example, a duration of 120 vibrates for 120 ms, while 0 or -5 falls back to 50
            // ms.
            if (0 < vibrateTime)
                vibrator.vibrate(vibrateTime);
            else
                vibrator.vibrate(DEFAULT_MILLISECONDS_TO_VIBRATE);
        }
    }
}
