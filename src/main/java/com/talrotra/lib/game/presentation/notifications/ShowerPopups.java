/*
 * Routes each NotificationPopup to one of three presentations chosen by its kind: a Toast, a modal
 * Dialog, or a bitmap drawn on a PopupsOverlay. Overlay popups are not shown at once; showPopup
 * only queues them, and flushOverlayPopups later turns the queue into a single popup. That popup
 * is either the queued one with the highest progress, when every queued popup has a non-negative
 * progress, or one whose text joins all queued texts with the overlay text shown before. Overlay
 * popups need an overlay given through setOverlay; without one they are only logged. Layouts come
 * from styles registered with addCustomLayout, falling back to the default layout.
 */
package com.talrotra.lib.game.presentation.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotra.commons.api.commands.notifications.NotificationPopup;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.logging.Logger;

final class ShowerPopups {

    private static final String LOG_TAG;
    private static final Logger LOG;


    private static final int MAX_PROGRESS = 100;


    static {
        LOG_TAG=ShowerPopups.class.getName();
        LOG=Logger.getLogger(LOG_TAG);
    }


    /**
     * Converts the integer location of a popup into an overlay location; a code other than 0, 1 or
     * 2 has no entry and yields null.
     */
    private final static TIntObjectHashMap<PopupsOverlay.Location> FROM_INT_TO_OBJECT_LOCATION
            =new TIntObjectHashMap<PopupsOverlay.Location>();

    static {
        FROM_INT_TO_OBJECT_LOCATION.put(0, PopupsOverlay.Location.TOP);
        FROM_INT_TO_OBJECT_LOCATION.put(1, PopupsOverlay.Location.MIDDLE);
        FROM_INT_TO_OBJECT_LOCATION.put(2, PopupsOverlay.Location.BOTTOM);
    }


    /**
     * Style name to layout resource id; addCustomLayout never stores a null style.
     */
    private final TObjectIntHashMap<String> customPopupLayouts=new TObjectIntHashMap<String>();

    private final Activity activity;


    private final int defaultPopupLayout;

    private final int popupStyle;

    /**
     * Created with the constructing thread's looper, so the delayed modal dismissals run on that
     * thread.
     */
    private final Handler tasksScheduler=new Handler();

    /**
     * Methods copy this into a local before using it, so a concurrent setOverlay cannot swap the
     * overlay between the null check and the call.
     */
    private volatile PopupsOverlay overlay=null;
    /**
     * HTML text of the last merged text popup; the next text merge appends it, and hideLayerPopups
     * clears it.
     */
    private String currentOverlayPopupText=null;

    /**
     * Display size is read once in the constructor and caps the size at which overlay popups are
     * rendered.
     */
    private int displayWidth=0;
    private int displayHeight=0;
    /**
     * Overlay popups queued by showPopup and drained by flushOverlayPopups.
     */
    private final ArrayList<NotificationPopup> overlayPopups=new ArrayList<NotificationPopup>();


    ShowerPopups(final Activity activity,
                 final int defaultPopupLayout,
                 final int popupStyle) {

        if (null == activity)
            throw new IllegalArgumentException("'activity' must be non-null reference");

        this.activity=activity;

        this.defaultPopupLayout=defaultPopupLayout;

        this.popupStyle=popupStyle;

        final Display display=activity.getWindowManager().getDefaultDisplay();

        this.displayHeight=display.getHeight();
        this.displayWidth=display.getWidth();
    }


    /**
     * A null style is ignored, and registering a style again replaces its layout.
     */
    void addCustomLayout(final String style,
                         final int layout) {

        if (null!=style)
            customPopupLayouts.put(style, layout);
    }


    /**
     * A toast is shown for kind 0 whatever its duration; any unknown kind reaches the exception.
     */
    void showPopup(final NotificationPopup data) {

        if (null==data)
            throw new IllegalArgumentException("'data' must be non-null reference");

        // kinds: 0 - toast, 1 - modal popup, 2 - overlay popup
        if (0==data.getKind())
            showToast(data);
        else if (1==data.getKind())
            showPopupModal(data);
        else if (2==data.getKind())
            showOverlayPopup(data);
        else
            throw new RuntimeException("Unhandled 'NotificationPopup' kind: "+data.getKind());
    }

    /**
     * Besides hiding everything on the overlay, forgetting the current text makes the next text
     * merge start without the old text.
     */
    void hideLayerPopups() {

        final PopupsOverlay overlayLocal=overlay;

        if (null!=overlayLocal)
            overlayLocal.hideAll();

        currentOverlayPopupText=null;
    }

