/*
 * Hosts an OpenGL Scene as an overlay on the game explorer's WebView and drives on-screen object
 * animations from game screen events. The constructor validates the ResourcesSetup, builds the
 * Scene and a FramesScheduler, and attaches caching and screen listeners; the animator itself is
 * created only later, in prepareAnimations, when the Scene reports it is ready to render. Until
 * then, onResume requests and optional-data notifications are remembered in flags and replayed
 * once the animator exists, all under animatorLock. Game events reach the animator through a
 * GameScreenEventsBuffer whose options are set at construction and reset by resume, and which is
 * flushed after page renders and Ajax processing.
 */
package com.talrotra.lib.ui.explorer.parts.animation;

import android.app.Activity;

import com.talrotra.lib.core.graphics.opengl.surface.FramesScheduler;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.game.GameScreens;
import com.talrotra.lib.game.Resolutions;
import com.talrotra.lib.game.cache.async.optional.ContentLoadingListener;
import com.talrotra.lib.game.presentation.SoundsProducer;
import com.talrotra.lib.game.presentation.animation.AnimationsFactory;
import com.talrotra.lib.game.presentation.animation.OnScreenObjectsAnimation;
import com.talrotra.lib.scene.NullSceneListener;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.scene.SpritesPresets;
import com.talrotra.lib.scene.TextureAtlasesInfo;
import com.talrotra.lib.ui.explorer.GameExplorer;
import com.talrotra.lib.ui.explorer.SimpleTouchListener;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsBuffer;
import com.talrotra.lib.ui.opengl.CreateWebViewOverlay;
import com.talrotra.lib.utils.delegate.Code0;

public final class AnimationsOverlay {
	/**
	 * DEBUG differs from RELEASE only in the boolean flag passed to CreateWebViewOverlay.
	 */
	public static enum Mode {
		DEBUG,
		RELEASE
	}

	private final GameExplorer 					   	gameExplorer;
	private final FramesScheduler 					framesScheduler;
	private final Scene 			   				scene;
	/**
	 * Sits between explorer game events and the animator; events are delivered when flushEvents is
	 * called, handled per kind as configured in setupEventsBufferingOptions.
	 */
	private final GameScreenEventsBuffer 	   		eventsToAnimator = 				new GameScreenEventsBuffer();
	/**
	 * Guards animator and the two pending flags, which are touched from Scene callbacks, the
	 * caching listener, the screen listener and lifecycle methods.
	 */
	private final Object						    animatorLock = 					new Object();
	private OnScreenObjectsAnimation 		  		animator;
	/**
	 * Set when onResume arrives before the animator exists; prepareAnimations consumes it and
	 * resets it to false.
	 */
	private boolean				            		resumeAnimations = 				false;
	/**
	 * Set when optional data becomes ready before the animator exists; prepareAnimations replays
	 * it and resets it to false.
	 */
	private boolean				            		loadOptionalData = 				false;
	private final ResourcesSetup                	resourcesSetup;

