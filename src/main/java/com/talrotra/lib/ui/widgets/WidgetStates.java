/*
 * Switches a widget's RemoteViews between three mutually exclusive panels: main content, progress
 * and message. Each public setter first hides all three, then shows one, so exactly one panel is
 * visible afterwards. The changes are only recorded in the RemoteViews and appear once the caller
 * pushes that layout to the widget.
 */
package com.talrotra.lib.ui.widgets;

import android.view.View;
import android.widget.RemoteViews;

public final class WidgetStates {

    private enum Panel {
        PANEL_MAIN_CONTENT,
        PANEL_PROGRESS,
        PANEL_MESSAGE
    }

    /**
     * View ids indexed by Panel ordinal, filled once in the constructor.
     */
    private final int[] panels = new int[Panel.values().length];
    private final RemoteViews widgetLayout;

    public WidgetStates(RemoteViews widgetLayout,
                        int panelMainContent,
                        int panelProgress,
                        int panelMessage) {
        this.widgetLayout = widgetLayout;

        panels[Panel.PANEL_MAIN_CONTENT.ordinal()] = panelMainContent;
        panels[Panel.PANEL_PROGRESS.ordinal()] = panelProgress;
        panels[Panel.PANEL_MESSAGE.ordinal()] = panelMessage;
    }

    private void hidePanels() {
        for (int panel : panels) {
            // INVISIBLE keeps each panel's layout space, so switching state does not resize the
            // widget.
            widgetLayout.setViewVisibility(panel, View.INVISIBLE);
        }
    }

    public void setStateJustMessage() {
        hidePanels();

        widgetLayout.setViewVisibility(panels[Panel.PANEL_MESSAGE.ordinal()], View.VISIBLE);
    }

    public void setStateDataLoadingIsInProgress() {
        hidePanels();

        widgetLayout.setViewVisibility(panels[Panel.PANEL_PROGRESS.ordinal()], View.VISIBLE);
    }

    public void setStateDataLoaded() {
        hidePanels();

        widgetLayout.setViewVisibility(panels[Panel.PANEL_MAIN_CONTENT.ordinal()], View.VISIBLE);
    }
}
