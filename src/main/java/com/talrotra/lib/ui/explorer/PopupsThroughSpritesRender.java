/*
 * Shows a bitmap as an on-screen popup by copying it into a dynamic texture atlas and adding a
 * fixed-place sprite to the scene. Both showing and hiding are queued onto the GL surface's render
 * thread and followed by a render request. The list of visible sprites is read and changed only
 * inside those queued tasks, which run in submission order, so a hideAll called after show removes
 * that popup.
 */
package com.talrotra.lib.ui.explorer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesMutator;
import com.talrotra.lib.game.presentation.notifications.Margins;
import com.talrotra.lib.game.presentation.notifications.PopupsOverlay;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.scene.Sprite;

import java.util.ArrayList;

/**
 * A wrapper over sprite render that allows showing an arbitrary bitmap as a game popup.
 *
 */
public final class PopupsThroughSpritesRender
implements PopupsOverlay {

    /**
     * Sprite name passed to the scene for each popup; the popup image goes into the texture named
     * below.
     */
    public static final String POPUP_PATCH_NAME = "system.popup";
    public static final String POPUP_TEXTURE_NAME = "texture.dynamic";


    private final Scene scene;

    /** Used for filling texture. */
    private final AtlasesMutator atlasesMutator;

    /** Collection of sprites that are currently shown. */
    private final ArrayList<Sprite> visiblePopups = new ArrayList<Sprite>();

    /** Helper task that makes all the previously shown popups collapsed. */
    private final Runnable popupsHider = new Runnable() {
        @Override
        public void run() {
            // Remove all previously shown popups first.
            for (int index = 0, size = visiblePopups.size(); index < size; index += 1) {
                scene.removeSprite(visiblePopups.get(index));
            }

            visiblePopups.clear();
        }
    };


    public PopupsThroughSpritesRender(final Scene scene) {
        if (scene == null) {
            throw new IllegalArgumentException("'scene' must be non-null reference");
        }

        this.scene = scene;

        atlasesMutator = new AtlasesMutator(scene, POPUP_TEXTURE_NAME);
    }


    @Override
    public int getAvailableWidth() {
        return atlasesMutator.getAtlasWidth();
    }

    @Override
    public int getAvailableHeight() {
        return atlasesMutator.getAtlasHeight();
    }

    @Override
    public void show(final Bitmap popupImage,
                     final Location where,
                     final Margins margins) {
        final int viewportWidth = scene.getViewportWidth();
        final int viewportHeight = scene.getViewportHeight();

        final int popupWidth = popupImage.getWidth();
        final int popupHeight = popupImage.getHeight();

        // Always centred horizontally: viewport 800, popup 300 gives x = 250; a popup wider than
        // the viewport gives a negative x.
        final int x = (viewportWidth - popupWidth) / 2;
        final int y;

        // Only TOP and BOTTOM use margins. Example for BOTTOM: viewport height 600, popup 100,
        // bottom margin 20 gives y = 480; MIDDLE ignores margins, and any other value puts the
        // popup at the top edge.
        switch (where) {
            case TOP:
                y = margins.getTop();
                break;
            case MIDDLE:
                y = (viewportHeight - popupHeight) / 2;
                break;
            case BOTTOM:
                y = viewportHeight - popupHeight - margins.getBottom();
                break;
            default:
                y = 0;
        }

        final GLSurfaceView surfaceView = scene.getSurfaceView();
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The bitmap is copied into patch 0 and then recycled, so callers must not use it
                // after show.
                atlasesMutator.setSinglePatch(0, popupImage);
                popupImage.recycle();

                // Add (possibly) a new popup patch at given position.
                final Sprite sprite = scene.addFixedPlaceSprite(POPUP_PATCH_NAME,
                        x, y, popupWidth, popupHeight);
                // Each show adds another sprite without removing earlier ones; only hideAll clears
                // them.
                visiblePopups.add(sprite);
            }
        });
        // Asks for a redraw so the queued change appears without waiting for another frame
        // request.
        surfaceView.requestRender();
    }

    @Override
    public void hideAll() {
        final GLSurfaceView surfaceView = scene.getSurfaceView();
        surfaceView.queueEvent(popupsHider);
        surfaceView.requestRender();
    }
}
