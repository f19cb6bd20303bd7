/*
 * Starts a cache update for a resource config, reporting to a listener, and cancels it.
 */
package com.talrotra.lib.game.cache.async.html.facade;

import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;

public interface HtmlCacheUpdater {

    void run(RemoteResourcesConfig htmlCacheConfig, HtmlCacheUpdaterListener listener,
             NotificationConfig notificationConfig);

    void cancel();
}