    void flushOverlayPopups() {

        if (!overlayPopups.isEmpty()) {
            try {
                // attempting to merge popups
                boolean merge=true;

                // merge stays true only if every queued progress is at least 0; for progresses 0.3
                // and -1 the queue goes to the text merge.
                for (int i = 0, limit = overlayPopups.size(); i < limit; ++i)
                    merge = merge && 0f <= overlayPopups.get(i).getProgress();

                if (merge)
                    showMergedProgressPopup();
                else
                    showMergedTextPopup();
            }
            finally {
                // The queue is emptied even if showing throws, so popups that failed are not
                // retried at the next flush.
                overlayPopups.clear();
            }
        }
    }

    /**
     * Shows only the queued popup with the highest progress; the texts of the other queued popups
     * are not shown.
     */
    private void showMergedProgressPopup() {

        NotificationPopup maxProgress=overlayPopups.get(0);

        // The <= lets a later popup win a tie: for progresses 0.5, 0.8 and 0.8 the third one is
        // shown.
        for (int i=1, limit=overlayPopups.size(); i<limit; ++i)
            if (maxProgress.getProgress() <= overlayPopups.get(i).getProgress())
                maxProgress=overlayPopups.get(i);

        doShowOverlayPopup(maxProgress,
                maxProgress.getText(),
                getMergedPopupLocation(),
                getMergedPopupLayout());
    }

    /**
     * Text order is the first queued text, then the previously shown overlay text, then the other
     * queued texts, each pair separated by two HTML line breaks; queue [A, B] with current C gives
     * A, C, B.
     */
    private void showMergedTextPopup() {

        final StringBuilder mergedText;

        mergedText = new StringBuilder(overlayPopups.get(0).getText());

        if (null != currentOverlayPopupText) {
            // building the text of merged popup
            mergedText.append("<br><br>").append(currentOverlayPopupText);

            // The old popup is hidden because its text now lives in the merged popup.
            hideLayerPopups();
        }

        final int popupLayout;
        // One queued popup keeps the layout of its own style; several popups use the default
        // layout.
        if (1 == overlayPopups.size()) {
            popupLayout = getMergedPopupLayout();
        } else {
            popupLayout = defaultPopupLayout;

            for (int i = 1, limit = overlayPopups.size(); i < limit; ++i)
                // building the text of merged popup
                mergedText.append("<br><br>").append(overlayPopups.get(i).getText());
        }

        // Remembered so that the next text merge carries this text over.
        currentOverlayPopupText = mergedText.toString();

        // The first queued popup supplies the progress data that setupViewData applies to the
        // layout.
        doShowOverlayPopup(overlayPopups.get(0),
                currentOverlayPopupText,
                getMergedPopupLocation(),
                popupLayout);
    }

    /**
     * Reads the style of the first queued popup; a null or unregistered style gives the default
     * layout.
     */
    private int getMergedPopupLayout() {

        final String lonelyPopupStyle=overlayPopups.get(0).getStyle();

        final int popupLayout;

        if (null == lonelyPopupStyle)
            popupLayout = defaultPopupLayout;
        else {
            if (customPopupLayouts.contains(lonelyPopupStyle))
                popupLayout = customPopupLayouts.get(lonelyPopupStyle);
            else
                popupLayout = defaultPopupLayout;
        }

        return popupLayout;
    }

    /**
     * Several popups always go to BOTTOM; a single popup uses its own location code, mapped
     * through the table.
     */
    private PopupsOverlay.Location getMergedPopupLocation() {

        return 1 < overlayPopups.size() ? PopupsOverlay.Location.BOTTOM
                : FROM_INT_TO_OBJECT_LOCATION.get(overlayPopups.get(0).getLocation());
    }

    private void showOverlayPopup(final NotificationPopup data) {

        // postponing popup showing until flushOverlayPopups
        overlayPopups.add(data);
    }

    private void doShowOverlayPopup(final NotificationPopup data,
                                    final String text,
                                    final PopupsOverlay.Location location,
                                    final int popupLayoutResourceId) {

        final PopupsOverlay overlayLocal=overlay;

        if (null!=overlayLocal) {
            // rendering the popup layout into a bitmap shown by the overlay
            final View popupRenderer = activity.getLayoutInflater().inflate(popupLayoutResourceId, new FrameLayout(activity), false);

            setupViewData(data, text, popupRenderer);

            try {
                final Margins margins;

                // Margins come from the layout root's params; any other params type counts as zero
                // margins.
                if (popupRenderer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) popupRenderer.getLayoutParams();

                    margins = new Margins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
                }
                else
                    margins=new Margins(0, 0, 0, 0);

                // Example: display width 1080, overlay width 1000 and margins of 20 on each side
                // give 960; the result is never below 0. Height is capped the same way, but
                // margins are not subtracted from it.
                final int availableWidthWithoutMargins = Math.min(displayWidth, overlayLocal.getAvailableWidth());
                final int availableWidth = Math.max(0, availableWidthWithoutMargins - margins.getLeft() - margins.getRight());

                final int availableHeight = Math.min(displayHeight, overlayLocal.getAvailableHeight());

                // AT_MOST lets the popup take less than the available space, so the bitmap fits
                // the content.
                final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST);
                final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST);

