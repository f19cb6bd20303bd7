/*
 * Builds and shows one Android dialog for each notification. The layout is the default one unless
 * a custom layout was registered under the notification's style. Message, title, icon and up to
 * three buttons are found by the platform's android.R ids, and any that a layout lacks or that are
 * not of the expected widget type are skipped. The icon is loaded from the images directory,
 * optionally cropped to an area of the image, and its bitmap is recycled when the dialog closes.
 * Two buttons redirect through the navigator and one only closes. Every button gives haptic
 * feedback when the user preference allows it and then runs the supplied click routine.
 */
package com.talrotra.lib.game.presentation.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotra.commons.api.commands.notifications.NotificationDialog;
import com.talrotra.commons.api.commands.notifications.Rect;
import com.talrotra.lib.game.presentation.UrlNavigator;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.MathUtils;
import com.talrotra.lib.utils.delegate.Code0;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.util.logging.Logger;

final class ShowerDialog {

    private static final String LOG_TAG = ShowerDialog.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    private final Activity activity;

    private final int dialogStyle;
    private final int defaultDialogLayout;

    /**
     * Layout resource ids keyed by notification style; null names are never stored.
     */
    private final TObjectIntHashMap<String> customDialogLayouts = new TObjectIntHashMap<String>();
    private final File imagesBasePath;

    /**
     * While null, redirect buttons neither navigate nor dismiss the dialog but still run the click
     * routine.
     */
    private UrlNavigator navigator = null;

    private final PreferencesController preferences;

    UrlNavigator getNavigator() {
        return navigator;
    }

    void addCustomLayout(String name, int resourceId) {
        if (name != null) {
            customDialogLayouts.put(name, resourceId);
        }
    }

    void setNavigator(UrlNavigator navigator) {
        this.navigator = navigator;
    }


    ShowerDialog(Activity activity, int defaultDialogLayout, int dialogStyle, File imagesBasePath) {


        if (activity == null) throw new IllegalArgumentException("'activity' must be non-null reference");
        if (imagesBasePath == null) throw new IllegalArgumentException("'imagesBasePath' must be non-null reference");

        this.activity = activity;

        this.dialogStyle = dialogStyle;
        this.defaultDialogLayout = defaultDialogLayout;

        this.imagesBasePath = imagesBasePath;

        preferences = new PreferencesController(activity);

    }

