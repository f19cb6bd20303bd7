/*
 * Builds the OpenGL sprite scene that animates the home screen background and buttons. The
 * constructor sets up sprite limits, atlases, listeners, the scale policy and clear color, then
 * puts the scene's surface view into the animation container. prepareButtonsAnimation adds the
 * sprites for each button and must run after layout, because it copies view positions and sizes.
 * onPause and onResume pass the lifecycle on to the scene.
 */
package com.talrotra.mf.ui.screens.home;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.talrotra.lib.core.graphics.opengl.render.sprites.SpritesRender;
import com.talrotra.lib.scene.AsyncSceneGraphLoader;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.scene.SceneIsReadyReporter;
import com.talrotra.lib.scene.SetOfSceneListeners;
import com.talrotra.lib.scene.ShowToastOnError;
import com.talrotra.lib.scene.Sprite;
import com.talrotra.lib.scene.SpritesPresets;
import com.talrotra.lib.scene.TextureAtlasesInfo;
import com.talrotra.lib.scene.scale.FitWidthStickToBottomPolicy;
import com.talrotra.lib.ui.opengl.CreatePlainSurfaceView;
import com.talrotra.lib.ui.opengl.SwapSpriteOnViewStateChange;
import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.screens.home.buttons.Button;
import com.talrotra.mf.ui.screens.home.buttons.ButtonAnimation;
import com.talrotra.mf.ui.screens.home.buttons.ButtonDescription;
import com.talrotra.mf.ui.screens.home.buttons.ButtonWiggleAnimation;

import java.util.ArrayList;
import java.util.Random;

final class Animations {

	/**
	 * Layer indices used by addMovingSprite: buttons go on layer 1 and their decorations on layer
	 * 0.
	 */
	private static final int BUTTONS_VIEW_LAYER = 1;
	private static final int BUTTONS_VIEW_LAYER_DECORATION = 0;

	private final AsyncSceneGraphLoader animatedBackgroundLoader;
	private final Scene animationsScene;

	Animations(Activity host, Handler splashScreenRemover) {

		if (host == null) {
			throw new IllegalArgumentException("'host' must be non-null reference");
		}

		if (splashScreenRemover == null) {
			throw new IllegalArgumentException("'splashScreenRemover' must be non-null reference");
		}

		Resources resources = host.getResources();

		// stores information of how many textures we allow to sprite render
		SpritesPresets presets = new SpritesPresets();

		// we need to draw one button in non-pressed state and one in pressed
		// state
		presets.setMaxStaticSprites(ButtonDescription.values().length);

		// we need to draw buttons decorations
		presets.setMaxDynamicSprites(ButtonDescription.values().length);

		ArrayList<String> spriteAtlasesNames = new ArrayList<String>();
		// Builds one atlas name per configured count; a count of 3 gives atlas_screen_home_ui_0,
		// _1 and _2.
		for (int i = 0, stop = resources.getInteger(R.integer.screen_home_sprite_atlases_count); i < stop; ++i) {
			spriteAtlasesNames.add("atlas_screen_home_ui_" + i);
		}
		presets.setStaticSpritesAtlases(spriteAtlasesNames.toArray(new String[spriteAtlasesNames.size()]));

		// Sets the layer count to the number of static atlas names.
		presets.setLayersCount(spriteAtlasesNames.size());

		// set of listeners that will notify about scene changes
		SetOfSceneListeners sceneIsReady = new SetOfSceneListeners();
		sceneIsReady.addListener(new ShowToastOnError(host));
		// Error toasts and readiness reports share one listener set, so both see every scene
		// event.
		sceneIsReady.addListener(new SceneIsReadyReporter(splashScreenRemover, 1));

		// background sprites loading
		animatedBackgroundLoader = new AsyncSceneGraphLoader(host, new FileSource(R.xml.paf_screen_home_animated_back));

		// notify splash screen when the animated back is created
		animatedBackgroundLoader.setCompletionListener(splashScreenRemover, 2);
		// The background loader is also a scene listener, so it gets the same scene notifications
		// as the toast and ready reporters.
		sceneIsReady.addListener(animatedBackgroundLoader);

		// load size of the background used in pixel art
		int originalBackgroundWidth = resources.getInteger(R.integer.screen_home_original_back_width);
		int originalBackgroundHeight = resources.getInteger(R.integer.screen_home_original_back_height);

		// creating actual scene holding sprite render
		CreatePlainSurfaceView overlayKind = new CreatePlainSurfaceView(host, false);

		FileSource atlasesFile = new FileSource(R.xml.screen_home_atlases);
		int atlasesCount = resources.getInteger(R.integer.screen_home_atlases_count);
		int maxSize = 512;

		TextureAtlasesInfo atlasesInfo = new TextureAtlasesInfo(atlasesCount, maxSize, atlasesFile);

		FitWidthStickToBottomPolicy scalePolicy = new FitWidthStickToBottomPolicy(originalBackgroundWidth,
				originalBackgroundHeight);

		// do not scale sprites in this scene
		scalePolicy.ignore(SpritesRender.class);

		// creating scene holding sprite render
		animationsScene = new Scene(host, overlayKind, atlasesInfo, presets, sceneIsReady);

		// set scene's scale policy
		animationsScene.setScalePolicy(scalePolicy);

		// set scene's clear color
		animationsScene.setBackgroundColor(new ColorFour(resources.getColor(R.color.screen_home_clear_color)));

		FrameLayout animationsContainer = (FrameLayout) host.findViewById(R.screen_home.animation_container);
		// Index 0 makes the surface view the first child of the FrameLayout, so the other children
		// are drawn above it.
		animationsContainer.addView(animationsScene.getSurfaceView(), 0);
	}

