/*
 * Turns each server poll result into Android notifications and the delay before the next poll.
 * newGameStateFromServer takes the instance monitor and hands off to doNewGameStateFromServer.
 * That method first lazily builds the notifier, the Plants, Barnyard and Industry handlers and the
 * preferences, and loads the previous farm state saved as Gson JSON in private SharedPreferences.
 * It then removes notifications whose switches are off, schedules the next poll, and runs the
 * per-topic processors, each comparing the current farm state with the previous one to decide
 * whether to alert. After a full pass the current state becomes the previous one, and every poll
 * with an OK status writes the current state back; dropSavedState clears that storage and resets
 * the last constructed instance to an empty previous state.
 */
package com.talrotra.mf.ui.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talrotra.farm.api.state.ActionsState;
import com.talrotra.farm.api.state.AnimalsState;
import com.talrotra.farm.api.state.FactoriesState;
import com.talrotra.farm.api.state.FarmState;
import com.talrotra.farm.api.state.FishingSlotState;
import com.talrotra.farm.api.state.FishingState;
import com.talrotra.farm.api.state.PlantsState;
import com.talrotra.farm.api.state.ServerEventsState;
import com.talrotra.lib.game.GameStateListener;
import com.talrotra.lib.game.LocalGameState;
import com.talrotra.lib.game.ServerPollingInterface;
import com.talrotra.lib.preferences.PreferenceNotifications;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.notifications.NotificationInfo;
import com.talrotra.lib.ui.notifications.UserNotifier;
import com.talrotra.mf.R;
import com.talrotra.mf.game.PollResult;
import com.talrotra.mf.ui.screens.game.ScreenGameExplorerActivity;
import com.talrotra.mf.ui.screens.home.ScreenHomeActivity;
import com.talrotra.mf.util.GameUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Class-manager for showing of system notifications. Listens for game state
 * updates and update owner's notifier when user's farm status changed.
 * 
 */
public final class NotificationsController implements GameStateListener<PollResult>, Serializable {

    /**
     * Predefined tag for marking of all notifications about new messages in mail.
     */
    private static final String NOTIFICATION_MESSAGES = "com.talrotra.mf.ui.notifications.personal.messages";

    /**
     * Predefined tag for marking of all notifications about free wheel of fortune tries.
     */
    private static final String NOTIFICATION_WHEEL_OF_FORTUNE =
        "com.talrotra.mf.ui.notifications.personal.wheel_of_fortune";

    /**
     * Preset time in seconds before fishing licenses/baits expiration which should be use to show
     * a warning to user.
     */
    private static final int FISHING_LICENSE_WARNING_TIME = 1800;

    /**
     * Predefined tag for marking of all notifications about fishing status.
     */
    private static final String NOTIFICATION_FISHING = "com.talrotra.mf.ui.notifications.personal.fishing";

    /**
     * Minimal level to display fishing notifications.
     */
    private static final int MIN_LEVEL_FOR_FISHING = 5;

    /**
     * Predefined tag for marking of all notifications about friends events.
     */
    private static final String NOTIFICATION_FRIENDS = "com.talrotra.mf.ui.notifications.personal.friends";

    /**
     * Predefined tag for marking of all notifications about server's events, which directly depends on user's
     * account (i.e. joining to Kolhoz competition).
     */
    private static final String NOTIFICATION_SERVER = "com.talrotra.mf.ui.notifications.server.general";

    /**
     * Name of private type-safe SharedPreferences storage, which should contain this
     * class last known state (info about previous farms' statuses). This info should be used
     * to make a decision about displaying or not of some notifications.
     */
    private static final String PERSISTENT_STORAGE = "com.talrotra.mf.ui.notifications.state_file";

    /**
     * Name of record in PERSISTENT_STORAGE, which contains last known and saved on
     * physical drive information about farm's status constructed as JSON representation of
     * FarmState Java object.
     * @see com.talrotra.farm.api.state.FarmState
     */
    private static final String PERSISTENT_STORAGE_RECORD_FARM_STATE = "com.talrotra.mf.ui.notifications.farm_state";

    /**
     * User level starting from which notifications (personal and server ones) should be shown.
     */
    private static final int MIN_LEVEL_TO_SHOW_NOTIFICATIONS = 8;