    void showDialog(NotificationDialog data, final Code0 onClickRoutine) {

        int dialogLayout = defaultDialogLayout;
        // The contains check is needed because a Trove get on a missing key returns the map's
        // no-entry value, 0 by default, instead of signalling absence.
        if (customDialogLayouts.contains(data.getStyle())) {
            dialogLayout = customDialogLayouts.get(data.getStyle());
        }

        View dialogView = View.inflate(activity, dialogLayout, null);

        View textView = dialogView.findViewById(android.R.id.message);

        if (textView instanceof TextView) {
            ((TextView) textView).setText(Html.fromHtml(data.getText()));
        }

        View title = dialogView.findViewById(android.R.id.title);

        // The title is hidden when the notification has none, so the layout does not keep an empty
        // title line.
        if (title != null && title instanceof TextView) {
            if (data.getTitle() != null) {
                title.setVisibility(View.VISIBLE);
                ((TextView) title).setText(Html.fromHtml(data.getTitle()));
            } else {
                title.setVisibility(View.GONE);
            }
        }

        // The instance initializer runs inside the constructor and gives the window a fully
        // transparent background, so only the inflated layout is visible.
        final Dialog dialog = new Dialog(activity, dialogStyle) {{
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }};

        dialog.setContentView(dialogView);
        // A back press or an outside touch cancels the dialog, which also triggers the dismiss
        // listener set in loadIcon.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View rawIcon = chooseIcon(data, dialogView);

        if (rawIcon != null && rawIcon instanceof ImageView) {

            final ImageView icon = (ImageView) rawIcon;

            String iconPath = data.getImageRelativePath();

            // The icon is shown only when a path is given and the image loads; in every other case
            // it is hidden.
            if (iconPath != null && iconPath.length() > 0) {

                boolean loaded = loadIcon(data, dialog, icon);

                icon.setVisibility(loaded ? View.VISIBLE : View.GONE);
            } else {
                icon.setVisibility(View.GONE);
            }

        }

        // button1 and button2 are the two redirect buttons and button3 is the close button; each
        // is configured only if the layout has it.
        final View rawRedirectButton = dialogView.findViewById(android.R.id.button1);

        setupRedirectButton(data.getButtonRedirect(), dialog, rawRedirectButton, onClickRoutine);

        final View anotherRawRedirectButton = dialogView.findViewById(android.R.id.button2);

        setupRedirectButton(data.getButtonActionRedirect(), dialog, anotherRawRedirectButton, onClickRoutine);

        final View rawCloseButton = dialogView.findViewById(android.R.id.button3);

        if (rawCloseButton != null && rawCloseButton instanceof Button) {

            Button closeButton = (Button) rawCloseButton;

            // Close is hidden when there is no close data, or when both redirect buttons are
            // present; e.g. with redirect, action and close all given, only the two redirect
            // buttons appear.
            if (data.getButtonClose() == null || (data.getButtonRedirect() != null && data.getButtonActionRedirect() != null)) {

                closeButton.setVisibility(View.GONE);

            } else {

                closeButton.setVisibility(View.VISIBLE);
                closeButton.setText(data.getButtonClose().getText());

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (preferences.isVibrationEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                        // Dismisses before running the routine, so the routine runs after the
                        // dialog has started closing.
                        dialog.dismiss();

                        if (onClickRoutine != null) {
                            onClickRoutine.invoke();
                        }
                    }
                });
            }
        }

        dialog.show();
    }

    /**
     * Returns the left icon view only when the image location equals IMAGE_LOCATION_LEFT and
     * otherwise the top one, hiding the other. The result is null if the layout lacks the chosen
     * view.
     */
    private View chooseIcon(NotificationDialog data, View dialogView) {
        View topIcon = dialogView.findViewById(android.R.id.icon1);
        View leftIcon = dialogView.findViewById(android.R.id.icon2);


        View rawIcon;

        if (NotificationDialog.IMAGE_LOCATION_LEFT == data.getImageLocation()) {
            rawIcon = leftIcon;
            if (topIcon != null) {
                topIcon.setVisibility(View.GONE);
            }
        } else {
            rawIcon = topIcon;
            if (leftIcon != null) {
                leftIcon.setVisibility(View.GONE);
            }
        }
        return rawIcon;
    }

    private boolean loadIcon(NotificationDialog dataSource, final Dialog dialog, final ImageView icon) {

        // The relative path from the notification is resolved under the images directory given at
        // construction.
        final File file = new File(imagesBasePath, dataSource.getImageRelativePath());

        final Rect imageArea = dataSource.getImageArea();

        try {
            // decodeFile returns null rather than throwing when the file is missing or not an
            // image, which is reported as not loaded.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

            if (bitmap == null) {
                return false;
            }

            if (imageArea == null) {
                icon.setImageBitmap(bitmap);
            } else {
                // Each coordinate is the area value times the bitmap size, clamped so x lies
                // within 0 to the bitmap width and width within 0 to the width minus x, which
                // keeps the crop inside the bitmap. A zero width or height makes createBitmap
                // throw, which the catch turns into false.
                int x = MathUtils.clamp(imageArea.getLeft() * bitmap.getWidth(), 0, bitmap.getWidth());
                int y = MathUtils.clamp(imageArea.getTop() * bitmap.getHeight(), 0, bitmap.getHeight());

                final int width = MathUtils.clamp(imageArea.getWidth() * bitmap.getWidth(), 0, bitmap.getWidth() - x);
                final int height = MathUtils.clamp(imageArea.getHeight() * bitmap.getHeight(), 0, bitmap.getHeight() - y);

                final Bitmap subImage = Bitmap.createBitmap(bitmap, x, y, width, height);

                // createBitmap can return the source itself when the crop is the whole image, so
                // the source is recycled only if a new bitmap was made.
                if (subImage != bitmap) {
                    bitmap.recycle();
                }

                bitmap = subImage;

                icon.setImageBitmap(subImage);
            }

            final Bitmap finalBitmap = bitmap;

            // Cancel and dismiss can both fire for the same close, so both clear the view first,
            // so it no longer draws the bitmap, and recycle only if the bitmap is not already
            // recycled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    icon.setImageDrawable(null);
                    if (!finalBitmap.isRecycled()) {
                        finalBitmap.recycle();
                    }
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    icon.setImageDrawable(null);
                    if (!finalBitmap.isRecycled()) {
                        finalBitmap.recycle();
                    }
                }
            });

        } catch (Throwable t) {
            // Any failure while decoding or cropping is logged, and false lets the caller hide the
            // icon.
            LOG.severe("failed to load image from: " + file + "; error: " + t.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Hides the button when its data is null. Otherwise it shows the button text, and a click
     * navigates to the button's URL and dismisses only when a navigator is set, then runs the
     * click routine either way.
     */
    private void setupRedirectButton(final com.talrotra.commons.api.commands.notifications.Button data, final Dialog dialog, View buttonView, final Code0 onClickRoutine) {
        if (buttonView != null && buttonView instanceof Button) {
            Button redirectButton = (Button) buttonView;

            if (data == null) {

                buttonView.setVisibility(View.GONE);

            } else {

                redirectButton.setVisibility(View.VISIBLE);
                redirectButton.setText(data.getText());

                redirectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (preferences.isVibrationEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                        if (navigator != null) {
                            navigator.goToUrl(data.getUrl());
                            dialog.dismiss();
                        }

                        if (onClickRoutine != null) {
                            onClickRoutine.invoke();
                        }
                    }
                });
            }
        }
    }

}
