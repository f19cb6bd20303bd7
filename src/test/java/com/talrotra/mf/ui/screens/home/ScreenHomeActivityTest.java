package com.talrotra.mf.ui.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.talrotra.lib.ui.explorer.GameExplorer;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.mf.ui.screens.home.buttons.ButtonDescription;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import static com.talrotra.mf.ui.screens.home.buttons.ButtonDescription.*;

/**
 * The home screen from its launcher start, with the game server stand-in up: splash, then the main
 * UI with the buttons of the login state and the players-online count.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenHomeActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started in setUp
     * and stopped in tearDown.
     */
    private final GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        // Null when the test failed before launching, and then there is no activity to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void launcherStartShowsLoggedOffButtonsAndPlayersOnline() throws Exception {
        Activity home = launchToMainUi();
        TextView count = (TextView) home.findViewById(R.screen_home.users_online_count);

        // With no login cookie only the logged-off set is visible.
        assertEquals(EnumSet.of(BUTTON_NEW_GAME, BUTTON_LOGIN, BUTTON_SETTINGS_LOGGED_OFF), shownButtons(home));
        assertTrue(AppRun.driveUntil(10000, () -> count.isShown()));
        // The expected count is read from the stub file and trimmed, since the file may end with a
        // newline that the view does not show.
        assertEquals(new String(Files.readAllBytes(new File("stubs/server-data/users_online.txt").toPath())).trim(),
                count.getText().toString());

        // The enter button opens the game explorer on its /login page; the extra's key is the
        // package name followed by the explorer's suffix.
        home.findViewById(R.screen_home.button_enter).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenGameExplorerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/login", next.getStringExtra(home.getPackageName() + GameExplorer.EXTRA_SUFFIX_PAGE_TO_SHOW));
    }

    @Test
    public void loggedInShowsItsSetAndLogoutSwitchesBack() throws Exception {
        // Set before launch, so the screen's first check already sees a logged-in user.
        CookieManager.getInstance().setCookie(GameUtils.getServerUrl(RuntimeEnvironment.getApplication()), "login=farmer");
        Activity home = launchToMainUi();

        assertEquals(EnumSet.of(BUTTON_CONTINUE, BUTTON_MY_PASSPORT, BUTTON_HELP, BUTTON_SETTINGS_LOGGED_IN, BUTTON_EXIT_LOGGED_IN),
                shownButtons(home));
        Menu menu = menuOf(home);
        assertTrue(menu.findItem(R.id.screen_home_menu_logout).isEnabled());

        // Logout is selected on the live activity, so the buttons must switch without a relaunch.
        home.onOptionsItemSelected(menu.findItem(R.id.screen_home_menu_logout));

        assertEquals(EnumSet.of(BUTTON_NEW_GAME, BUTTON_LOGIN, BUTTON_SETTINGS_LOGGED_OFF), shownButtons(home));
        // The menu is built again, because the one from before the logout still holds the old
        // enabled state.
        assertFalse(menuOf(home).findItem(R.id.screen_home_menu_logout).isEnabled());
    }

    @Test
    public void removedButtonStaysHiddenInItsSet() throws Exception {
        // as an earlier build of the app left it (ApkUpdateInvariants keeps the first value read)
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before the activity reads it.
        app.getSharedPreferences(app.getPackageName() + ".apk_update_invariants", Context.MODE_PRIVATE)
                .edit().putBoolean("bool_removed_screen_home_button_help", true).commit();
        CookieManager.getInstance().setCookie(GameUtils.getServerUrl(app), "login=farmer");

        Activity home = launchToMainUi();

        // The logged-in set without BUTTON_HELP, which the stored flag removed.
        assertEquals(EnumSet.of(BUTTON_CONTINUE, BUTTON_MY_PASSPORT, BUTTON_SETTINGS_LOGGED_IN, BUTTON_EXIT_LOGGED_IN),
                shownButtons(home));
    }

    private Activity launchToMainUi() throws Exception {
        controller = AppRun.launch();
        final Activity home = controller.get();
        // The main UI counts as ready once the splash view is GONE.
        assertTrue(AppRun.driveUntil(20000, () -> home.findViewById(R.screen_home.splash).getVisibility() == View.GONE));
        return home;
    }

    private static EnumSet<ButtonDescription> shownButtons(Activity home) {
        EnumSet<ButtonDescription> shown = EnumSet.noneOf(ButtonDescription.class);
        for (ButtonDescription button : ButtonDescription.values()) {
            // Every ButtonDescription must have its widget in the layout, since a missing one
            // makes findViewById return null and this line throw.
            if (home.findViewById(button.getButtonWidgetId()).getVisibility() == View.VISIBLE) {
                shown.add(button);
            }
        }
        return shown;
    }

    private static Menu menuOf(Activity home) {
        Menu menu = new RoboMenu(home);
        // Create inflates the entries and prepare then sets their enabled state for the current
        // login.
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu;
    }
}