    /**
     * Reference to last created instance of this class. Several instances may exist (i.e. after
     * deserialization), so the last created one is remembered to be able to reset its previous
     * state when saved state is dropped.
     */
    private static WeakReference<NotificationsController> lastCreatedInstance = null;

    /**
     * Handler for last known current states of user's plants field.
     */
    private transient Plants plantsStateHandler;

    /**
     * Handler for last known current states of user's animal farm.
     */
    private transient Barnyard animalsStateHandler;

    /**
     * Handler for last known current states of user's factories farm.
     */
    private transient Industry factoriesStateHandler;

    /**
     * The class, which should be used for displaying of user notifications.
     */
    private transient UserNotifier notifier;

    /**
     * The class, which should be used for accessing of user preferences related to
     * notifications control.
     */
    private transient PreferencesController preferences;

    /**
     * Last known current farm state including user's farm and server's events.
     * This field the storage for actual state information.
     */
    private transient FarmState currentFarmState;

    /**
     * User's farm state known as actual previously. This field contains the state,
     * which should be compared with actual information to be able to make a decision
     * about showing or not of some notifications.
     */
    private transient FarmState previousFarmState;

    /**
     * Lock guarding the farm states of this instance.
     */
    private transient Object monitor = new Object();

    /**
     * Registers the newest instance under the class lock that dropSavedState also takes; the weak
     * reference does not keep the controller alive, so dropSavedState may find nothing to reset.
     */
    public NotificationsController() {
        synchronized (NotificationsController.class){
            lastCreatedInstance = new WeakReference<NotificationsController>(this);
        }
    }

    /**
     * Every state field is transient, so default deserialization leaves them all null. The monitor
     * is recreated here because synchronizing on a null monitor would throw NullPointerException;
     * the other fields are rebuilt lazily by restoreStateIfNeed on the next poll. Java does not
     * run this class's constructor during deserialization, so a restored instance is not recorded
     * as lastCreatedInstance.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        in.defaultReadObject();
        this.monitor = new Object();
    }

    /**
     * Shared path for Plants, Barnyard and Industry. Nothing happens if the handler's
     * notifyChangesToUser() is false or the current farm state holds no sub-state for it.
     * Otherwise the handler's getEventsCount gives the counter and its equals compares the
     * previous and current sub-states, and a notification is raised only when the count is
     * positive and the two differ. For Plants with 2 plants to water and 1 to gather the counter
     * is 3, but if the checksum equals the previous one nothing is posted at all.
     */
    private <T> void showActionsRequiredNotification(ProductionFacility<T> notificationsSource){
        if (null == notificationsSource){
            throw new IllegalArgumentException("'notificationsSource' must be non-null reference");
        }

        if (notificationsSource.notifyChangesToUser()){
            final T currentState = notificationsSource.getState(currentFarmState);
            if (null != currentState){
                final T previousState = notificationsSource.getState(previousFarmState);
                final int eventsCount = notificationsSource.getEventsCount(currentState);
                final boolean somethingHasChanged = !notificationsSource.equals(previousState, currentState);
                if (eventsCount > 0 && somethingHasChanged){
                    final NotificationInfo info =
                        UserNotifier.newPersonalNotification(notificationsSource.getTag(),
                                                             notificationsSource.getUrl(),
                                                             eventsCount,
                                                             true);
                    info.setEventIcon(notificationsSource.getIconResource());
                    notifier.notifyPersonalEvent(info,
                                                 notificationsSource.getTitleTextResource(),
                                                 notificationsSource.getMessageTextResource());
                }
            }
        }
    }

    /**
     * Locking on the instance monitor serializes poll handling with dropSavedState, which resets
     * previousFarmState under the same monitor; localGameState is not used.
     */
    @Override
    public void newGameStateFromServer(final Context context,
                                       final ServerPollingInterface source,
                                       final PollResult gameState,
                                       final LocalGameState localGameState) {
        synchronized (this.monitor){
            doNewGameStateFromServer(context, source, gameState);
        }
    }