	void prepareButtonsAnimation(Activity host, Button[] buttons) {

		if (host == null) {
			throw new IllegalArgumentException("'host' must be non-null reference");
		}

		if (buttons == null) {
			throw new IllegalArgumentException("'buttons' must be non-null reference");
		}

		// we create the buttons animations
		Random random = new Random(System.currentTimeMillis());
		for (Button buttonHost : buttons) {

			ButtonDescription button = buttonHost.getDescription();

			View buttonView = host.findViewById(button.getButtonWidgetId());

			// These values are 0 until the view has been laid out, so every sprite would start at
			// the origin with no size.
			int x = buttonView.getLeft();
			int y = buttonView.getTop();
			int width = buttonView.getWidth();
			int height = buttonView.getHeight();

			// start at a random moment within the first second
			int startTime = 0 + random.nextInt(1000);

			Sprite spriteDefault = animationsScene.addMovingSprite(button.getTextureNameDefault(), BUTTONS_VIEW_LAYER, x, y, width, height);
			spriteDefault.addAnimation(new ButtonWiggleAnimation(startTime, button.getTopBorderHeight()));
			// Each button gets three hidden sprites of the same size: default with wiggle, pressed
			// and decoration; ButtonAnimation decides when they are shown.
			spriteDefault.hide();

			Sprite spritePressed = animationsScene.addMovingSprite(button.getTextureNamePressed(), BUTTONS_VIEW_LAYER, x, y, width, height);
			spritePressed.hide();

			// add button decoration on its own layer
			String decorationTexture = button.getDecorationTextureName();
			Sprite spriteDecoration = animationsScene.addMovingSprite(decorationTexture, BUTTONS_VIEW_LAYER_DECORATION, x, y, width, height);
			spriteDecoration.hide();

			ButtonAnimation animation = new ButtonAnimation(spriteDefault, spritePressed, spriteDecoration);
			buttonHost.setAnimation(animation);

			// One object handles both touch and focus, swapping the default and pressed sprites;
			// setting it replaces any touch or focus listener the view had before.
			SwapSpriteOnViewStateChange spriteHider = new SwapSpriteOnViewStateChange(spriteDefault, spritePressed);

			buttonView.setOnTouchListener(spriteHider);
			buttonView.setOnFocusChangeListener(spriteHider);
		}
	}

	void onPause() {
		// The scene pauses first, then the background loader; onResume resumes only the scene.
		animationsScene.onPause(Scene.PauseMode.JUST_PAUSE);
		animatedBackgroundLoader.onPause();
	}

	public void onResume() {
		animationsScene.onResume();
	}

}
