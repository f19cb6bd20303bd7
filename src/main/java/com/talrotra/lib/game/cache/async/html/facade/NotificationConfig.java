/*
 * Supplies the icon, title, tag, id, layouts and intent for the update progress notification.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import android.content.Intent;

public interface NotificationConfig {

    int getIconResourceId();

    CharSequence getTitleText();

    String getTag();

    int getId();

    int getLayoutId();

    int getProgressBarLayoutId();

    Intent getIntent();
}