                popupRenderer.measure(widthMeasureSpec, heightMeasureSpec);

                // Laying out at the origin makes getWidth and getHeight equal the measured size,
                // which sizes the bitmap.
                popupRenderer.layout(0, 0, popupRenderer.getMeasuredWidth(), popupRenderer.getMeasuredHeight());

                // ARGB_8888 takes four bytes per pixel, so a 960 by 400 popup needs about 1.5 MB.
                final Bitmap renderedPopup = Bitmap.createBitmap(popupRenderer.getWidth(), popupRenderer.getHeight(), Bitmap.Config.ARGB_8888);

                popupRenderer.draw(new Canvas(renderedPopup));

                overlayLocal.show(renderedPopup, location, margins);
            }
            catch(OutOfMemoryError e) {
                // The fallback toast shows the popup's own text rather than the merged text passed
                // in.
                LOG.severe(String.format("not enough memory (%d X %d) to show overlay popup: showing as a toast", popupRenderer.getWidth(), popupRenderer.getHeight()));

                showToast(data);
            }
        }
        else
            LOG.warning("can't show overlay-popup without overlay");
    }


    private void showPopupModal(final NotificationPopup data) {

        final int popupLayout;

        // Unlike the overlay path, the style is looked up directly without a null check first.
        if (customPopupLayouts.contains(data.getStyle()))
            popupLayout = customPopupLayouts.get(data.getStyle());
        else
            popupLayout = defaultPopupLayout;

        // The instance initializer gives the dialog window a fully transparent background and
        // places it at the bottom of the screen.
        final Dialog dialog = new Dialog(activity, popupStyle) {
            {
                getWindow().setBackgroundDrawable(new ColorDrawable(0));
                getWindow().getAttributes().gravity = Gravity.BOTTOM;
            }
        };

        // With a duration of zero or less no dismissal is scheduled, and the dialog stays until
        // the user cancels it.
        if (0 < data.getMillisecondsToShow()) {
            final Runnable cancellation=new Runnable() {
                @Override
                public void run() {
                    // The user may already have closed the dialog by touching outside it.
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            };

            tasksScheduler.postDelayed(cancellation, data.getMillisecondsToShow());
        }

        // Inflated with no parent, so layout params declared on the root in the XML are not
        // applied.
        final View dialogView = View.inflate(activity, popupLayout, null);

        setupViewData(data, data.getText(), dialogView);

        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    private void showToast(final NotificationPopup data) {

        final int popupLayout;

        if (customPopupLayouts.contains(data.getStyle()))
            popupLayout = customPopupLayouts.get(data.getStyle());
        else
            popupLayout = defaultPopupLayout;

        // The toast always uses LENGTH_LONG and ignores the popup's display time; its default view
        // is replaced below.
        final Toast toast = Toast.makeText(activity, data.getText(), Toast.LENGTH_LONG);

        final View layout = View.inflate(activity, popupLayout, null);

        setupViewData(data, data.getText(), layout);

        toast.setView(layout);
        toast.show();
    }

    /**
     * Fills android.R.id.message with HTML-parsed text, android.R.id.progress with the progress,
     * and android.R.id.secondaryProgress with a percentage; a view that is missing or of another
     * type is skipped.
     */
    private static void setupViewData(final NotificationPopup data,
                                      final String text,
                                      final View view) {

        final View textView=view.findViewById(android.R.id.message);

        if (textView instanceof TextView)
            ((TextView)textView).setText(Html.fromHtml(text));

        final View progressView=view.findViewById(android.R.id.progress);

        if (progressView instanceof ProgressBar) {
            final ProgressBar progressBar=(ProgressBar)progressView;

            final View progressTextView=view.findViewById(android.R.id.secondaryProgress);

            if (0f<= data.getProgress()) {

                // Progress is a fraction turned into a percent: 0.456 becomes 46 and shows "46%",
                // and 1.3 becomes 130, which is capped at 100.
                final int nonClampedProgress=Math.round(data.getProgress()*100f);
                final int clampedProgress=Math.min(nonClampedProgress, MAX_PROGRESS);

                if (progressTextView instanceof TextView)
                    ((TextView)progressTextView).setText(clampedProgress+"%");

                progressBar.setMax(MAX_PROGRESS);
                progressBar.setProgress(clampedProgress);
            }
            else {
                // A negative progress means the popup has no progress, so the bar and its text are
                // hidden.
                progressBar.setVisibility(View.GONE);

                if (null!=progressTextView)
                    progressTextView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * May be null, after which overlay popups are only logged.
     */
    void setOverlay(final PopupsOverlay overlay) {

        this.overlay=overlay;
    }
}