	public AnimationsOverlay(Mode 					mode,
							 final GameExplorer 	gameExplorer,
							 ResourcesSetup 		resourcesSetup,
							 final Code0 			onLayerReady,
							 final Code0 			onLayerRestored,
							 final Code0 			onLayerUnavailable) {
		super();
		
		if (gameExplorer == null) {
			throw new IllegalArgumentException("'gameExplorer' must be non-null reference");
		}
		
		if (resourcesSetup == null) {
			throw new IllegalArgumentException("'textureAtlases' must be non-null reference");
		}
		
		// Every required setting must be present before anything is built; see checkAllFieldsSet
		// for the exact conditions.
		if (!resourcesSetup.checkAllFieldsSet()) {
			throw new IllegalArgumentException("not all fields of 'resourcesSetup' were set up");
		}
		
		this.gameExplorer = gameExplorer;
		this.resourcesSetup = resourcesSetup;
		
		// Options are set before any listener is attached, so the first events are already handled
		// with them.
		setupEventsBufferingOptions();
		
		Activity context = gameExplorer.getContext();
		TextureAtlasesInfo atlasInfo = new TextureAtlasesInfo(
				resourcesSetup.getTextureCacheMegabytes(),
				resourcesSetup.getTextureCacheRecordSize(),
				resourcesSetup.getTextureAtlases());

		SpritesPresets presets = resourcesSetup.getSpritesPresets();
		CreateWebViewOverlay creator = new CreateWebViewOverlay(context, CreateWebViewOverlay.RenderMode.ON_DEMAND, 
																Mode.DEBUG == mode);
		
		scene = new Scene(context, creator, atlasInfo, presets, new NullSceneListener() {
			@Override
			public void onReadyToRender(Scene scene, AtlasesLoader loader) {
				// Creates the animator and wires it to the explorer before the layers are added
				// and onLayerReady is called; the explorer's page preprocessing is then posted to
				// the UI thread.
				prepareAnimations(scene, loader, gameExplorer.getGameScreens());

				scene.addSceneGraphLayer(100);
				scene.addSceneGraphLayer(101, false);
				
				if (onLayerReady != null) {
					onLayerReady.invoke();
				}

				gameExplorer.getContext().runOnUiThread(new Runnable() {
					public void run() {
						gameExplorer.forcePreprocessPage();
					}
				});
			}

			@Override
			public void onRenderRestarted() {
				if (onLayerRestored != null) {
					onLayerRestored.invoke();
				}
			}

			@Override
			public void onRenderUnavailable() {
				if (onLayerUnavailable != null) {
					onLayerUnavailable.invoke();
				}
			}

			@Override
			public void onSceneGraphPopulated() {
				// content ready for draw
				framesScheduler.resume();
			}

			@Override
			public void onSceneGraphsCleared() {
				// draw 1 frame for clear viewport
				framesScheduler.issueFrameThenPause();
			}
		});

		framesScheduler = new FramesScheduler(scene.getSurfaceView(), scene.getSurfaceController());
	
		// The Scene's surface view becomes the explorer's WebView overlay.
		this.gameExplorer.setWebViewOverlay(scene.getSurfaceView());

		this.gameExplorer.getCachingServiceConnection().addListener(new ContentLoadingListener() {
			@Override
			public void dataIsReady() {
				// Forwards readiness straight to an existing animator; otherwise the flag lets
				// prepareAnimations deliver it later.
				synchronized (animatorLock) {
					if (animator != null) {
						animator.optionalDataIsReady();
					} else {
						loadOptionalData = true;
					}
				}
			}

			@Override
			public void dataIsSaving() {
			}
		});

		this.gameExplorer.addGameScreenEventsListener(new GameScreenEventsAdapter() {
			@Override
			public void screenLeaved() {
				// Frames pause when there is no animator or it reports no shot animations; new
				// animation scheduling stops in every case and resumes after the next page render
				// completes.
				synchronized (animatorLock) {
					if (null == animator || animator.noShotAnimations()) {
						framesScheduler.pause();
					}

					if (animator != null) {
						animator.stopAnimationsScheduling();
					}
				}
			}
		});
	}
		
	/**
	 * Loads texture animations and builds the factory and resolutions outside the lock, then under
	 * the lock creates the animator, replays pending flags, and wires the event buffer,
	 * content-update hook, page-render hooks and touch listener. Sounds stay null when gameScreens
	 * is null.
	 */
	private void prepareAnimations(Scene scene, AtlasesLoader textures, GameScreens gameScreens) {
		final Activity context = gameExplorer.getContext();

		scene.loadAnimationsFrom(resourcesSetup.getTextureAnimations());
		AnimationsFactory animationsFactory = new AnimationsFactory(
				context,
				resourcesSetup.getThreadPool(),
				resourcesSetup.getGraphAnimations(), textures);
		Resolutions resolutions = new Resolutions(context, resourcesSetup.getContentResolution());
		SoundsProducer sounds = null;

		synchronized (animatorLock) {
			if (gameScreens != null) {
				sounds = gameScreens.getSounds();
			}

			animator = new OnScreenObjectsAnimation(scene, animationsFactory, resourcesSetup.getScreensConfig(), 
													resolutions, sounds);
			
			if (resumeAnimations) {
				resumeAnimations = false;

				// The deferred onResume is delivered on the UI thread.
				context.runOnUiThread(new Runnable() {
					public void run() {
						animator.onResume();
					}
				});
			}

			if (loadOptionalData) {
				loadOptionalData = false;
				animator.optionalDataIsReady();
			}
			
			// The buffer now delivers to the animator and is registered to receive the explorer's
			// game events.
			eventsToAnimator.setListener(animator);
			gameExplorer.addGameEventsListener(eventsToAnimator);
			
			gameExplorer.setContentUpdateListener(new Code0() {
				public void invoke() {
					clearAnimations();
				}
			});
			
			// Must come after the animator is assigned, since customProcessJSEvents throws
			// IllegalStateException while it is null.
			customProcessJSEvents();
			
			// Touch-down pauses scene animations only when the animator has no shot animations;
			// touch-up always resumes them.
			gameExplorer.setTouchListener(new SimpleTouchListener() {
				@Override
				public void onTouchDown() {
					if (animator.noShotAnimations()) {
						scene.pauseAnimations();
					}
				}

				@Override
				public void onTouchUp() {
					scene.resumeAnimations();
				}
			});
		}
	}
	