    /**
     * Order matters: restoreStateIfNeed must run before the preference reads and notifier calls
     * below, since those fields are null on a fresh or deserialized instance.
     */
    private void doNewGameStateFromServer(final Context context,
                                          final ServerPollingInterface source,
                                          final PollResult gameState) {
        if ((null != gameState)){
            restoreStateIfNeed(context);

            // Switches are re-read on every poll, so a change in settings takes effect at the next
            // server response.
            final boolean notificationsAllowed =
                this.preferences.getNotificationPreference(PreferenceNotifications.NOTIFICATIONS);
            final boolean serverNotificationsAllowed =
                this.preferences.getNotificationPreference(PreferenceNotifications.SERVER_NOTIFICATIONS);
            final boolean personalNotificationsAllowed =
                this.preferences.getNotificationPreference(PreferenceNotifications.PERSONAL_NOTIFICATIONS);
            final boolean plantNotificationsAllowed =
                this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.PLANTS_NOTIFICATIONS);
            final boolean animalNotificationsAllowed =
                this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.ANIMALS_NOTIFICATIONS);
            final boolean fishingNotificationsAllowed =
                this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FISHING_NOTIFICATIONS);
            final boolean wheelOfFortuneNotificationsAllowed =
                this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.WHEEL_OF_FORTUNE_NOTIFICATIONS);
            final boolean factoriesNotificationsAllowed =
                this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FACTORIES_NOTIFICATIONS);
            final boolean friendsNotificationsAllowed =
                this.preferences.getNotificationPreference(GameUtils.PreferenceNotifications.FRIENDS_NOTIFICATIONS);

            // Removal runs before the status check, so even a failed poll clears notifications the
            // user has just disabled. With the master switch off everything goes. With personal
            // off every personal tag goes, including the three handler tags; otherwise each topic
            // switch clears only its own tag. While the master switch is on, server notifications
            // follow their own switch independently.
            if (!notificationsAllowed){
                this.notifier.removeAllNotifications();
            }else{
                if (!serverNotificationsAllowed){
                    this.notifier.removeNotifications(NOTIFICATION_SERVER);
                }

                if (!personalNotificationsAllowed){
                    this.notifier.removeNotifications(NOTIFICATION_MESSAGES);
                    this.notifier.removeNotifications(NOTIFICATION_WHEEL_OF_FORTUNE);
                    this.notifier.removeNotifications(NOTIFICATION_FISHING);
                    this.notifier.removeNotifications(NOTIFICATION_FRIENDS);
                    this.notifier.removeNotifications(this.plantsStateHandler.getTag());
                    this.notifier.removeNotifications(this.animalsStateHandler.getTag());
                    this.notifier.removeNotifications(this.factoriesStateHandler.getTag());
                }else{
                    if (!plantNotificationsAllowed){
                        this.notifier.removeNotifications(this.plantsStateHandler.getTag());
                    }

                    if (!animalNotificationsAllowed){
                        this.notifier.removeNotifications(this.animalsStateHandler.getTag());
                    }

                    if (!wheelOfFortuneNotificationsAllowed){
                        this.notifier.removeNotifications(NOTIFICATION_WHEEL_OF_FORTUNE);
                    }

                    if (!fishingNotificationsAllowed){
                        this.notifier.removeNotifications(NOTIFICATION_FISHING);
                    }

                    if (!factoriesNotificationsAllowed){
                        this.notifier.removeNotifications(this.factoriesStateHandler.getTag());
                    }

                    if (!friendsNotificationsAllowed){
                        this.notifier.removeNotifications(NOTIFICATION_FRIENDS);
                    }
                }
            }

            // A non-OK status returns before the try block, so no poll is scheduled here and the
            // state is neither advanced nor saved.
            if (PollResult.STATUS_OK != gameState.getStatus()){
                return;
            }

            try{

                final FarmState farmState = gameState.getRemoteGameState();

                // With no remote farm state a default poll is scheduled and processing stops; the
                // finally block still saves, writing the earlier currentFarmState unchanged.
                if (null == farmState){
                    source.schedulePoll();
                    return;
                }

                this.currentFarmState = farmState;

                // The time till change is used as the poll delay only when it lies between 1 and
                // Integer.MAX_VALUE - 1, so the cast to int cannot overflow. For example 300
                // schedules schedulePoll(300), while 0 or a negative value falls back to the
                // default schedulePoll().
                if (null != source){
                    if (null != this.currentFarmState
                                && 0 < this.currentFarmState.getTimeTillChange()
                                && Integer.MAX_VALUE > this.currentFarmState.getTimeTillChange()){
                        source.schedulePoll((int)this.currentFarmState.getTimeTillChange());
                    }else{
                        source.schedulePoll();
                    }
                }

                // Nothing is raised below level 8. The personal processors run in a fixed order.
                // Messages and the daily gift have no topic switch of their own and depend only on
                // the personal switch. The others receive their switch and either return early or
                // pass it to their handler.
                if (notificationsAllowed
                            && null != this.currentFarmState
                            && MIN_LEVEL_TO_SHOW_NOTIFICATIONS <= this.currentFarmState.getLevel()){
                    if (personalNotificationsAllowed){
                        processMessagesNotifications();
                        processPlantsNotifications(plantNotificationsAllowed);
                        processAnimalsNotifications(animalNotificationsAllowed);
                        processWheelOfFortuneNotifications(wheelOfFortuneNotificationsAllowed);
                        processFishingNotifications(fishingNotificationsAllowed);
                        processFactoriesNotifications(factoriesNotificationsAllowed);
                        processCouponsAndGiftsNotifications();
                        processFriendsNotifications(friendsNotificationsAllowed);
                    }

                    if (serverNotificationsAllowed){
                        processServerNotifications();
                    }
                }

                // The current state becomes the baseline for the next poll only after all
                // processors have run, so every processor in this pass compares against the same
                // earlier state.
                this.previousFarmState = this.currentFarmState;
            }finally{
                saveState(context);
            }
        }
    }

    /**
     * Shown on every poll while a friend needs help. The flag passed to newPersonalNotification is
     * true only when help is newly needed or the request count changed. Example: previous count 2
     * with help needed and current count 2 gives false; current count 3 gives true.
     */
    private void processFriendsNotifications(final boolean friendsNotificationsAllowed) {
        if (!friendsNotificationsAllowed){
            return;
        }

        if (currentFarmState.isFriendNeedsHelp()){
            final boolean somethingHasChanged =
                (!previousFarmState.isFriendNeedsHelp() ||
                    previousFarmState.getHelpRequestsCount() != currentFarmState.getHelpRequestsCount());

            final NotificationInfo info =
                UserNotifier.newPersonalNotification(NOTIFICATION_FRIENDS,
                                                     "/friends",
                                                     currentFarmState.getHelpRequestsCount(),
                                                     somethingHasChanged);
            info.setEventIcon(R.drawable.ic_stat_notify_unread_message);
            notifier.notifyPersonalEvent(info,
                                         R.string.notifications_friend_needs_help_title,
                                         R.string.notifications_friend_needs_help_text);
        }
    }

    /**
     * Only the daily gift is checked here; the previous actions state may be null and
     * processDailyGiftNotification handles that case.
     */
    private void processCouponsAndGiftsNotifications() {
        final ActionsState currentActions = this.currentFarmState.getActionsState();
        if (null != currentActions){
            final ActionsState previousActions = this.previousFarmState.getActionsState();
            processDailyGiftNotification(currentActions, previousActions);
        }
    }

    /**
     * The daily gift reuses the mail tag NOTIFICATION_MESSAGES but links to "/garden". If the gift
     * was already ready in the previous state, showLightOnly is true and the change flag passed is
     * false; a gift that has just become ready passes true.
     */
    private void processDailyGiftNotification(final ActionsState currentActions,
                                               final ActionsState previousActions){
        if (null == currentActions){
            throw new IllegalArgumentException("'currentActionsState' must be non-null reference");
        }

        if (currentActions.isGiftReady()){
            final boolean showLightOnly =
                (null != previousActions)
                    && previousActions.isGiftReady();

            final NotificationInfo info =
                UserNotifier.newPersonalNotification(NOTIFICATION_MESSAGES,
                                                     "/garden",
                                                     0 /* have no counter */,
                                                     !showLightOnly);
            info.setEventIcon(R.drawable.ic_stat_notify_server_event);
            this.notifier.notifyPersonalEvent(info,
                                              R.string.notifications_daily_gift_title,
                                              R.string.notifications_daily_gift_text);
        }
    }

    /**
     * Gson serializes the whole currentFarmState into a single string record, and commit()
     * finishes the write synchronously before returning.
     */
    private void saveState(Context context) {
        final SharedPreferences.Editor writableStateStorage =
            context.getSharedPreferences(PERSISTENT_STORAGE, Context.MODE_PRIVATE)
                    .edit();
        final String farmStateAsJson = new Gson().toJson(this.currentFarmState);
        writableStateStorage.putString(PERSISTENT_STORAGE_RECORD_FARM_STATE, farmStateAsJson);
        writableStateStorage.commit();
    }

    /**
     * Clear private stored state of notifications controller (user farm's status info) and setup
     * this info to default state, which usually means absence of user's farm. After calling of
     * this method any notification's trigger should be fired.
     */
    public static void dropSavedState(final Context context){
        // clear() empties the whole storage file, not only the farm state record, and commit()
        // completes the write before the in-memory instance is reset.
        context.getSharedPreferences(PERSISTENT_STORAGE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

        // The class lock is taken before the instance monitor; in this class the constructor takes
        // only the class lock and poll handling only the monitor, so the two are never held in the
        // opposite order. Replacing previousFarmState with an empty state makes the next poll
        // compare against empty sub-states rather than the last seen farm.
        synchronized (NotificationsController.class){
            if (null != lastCreatedInstance){
                final NotificationsController instance = lastCreatedInstance.get();
                if (null != instance){
                    synchronized (instance.monitor){
                        instance.createEmptyPreviousState();
                    }
                }
            }
        }
    }

    /**
     * The counter is shown only for two or more messages; a single message passes 0, which the
     * other callers mark as no counter. The flag is true when the count differs from the previous
     * poll: previous 3 and current 3 give false, previous 3 and current 4 give true.
     */
    private void processMessagesNotifications() {
        final int messagesCount = currentFarmState.getNewMessagesCount();
        if (messagesCount > 0){
            final boolean somethingHasChanged =
                previousFarmState.getNewMessagesCount() != messagesCount;

            final NotificationInfo info =
                    UserNotifier.newPersonalNotification(NOTIFICATION_MESSAGES,
                                                          "/mail",
                                                          (1 < messagesCount) ? messagesCount : 0,
                                                          somethingHasChanged);
            info.setEventIcon(R.drawable.ic_stat_notify_unread_message);
            notifier.notifyPersonalEvent(info,
                                          R.string.notifications_new_messages_title,
                                          R.string.notifications_new_messages_text);
        }
    }

    /**
     * A free try is due only when the remaining time is exactly 0. The flag is true when the
     * previous poll still had a non-zero time, so it is true once on the transition and later
     * polls pass false.
     */
    private void processWheelOfFortuneNotifications(final boolean wheelOfFortuneNotificationsAllowed) {
        if (!wheelOfFortuneNotificationsAllowed){
            return;
        }

        if (0L == currentFarmState.getTimeToFreeWheelOfFortuneTry()){
            final boolean somethingHasChanged =
                (previousFarmState.getTimeToFreeWheelOfFortuneTry() !=
                                                currentFarmState.getTimeToFreeWheelOfFortuneTry());

            final NotificationInfo info =
                UserNotifier.newPersonalNotification(NOTIFICATION_WHEEL_OF_FORTUNE,
                                                      "/roulette",
                                                      0 /* have no counter */,
                                                      somethingHasChanged);
            info.setEventIcon(R.drawable.ic_stat_notify_roulette);
            notifier.notifyPersonalEvent(info,
                                          R.string.notifications_wheel_of_fortune_title,
                                          R.string.notifications_wheel_of_fortune_text);
        }
    }

    /**
     * Collaborators are created lazily because every field is transient and the no-argument
     * constructor builds none of them. The notifier targets ScreenGameExplorerActivity and carries
     * an extra, keyed by the app's package name, that names ScreenHomeActivity as the home screen
     * class.
     */
    private void restoreStateIfNeed(final Context context) {
        if (null == context){
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (null == this.notifier){
            this.notifier = new UserNotifier(context, ScreenGameExplorerActivity.class);
            final String homeScreenClassExtra =
                context.getPackageName() + ".ui.screens.game.extras.home_screen_class";
            this.notifier.putIntentExtra(homeScreenClassExtra, ScreenHomeActivity.class);
        }

        if (null == this.plantsStateHandler){
            this.plantsStateHandler = new Plants();
        }

        if (null == this.animalsStateHandler){
            this.animalsStateHandler = new Barnyard();
        }

        if (null == this.factoriesStateHandler){
            this.factoriesStateHandler = new Industry();
        }

        if (null == this.preferences){
            this.preferences = new PreferencesController(context);
        }

        // The saved state is read only while previousFarmState is null; once set, it is replaced
        // only by doNewGameStateFromServer or dropSavedState.
        if (null != this.previousFarmState){
            return;
        }

        // A missing record or any Throwable from reading or parsing falls back to an empty
        // previous state, so a corrupt record gives the same baseline as a first run.
        try{
            final SharedPreferences readOnlyStateStorage =
                context.getSharedPreferences(PERSISTENT_STORAGE, Context.MODE_PRIVATE);
            final String farmStateAsJson = readOnlyStateStorage.getString(PERSISTENT_STORAGE_RECORD_FARM_STATE, null);
            if (null != farmStateAsJson){
                final FarmState farmState = new Gson().fromJson(farmStateAsJson, FarmState.class);
                if (null != farmState){
                    this.previousFarmState = farmState;
                }
            }else{
                createEmptyPreviousState();
            }
        }catch(Throwable e){
            createEmptyPreviousState();
        }
    }

    /**
     * Each sub-state is created so the processors can read previous sub-states without null
     * checks. For example, processFishingNotifications calls getDetailedInfo() on the previous
     * fishing state directly. ActionsState is left unset, and processDailyGiftNotification accepts
     * a null previous actions state.
     */
    private void createEmptyPreviousState() {
        // previous state is absent or wrong, create empty state

        this.previousFarmState = new FarmState();
        this.previousFarmState.setPlantsState(new PlantsState());
        this.previousFarmState.setAnimalsState(new AnimalsState());
        this.previousFarmState.setFishingState(new FishingState());
        this.previousFarmState.setFactoriesState(new FactoriesState());
        this.previousFarmState.setServerEventsState(new ServerEventsState());
    }

    private void processPlantsNotifications(final boolean plantNotificationsAllowed) {
        // The preference is handed to the handler before the shared path, which reads it back
        // through notifyChangesToUser(); animals and factories follow the same pattern.
        this.plantsStateHandler.setNotifyChangesToUser(plantNotificationsAllowed);
        showActionsRequiredNotification(this.plantsStateHandler);
    }

    private void processAnimalsNotifications(final boolean animalNotificationsAllowed) {
        this.animalsStateHandler.setNotifyChangesToUser(animalNotificationsAllowed);
        showActionsRequiredNotification(this.animalsStateHandler);
    }

    private void processFactoriesNotifications(final boolean factoriesNotificationsAllowed) {
        this.factoriesStateHandler.setNotifyChangesToUser(factoriesNotificationsAllowed);
        showActionsRequiredNotification(this.factoriesStateHandler);
    }

    /**
     * Two independent checks share NOTIFICATION_SERVER. The Kolhoz competition alert needs the
     * user in a kolhoz and not yet joined. It also needs one of three conditions: no previous
     * server state, a different competition id, or the user having been joined before. Example:
     * previous id 7 not joined and current id 7 not joined gives no alert; current id 8 gives an
     * alert.
     */
    private void processServerNotifications() {
        final ServerEventsState currentState = currentFarmState.getServerEventsState();
        final ServerEventsState previousState = previousFarmState.getServerEventsState();

        if (null != currentState){
            final boolean joinedKolhozCompetition = currentState.isJoinedKolhozCompetition();

            final boolean kolhozCompetitionIsNewOrWasChanged =
                (null == previousState
                || currentState.getCurrentKolhozCompetitionId() != previousState.getCurrentKolhozCompetitionId()
                || previousState.isJoinedKolhozCompetition());

            if (!joinedKolhozCompetition
                    && kolhozCompetitionIsNewOrWasChanged
                    && currentFarmState.isInKolhoz()){

                final NotificationInfo info =
                    UserNotifier.newServerNotification(NOTIFICATION_SERVER,
                                                       "/kolhoz",
                                                       0 /* have no counter */,
                                                       true);
                info.setEventIcon(R.drawable.ic_stat_notify_server_event);
                notifier.notifyServerEvent(info,
                                            R.string.notifications_new_kolhoz_competition_title,
                                            R.string.notifications_new_kolhoz_competition_text);
            }
        }

        final String currentServerEventText = this.currentFarmState.getServerEventString();
        final String currentServerEventUrl = this.currentFarmState.getServerEventUrl();

        // The free-text server event needs both text and URL. It is shown only when the text and
        // the URL both differ from the previous poll; the URL becomes the notification's target
        // and the text is passed directly as the message.
        if (null != currentServerEventText && null != currentServerEventUrl){
            if (!currentServerEventText.equals(this.previousFarmState.getServerEventString())
                && !currentServerEventUrl.equals(this.previousFarmState.getServerEventUrl())){

                final NotificationInfo info =
                    UserNotifier.newServerNotification(NOTIFICATION_SERVER,
                                                       currentServerEventUrl,
                                                       0 /* have no counter */,
                                                       true);
                info.setEventIcon(R.drawable.ic_stat_notify_server_event);
                notifier.notifyServerEvent(info,
                                            R.string.notifications_server_title,
                                            currentServerEventText);
            }
        }
    }

    /**
     * Fishing alerts need the fishing switch, level 5 or higher, and a current fishing state. Lure
     * and rent-warning alerts come from the aggregate lure time when the per-slot arrays are
     * missing on either side, and from a per-slot scan otherwise. The pull-ready and rent-expired
     * alerts are then checked from the aggregate fields in both cases.
     */
    private void processFishingNotifications(final boolean fishingNotificationsAllowed) {
        if (!fishingNotificationsAllowed){
            return;
        }

        if (MIN_LEVEL_FOR_FISHING > this.currentFarmState.getLevel()){
            return;
        }

        final FishingState currentFishingState = currentFarmState.getFishingState();
        if (null == currentFishingState){
            return;
        }

        final FishingState previousFishingState = previousFarmState.getFishingState();
        final FishingSlotState[] previousDetailedInfo = previousFishingState.getDetailedInfo();
        final FishingSlotState[] currentDetailedInfo = currentFishingState.getDetailedInfo();

        if (null == previousDetailedInfo || null == currentDetailedInfo){
            // no detailed per-slot information available
            if (0L == currentFishingState.getTimeToLureExpiration()){
                // In this fallback the lure alert counts as new when the previous aggregate lure
                // time was non-zero.
                final boolean somethingHasChanged = (0L != previousFishingState.getTimeToLureExpiration());

                final NotificationInfo lureInfo =
                    UserNotifier.newPersonalNotification(NOTIFICATION_FISHING,
                                                         "/fishing",
                                                         0 /* have no counter */,
                                                         somethingHasChanged);
                lureInfo.setEventIcon(R.drawable.ic_stat_notify_fishing);
                this.notifier.notifyPersonalEvent(lureInfo,
                                                   R.string.notifications_lure_title,
                                                   R.string.notifications_lure_text);
            }
        }else{
            // detailed information about each fishing slot is available

            boolean somethingHasChangedInLureState = false;
            int lureEventsCount = 0;
            String lureEventPagePath = null;      // will be used only if lure count is 1

            boolean somethingHasChangedInRentExpiration = false;
            int rentExpirationEventsCount = 0;
            String rentExpirationEventPagePath = null; // will be used only if event count is 1

            // current and previous arrays may differ in length, so only common slots are compared
            final int fishSlotsCount = Math.min(previousDetailedInfo.length, currentDetailedInfo.length);
            for(int i = 0; i < fishSlotsCount; ++i){
                final FishingSlotState currentSlotState = currentDetailedInfo[i];
                final FishingSlotState previousSlotState = previousDetailedInfo[i];

                if (null == currentSlotState || null == previousSlotState){
                    continue;
                }

                // A lure event is a slot whose lure time is 0 or less while its rent is still
                // running. The change flag turns true if any such slot had a positive lure time in
                // the previous poll, and the page path of the last counted slot is kept.
                if ((0L >= currentSlotState.getTimeToLureExpiration())
                        && 0L < currentSlotState.getRentRemainingTime()){
                    somethingHasChangedInLureState |= (0L < previousSlotState.getTimeToLureExpiration());
                    ++lureEventsCount;
                    lureEventPagePath = currentSlotState.getPagePath();
                }

                // Counts slots with remaining rent above 0 but below FISHING_LICENSE_WARNING_TIME
                // (1800); for remaining times 1000, 5000 and 0, only the first slot counts. The
                // flag turns true if any counted slot also had less than 1800 remaining in the
                // previous poll.
                if (FISHING_LICENSE_WARNING_TIME > currentSlotState.getRentRemainingTime()
                        && 0L < currentSlotState.getRentRemainingTime()){
                    somethingHasChangedInRentExpiration |=
                        (FISHING_LICENSE_WARNING_TIME > previousSlotState.getRentRemainingTime());
                    ++rentExpirationEventsCount;
                    rentExpirationEventPagePath = currentSlotState.getPagePath();
                }
            }

            // The notification links to a single slot only when exactly one event was counted,
            // using "/fishing" followed by that slot's page path. With two or more events it opens
            // "/fishing" and shows the count.
            if (lureEventsCount > 0){
                final String lureEventFishingPipeSelectionPage =
                    (1 == lureEventsCount && lureEventPagePath != null)
                    ? ("/fishing" + lureEventPagePath)
                    : "/fishing";

                final NotificationInfo lureInfo =
                    UserNotifier.newPersonalNotification(NOTIFICATION_FISHING,
                                                         lureEventFishingPipeSelectionPage,
                                                         lureEventsCount,
                                                         somethingHasChangedInLureState);
                lureInfo.setEventIcon(R.drawable.ic_stat_notify_fishing);
                this.notifier.notifyPersonalEvent(lureInfo,
                                                   R.string.notifications_lure_title,
                                                   R.string.notifications_lure_text);
            }

            if (rentExpirationEventsCount > 0){
                final String rentExpirationEventFishingPipeSelectionPage =
                    (1 == rentExpirationEventsCount && rentExpirationEventPagePath != null)
                    ? ("/fishing" + rentExpirationEventPagePath) // show specific page
                    : "/fishing";

                final NotificationInfo rentExpirationInfo =
                        UserNotifier.newPersonalNotification(NOTIFICATION_FISHING,
                                                             rentExpirationEventFishingPipeSelectionPage,
                                                             rentExpirationEventsCount,
                                                             somethingHasChangedInRentExpiration);

                rentExpirationInfo.setEventIcon(R.drawable.ic_stat_notify_fishing);
                this.notifier.notifyPersonalEvent(rentExpirationInfo,
                                                   R.string.notifications_rent_will_expire_soon_title,
                                                   R.string.notifications_rent_will_expire_soon_text);
            }
        }

        // Unlike the slot scan above, this loop walks the whole current array and appends the page
        // path of the first slot whose pull time is 0. With no such slot or no array, the
        // notification opens "/fishing".
        if (0L == currentFishingState.getRemainingTimeBeforePull()){
            // a catch is ready to be pulled
            final boolean somethingHasChanged = (0L != previousFishingState.getRemainingTimeBeforePull());

            // find first fishing pipe ready for pull
            String targetPageForSelection = "/fishing"; // by default will be used like this
            if (null != currentDetailedInfo){
                for(int i = 0, counti = currentDetailedInfo.length; i < counti; ++i){
                    if (null == currentDetailedInfo[i]){
                        continue;
                    }

                    if (0L == currentDetailedInfo[i].getRemainingTimeBeforePull()){
                        // need to add appropriate slot suffix to page URL
                        targetPageForSelection += currentDetailedInfo[i].getPagePath();
                        break;
                    }
                }
            }

            final NotificationInfo pullTimeInfo =
                UserNotifier.newPersonalNotification(NOTIFICATION_FISHING,
                                                     targetPageForSelection,
                                                     0 /* have no counter */,
                                                     somethingHasChanged);
            pullTimeInfo.setEventIcon(R.drawable.ic_stat_notify_fishing);
            this.notifier.notifyPersonalEvent(pullTimeInfo,
                                               R.string.notifications_fishing_pull_title,
                                               R.string.notifications_fishing_pull_text);
        }

        // Rent expiry is tested with 0 or less, and the flag is true only on the poll where the
        // previous remaining rent was still positive.
        if (0L >= currentFishingState.getRentRemainingTime()){
            // fishing rent period has expired
            final boolean somethingHasChanged = (0L < previousFishingState.getRentRemainingTime());

            final NotificationInfo rentInfo =
                UserNotifier.newPersonalNotification(NOTIFICATION_FISHING,
                                                     "/fishing",
                                                     0 /* have no counter */,
                                                     somethingHasChanged);
            rentInfo.setEventIcon(R.drawable.ic_stat_notify_fishing);
            this.notifier.notifyPersonalEvent(rentInfo, R.string.notifications_rent_time_title,
                                               R.string.notifications_rent_time_text);
        }
    }
}
