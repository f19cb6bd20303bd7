/*
 * Shows an online-users count in an activity by wiring a UsersOnlineCount poller to two optional
 * text views. The constructor builds the poller with a callback that reveals the label and value
 * views and writes the received text; beginPoll and stopPoll only forward to the poller.
 */
package com.talrotra.lib.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.talrotra.lib.game.UsersOnlineCount;
import com.talrotra.lib.utils.delegate.Code1;

public final class OnlineUsersCountPanel {

    /**
     * One minute in milliseconds, 1 × 60 × 1000 = 60,000, passed to the poller as its
     * poll-attempts timeout.
     */
    private static final int USERS_ONLINE_POLL_ATTEMPTS_TIMEOUT = 1 * 60 * 1000;

    private final UsersOnlineCount usersOnlineCount;

    public OnlineUsersCountPanel(final String statusServiceUrl, final Activity host, final TextView onlineUsersCountView, final TextView onlineUsersCountLabel) {
        super();

        if (host == null) {
            throw new IllegalArgumentException("'host' must be non-null reference");
        }

        usersOnlineCount = new UsersOnlineCount(statusServiceUrl, new Code1<String>() {
            @Override
            public void invoke(String usersCountString) {
                // Either view may be null, and a null view is skipped.
                if (onlineUsersCountLabel != null) {
                    onlineUsersCountLabel.setVisibility(View.VISIBLE);
                }
                if (onlineUsersCountView != null) {
                    onlineUsersCountView.setVisibility(View.VISIBLE);
                    onlineUsersCountView.setText(usersCountString);
                }
            }
        }

                , false, USERS_ONLINE_POLL_ATTEMPTS_TIMEOUT);
    }

    public void beginPoll() {
        usersOnlineCount.pollGameServer();
    }

    public void stopPoll() {
        usersOnlineCount.interruptServerPoll();
    }
}