	private void customProcessJSEvents() {
		if (animator == null) {
			throw new IllegalStateException("'animator' has not been created");
		}
		
		// cleanup animation objects before page render completes
		gameExplorer.setOnBeforePageRenderComplete(new Code0() {
			public void invoke() {				
					animator.clearAnimations();
			}
		});

		// after page render completes, flush buffered events to animator and resume animation
		gameExplorer.setOnAfterPageRenderComplete(new Code0() {
			public void invoke() {	
				eventsToAnimator.flushEvents();
				animator.resumeAnimationsScheduling();				
			}
		});
		
		// After Ajax processing, buffered events are flushed without resuming animation
		// scheduling.
		gameExplorer.addGameEventsListener(new GameScreenEventsAdapter() {
			@Override
			public void afterAjaxProcessingEnd() {		
					eventsToAnimator.flushEvents();
			}
		});
	}
	
	/**
	 * Events stay ignored until resume restores the buffering options.
	 */
	public void mute() {
		clearAnimations();
		eventsToAnimator.ignoreAllEvents();
	}
	
	public void resume() {		
		setupEventsBufferingOptions();
	}
	
	private void setupEventsBufferingOptions() {
		// start from the buffer's default options
		eventsToAnimator.defaultBufferingOptions();
		// Ajax start and finish are set to DO_NOT_BUFFER, and dialog and popup events to IGNORE,
		// overriding the defaults for those kinds only.
		eventsToAnimator.addBufferingOption(GameScreenEventsBuffer.EventKind.ON_AJAX_STARTED, 
											GameScreenEventsBuffer.BufferingOption.DO_NOT_BUFFER);
		eventsToAnimator.addBufferingOption(GameScreenEventsBuffer.EventKind.ON_AJAX_FINISHED, 
											GameScreenEventsBuffer.BufferingOption.DO_NOT_BUFFER);
		
		eventsToAnimator.addBufferingOption(GameScreenEventsBuffer.EventKind.SHOW_DIALOG, 
				GameScreenEventsBuffer.BufferingOption.IGNORE);
		eventsToAnimator.addBufferingOption(GameScreenEventsBuffer.EventKind.SHOW_POPUP, 
				GameScreenEventsBuffer.BufferingOption.IGNORE);
	}
	
	public void clearAnimations() {		
		synchronized (animatorLock) {
			if (animator != null) {
				animator.clearAnimations();
			}
		}
	}
	
	/**
	 * The animator pauses before the Scene, which clears its viewport; onResume reverses the
	 * order.
	 */
	public void onPause() {
		synchronized (animatorLock) {	
			if (animator != null) {
				animator.onPause();
			}
		}
		
		scene.onPause(Scene.PauseMode.CLEAR_VIEWPORT);
	}

	public void onResume() {
		scene.onResume();
		synchronized (animatorLock) {			
			if (animator != null) {
				animator.onResume();
			} else { 
				resumeAnimations = true;
			}
		}
	}
	
	public void onNewIntent() {
		clearAnimations();
		// Besides clearing, the buffer is told that its next flush delivers only the last bunch of
		// events.
		eventsToAnimator.nextFlushOnlyLastBunch();		
	}
	
	public Scene getScene() {
		return scene;
	}
}
