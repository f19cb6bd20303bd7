package com.talrotra.lib.scene;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import com.talrotra.lib.core.exceptions.ContentNotFoundException;
import com.talrotra.lib.core.graphics.Patch;
import com.talrotra.lib.core.graphics.animation.Animatable;
import com.talrotra.lib.core.graphics.animation.FramesSequence;
import com.talrotra.lib.core.graphics.animation.TaskAnimationsProcessing;
import com.talrotra.lib.core.graphics.opengl.render.graph.GraphRender;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.render.sprites.SpritesRender;
import com.talrotra.lib.core.graphics.opengl.surface.SurfaceController;
import com.talrotra.lib.core.graphics.opengl.surface.SurfaceListener;
import com.talrotra.lib.core.graphics.opengl.surface.sync.FramesController;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.core.graphics.resources.animation.StoreAnimations;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.core.graphics.resources.bitmap.RawAtlas;
import com.talrotra.lib.scene.scale.NoScalePolicy;
import com.talrotra.lib.scene.sprites.DeferredCreationSprite;
import com.talrotra.lib.scene.sprites.FixedPlaceSprite;
import com.talrotra.lib.scene.sprites.MovingSprite;
import com.talrotra.lib.scene.sprites.NullSprite;
import com.talrotra.lib.utils.ColorFour;
import com.talrotra.lib.utils.Size;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.Func0;
import com.talrotra.lib.utils.delegate.Func1;
import com.talrotra.lib.utils.file.FileSource;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implements Facade pattern. Aggregates and grants synchronized access
 * to elements of the scene: {@link com.talrotra.lib.core.graphics.opengl.render.graph.GraphRender},
 * {@link com.talrotra.lib.core.graphics.animation.TaskAnimationsProcessing}, etc.
 */
public final class Scene implements FramesController {

	/**
	 * CLEAR_VIEWPORT waits for a muted frame before pausing. JUST_PAUSE pauses at once.
	 */
	public static enum PauseMode {
		CLEAR_VIEWPORT, JUST_PAUSE
	}

	/**
	 * How long pausing with {@link PauseMode#CLEAR_VIEWPORT} waits for the OpenGL render thread
	 * to clear the viewport. If it is not cleared in time, a message is logged
	 * and the pause is performed anyway.
	 */
	public static final long MAX_MILLIS_TO_CLEAR_OPENGL_VIEWPORT = 200; //ms

	private final static String LOG_TAG = Scene.class.getName();
	private final static Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * This and the next three references stay null until surfaceReady assigns them under
	 * queuesLock.
	 */
	private SpritesRender spritesRenderer;

	private StoreAnimations textureAnimations;

	private AtlasesLoader textureAtlasesLoader;

	private GraphRender graphRender;

	/** stores scene graph roots with their layers until the graph render is ready,
	 * becomes empty when they are submitted to it. Guarded by queuesLock */
	private final TObjectIntHashMap<SceneNode> sceneGraphRootsQueue;
	
	private final SceneListener listener;

	/** stores animations queued for processing,
	 * animations gathered with {@link #sceneGraphRootsQueue}
	 * are added to animationsProcessing only when {@link #sceneGraphRootsQueue} is submitted,
	 * so that they are processed only after the corresponding scene graphs
	 * are inserted to render systems. */
	private final ArrayList<Animatable> animationsQueue;

	/**
	 * Maps each placement root from addSceneGraphInstance to the graph it was built from, so its
	 * animations can be removed with it. Guarded by queuesLock.
	 */
	private final HashMap<SceneNode, AnimatedSceneGraph> instancedNodes;
	
	private final TaskAnimationsProcessing animationsProcessing;

	private final Resources resources;

	private SurfaceController surfaceController;

	private GLSurfaceView surfaceView;

	/** guards the queues and the references to render systems */
	private final Object queuesLock = new Object();
	
	/**
	 * Animation files waiting for the animation store. Emptied in surfaceReady and guarded by
	 * queuesLock.
	 */
	private final ArrayList<FileSource> animationFilesQueue = new ArrayList<FileSource>();
	
	/**
	 * Sprite proxies waiting for the surface. Their backends are created in surfaceReady and the
	 * list is cleared, guarded by queuesLock.
	 */
	private final ArrayList<DeferredCreationSprite> proxySpritesQueue = new ArrayList<DeferredCreationSprite>();

	private ScalePolicy scalePolicy = new NoScalePolicy();

	/**
	 * This and viewportHeight stay 0 until the surface reports its resolution.
	 */
	private int viewportWidth;

	private int viewportHeight;

	/* these temporary objects can be used only in synchronized blocks */
	private final Rect tmpSpriteShape = new Rect();

	private final Size tmpImageSize = new Size();
	
	/** constructor checks that context, atlasesInfo and surfaceCreator are non-null */
	public Scene(Context context, Func1<SurfaceController, GLSurfaceView> surfaceCreator,
			final TextureAtlasesInfo atlasesInfo, final SpritesPresets spritesPresets,
			final SceneListener _listener) {
		if (context == null) {
			throw new IllegalArgumentException("'context' must be non-null reference");
		}
		if (atlasesInfo == null) {
			throw new IllegalArgumentException("'atlasesInfo' must be non-null reference");
		}
		if (surfaceCreator == null) {
			throw new IllegalArgumentException("'surfaceCreator' must be non-null reference");
		}
		if (!spritesPresets.checkIfAllFieldsSetAndCorrect()) {
			throw new IllegalArgumentException("not all fields of spritesPresets argument were set");
		}

		this.sceneGraphRootsQueue = new TObjectIntHashMap<SceneNode>();
		this.animationsQueue = new ArrayList<Animatable>();
		this.instancedNodes = new HashMap<SceneNode, AnimatedSceneGraph>();
		this.listener = _listener;

		surfaceController = new SurfaceController(context, spritesPresets.getLayersCount(),
				spritesPresets.getMaxStaticSprites(), spritesPresets.getMaxDynamicSprites(),
				atlasesInfo.getTextureCacheMegabytes(), atlasesInfo.getPageSize());

		surfaceController.setOnReadyToRenderListener(new SurfaceListener() {
			@Override
			public void viewportResolutionObtained(int width, int height) {
				/* store the viewport resolution and apply the scale policy to it */
				viewportWidth = width;
				viewportHeight = height;
				// The scale policy current at this moment is used. A policy set later takes effect
				// only when a resolution is reported again.
				scalePolicy.apply(surfaceController, width, height);
			}
			
			@Override
			public void surfaceReady(SpritesRender spritesRenderer, GraphRender graphRenderer,
					AtlasesStorage atlasesStorage) {
				// Order matters here. The loader must exist before the atlases are set up and the
				// animation store is built. Queued animation files are loaded before deferred
				// sprites are created, because their creators look animations up by name. Graph
				// roots go in before their queued animations are handed to animation processing.
				synchronized (queuesLock) {
					textureAtlasesLoader = new AtlasesLoader(context,
							atlasesInfo.getMetaDataSource(), atlasesStorage);
					textureAnimations = new StoreAnimations(textureAtlasesLoader);
					Scene.this.spritesRenderer = spritesRenderer;
					Scene.this.graphRender = graphRenderer;

					setupTextureAtlases(spritesPresets, listener);
					loadQueuedAnimations();
					submitQueuedSpritesToRenderer();
					submitQueuedGraphRootsToRender();
				}
				// The listener is called after queuesLock is released, so it runs without holding
				// the lock.
				if (listener != null) {
					listener.onReadyToRender(Scene.this, textureAtlasesLoader);
				}
			}
			
			@Override
			public void surfaceRecreationStarted() {
				if (_listener != null) {
					_listener.onRenderUnavailable();
				}				
			}

			@Override
			public void surfaceRecreated() {
				textureAtlasesLoader.recreateAtlases();
				if (_listener != null) {
					_listener.onRenderRestarted();
				}
			}
		});

		// Animation processing is registered as a per-frame task before the surface view is
		// created.
		animationsProcessing = new TaskAnimationsProcessing();
		surfaceController.addPerFrameTask(animationsProcessing);
		surfaceView = surfaceCreator.invoke(surfaceController);
		this.resources = context.getResources();
	}

	private void setupTextureAtlases(SpritesPresets spritesPresets,
			SceneListener errorsListener) {
		final String[] staticSpritesAtlases = spritesPresets.getStaticSpritesAtlas();
		for (int i = 0, c = staticSpritesAtlases.length; i < c; ++i) {
			try {
				/* layers marked with the null-atlas name get no constant quads image */
				if (!"__!!_null_!!__".equals(staticSpritesAtlases[i])) {
					int constantSpritesAtlas = textureAtlasesLoader
							.getAtlasIndex(staticSpritesAtlases[i]);
					spritesRenderer.setConstantQuadsImage(i, constantSpritesAtlas);
				}
			} catch (ImageNotFoundException e) {
				final String message = "atlas named " + staticSpritesAtlases[i] + " was not found";
				LOG.severe(message);
				if (errorsListener != null) {
					errorsListener.onException(e, message);
				}
			}
		}
	}

	/** assumes that synchronized (queuesLock) is invoked, assumes that scene graph render is ready */
	private void submitQueuedGraphRootsToRender() {
		if (!sceneGraphRootsQueue.isEmpty()) {
			TObjectIntIterator<SceneNode> i = sceneGraphRootsQueue.iterator();
			while (i.hasNext()) {
				i.advance();
				graphRender.addSceneSubGraph(i.key(), i.value());
			}
			sceneGraphRootsQueue.clear();
		}

		for (int i = 0, c = animationsQueue.size(); i < c; ++i) {
			animationsProcessing.addAnimatable(animationsQueue.get(i));
		}
		animationsQueue.clear();
	}

	/** assumes that synchronized (queuesLock) is invoked, assumes that rendering system is ready */
	private void submitQueuedSpritesToRenderer() {
		for (DeferredCreationSprite proxy : proxySpritesQueue) {
			proxy.createBackend();
		}
		proxySpritesQueue.clear();
	}

	/** assumes that synchronized (queuesLock) is invoked, assumes that animation store is ready */
	private void loadQueuedAnimations() {
		for (FileSource file : animationFilesQueue) {
			textureAnimations.loadAnimationsFrom(resources, file);
		}
		animationFilesQueue.clear();
	}

	/*
	 * just creates object, assumes to be invoked inside synchronized (queuesLock) block 
	 */
	private Sprite createAnimatedFixedPlaceSprite(int layer, String animationName, int x, int y,
			int width, int height) throws ContentNotFoundException {
		if (textureAnimations == null || spritesRenderer == null) {
			throw new IllegalStateException("surface controller is not ready");
		}
		// tmpSpriteShape is shared by all creators, which is why they must run under queuesLock.
		// For x=10, y=20, width=30, height=40 it becomes the rect (10, 20, 40, 60).
		tmpSpriteShape.set(x, y, x + width, y + height);
		FramesSequence spriteAnimation = textureAnimations.getAnimation(animationName);
		Object spriteQuad = spritesRenderer.submitConstantQuadOrNull(layer, tmpSpriteShape,
				spriteAnimation.getCurrentFrame());

		// A null quad becomes a NullSprite, so callers never receive null. The Rect is copied
		// because tmpSpriteShape is overwritten by the next creation.
		return (null == spriteQuad) ? new NullSprite() : new FixedPlaceSprite(spriteQuad,
				new Rect(tmpSpriteShape), spriteAnimation.makeCopy(), spritesRenderer);
	}

	/*
	 * just creates object, assumes to be invoked inside synchronized (queuesLock) block 
	 */
	private Sprite createFixedPlaceSprite(String imageName, int imageId, int x, int y, int width,
			int height) throws ImageNotFoundException {

		if (imageName == null || spritesRenderer == null) {
			throw new IllegalStateException("surface controller is not ready");
		}
		final int atlasIndex = textureAtlasesLoader.getAtlasIndexByImageName(imageName);
		final int layerByAtlasId = spritesRenderer.findLayerByAtlasId(atlasIndex);

		// -1 means no layer uses the atlas holding this image for its fixed-place sprites.
		if (SpritesRender.INVALID_LAYER == layerByAtlasId) {
			throw new ImageNotFoundException(
					"failed find layer with fixed-place-sprites-atlas containing image ", imageName);
		}

		tmpSpriteShape.set(x, y, x + width, y + height);
		Object patchQuad = spritesRenderer.submitConstantQuadOrNull(layerByAtlasId, tmpSpriteShape,
				imageId);

		return (null == patchQuad) ? new NullSprite() : new FixedPlaceSprite(patchQuad, new Rect(
				tmpSpriteShape), null, spritesRenderer);
	}

	/*
	 * just creates object, assumes to be invoked inside synchronized (queuesLock) block 
	 */
	private MovingSprite createAnimatedMovingSprite(FramesSequence spriteAnimation, int x, int y,
			int width, int height) {
		if (spriteAnimation == null) {
			throw new IllegalArgumentException("'spriteAnimation' must be non-null reference");
		}
		if (textureAnimations == null || spritesRenderer == null) {
			throw new IllegalStateException("surface controller is not ready");
		}
		tmpSpriteShape.set(x, y, x + width, y + height);
		// Each sprite gets its own copy of the frames sequence instead of the one stored under the
		// animation name.
		return new MovingSprite(spritesRenderer, spriteAnimation.makeCopy(), tmpSpriteShape);
	}

	/*
	 * just creates object, assumes to be invoked inside synchronized (queuesLock) block 
	 */
	private Sprite createMovingSprite(String imageName, int layer, int x, int y, int width,
			int height) {
		if (imageName == null) {
			throw new IllegalArgumentException("'imageName' must be non-null reference");
		}
		if (textureAtlasesLoader == null || spritesRenderer == null) {
			throw new IllegalStateException("surface controller is not ready");
		}

		Sprite patchQuad;
		try {
			tmpSpriteShape.set(x, y, x + width, y + height);
			patchQuad = new MovingSprite(spritesRenderer, layer,
					textureAtlasesLoader.getPatchUid(imageName), tmpSpriteShape);
		} catch (ImageNotFoundException e) {
			// An image missing from the atlases yields a NullSprite rather than an exception.
			LOG.severe(e.getMessage());
			patchQuad = new NullSprite();
		}

		return patchQuad;
	}

	/**
	 * @param creator Delegate that creates Sprite object;
	 * it is invoked and its result returned immediately if the backing
	 * rendering classes ({@link #spritesRenderer}, textureAnimations) are created
	 * already, otherwise a deferred Sprite proxy is returned, which invokes the delegate
	 * once the surface is ready.
	 */
	private Sprite addSprite(Func0<Sprite> creator, int x, int y, int width, int height) {

		synchronized (queuesLock) {
			Sprite result;
			// Both references are assigned together under queuesLock in surfaceReady, so checking
			// them here under the same lock means they are either both usable or the sprite is
			// deferred.
			if (spritesRenderer == null || textureAnimations == null) {
				DeferredCreationSprite proxy = new DeferredCreationSprite(
						new Func0<Sprite>() {
							@Override
							public Sprite invoke() {
								return creator.invoke();
							}
						}, x, y, width, height);
				proxySpritesQueue.add(proxy);
				result = proxy;
			} else {
				result = creator.invoke();
			}
			// Every returned sprite is registered for animation, whether it is a proxy, a real
			// sprite or a NullSprite. removeSprite is what unregisters it.
			animationsProcessing.addAnimatable(result);
			return result;
		}
	}

	public void removeSprite(Sprite target) {
		if (target != null) {
			synchronized (queuesLock) {
				animationsProcessing.removeAnimatable(target);
				target.recycle();
			}
		}
	}

	/**
	 * <p/>
	 * Thread-safe
	 */
	public Sprite addAnimatedFixedPlaceSprite(final int layer, final String animationName,
			final int x, final int y, final int width, final int height) {
		return addSprite(new Func0<Sprite>() {
			@Override
			public Sprite invoke() {
				Sprite sprite;
				try {
					sprite = createAnimatedFixedPlaceSprite(layer, animationName, x, y, width, height);
				} catch (ContentNotFoundException e) {
					LOG.severe(e.getMessage());
					e.printStackTrace();
					sprite = new NullSprite();
				}
				return sprite;
			}
		}, x, y, width, height);
	}

	/**
	 * <p/>
	 * Thread-safe
	 */
	
	public Sprite addFixedPlaceSprite(final String imageName, final int x, final int y,
			final int width, final int height) {
		return addSprite(new Func0<Sprite>() {
			@Override
			public Sprite invoke() {
				Sprite sprite;
				try {
					final int imageId = textureAtlasesLoader.getPatchUid(imageName);
					sprite = createFixedPlaceSprite(imageName, imageId, x, y, width, height);
				} catch (ImageNotFoundException e) {
					LOG.severe("failed to create deferred sprite");
					e.printStackTrace();
					sprite = new NullSprite();
				}
				return sprite;
			}
		}, x, y, width, height);
	}
	
	/**
	 * Returns the shared tmpImageSize, which the next call overwrites, so read it right away. A
	 * 64x48 patch at scale 1.5 gives 96x72. Math.round takes 16.5 up to 17.
	 */
	private Size getScaledSize(final int imageId, final float scale) {
		final Patch patch = surfaceController.getSystems().getAtlasesStorage().getPatch(imageId);
		int width = Math.round(patch.getWidth() * scale);
		int height = Math.round(patch.getHeight() * scale);
		tmpImageSize.setWidth(width);
		tmpImageSize.setHeight(height);
		return tmpImageSize;
	}
	
	/**
	 * <p/>
	 * NOT Thread-safe
	 * Since size of used image is obtained from texture info and scaled, this method
	 * synchronously creates {@link FixedPlaceSprite} object. Throws {@link IllegalStateException}
	 * if the scene is not ready for render yet.
	 */
	public Sprite addScaledFixedPlaceSprite(String imageName, int x, int y, float scale) {
		Sprite result;

		// Unlike the addSprite-based methods, this does not take queuesLock and is never deferred.
		// It needs the surface to be ready already.
		if (spritesRenderer == null || textureAnimations == null) {
			throw new IllegalStateException(
					"not ready for render: implicit sprite size can be calculated without texture info");
		}

		try {
			int imageId = textureAtlasesLoader.getPatchUid(imageName);
			Size size = getScaledSize(imageId, scale);
			result = createFixedPlaceSprite(imageName, imageId, x, y, size.getWidth(), size.getHeight());
		} catch (ImageNotFoundException e) {
			LOG.severe("failed to create scaled fixed-place sprite");
			e.printStackTrace();
			result = new NullSprite();
		}

		animationsProcessing.addAnimatable(result);
		return result;
	}
	
	/**
	 * <p/>
	 * NOT Thread-safe
	 * Since size of initial animation frame is obtained from texture info and scaled, this method
	 * synchronously creates {@link MovingSprite} object. Throws {@link IllegalStateException}
	 * if the scene is not ready for render yet.
	 */
	public Sprite addScaledAnimatedMovingSprite(String animationName, int x, int y, float scale) {
		Sprite result;

		if (spritesRenderer == null || textureAnimations == null) {
			throw new IllegalStateException(
					"not ready for render: implicit sprite size can be calculated without texture info");
		}

		try {
			FramesSequence animation = textureAnimations.getAnimation(animationName);
			Size size = getScaledSize(animation.getCurrentFrame(), scale);
			result = createAnimatedMovingSprite(animation, x, y, size.getWidth(), size.getHeight());
		} catch (ContentNotFoundException e) {
			LOG.severe("failed to create scaled moving sprite");
			e.printStackTrace();
			result = new NullSprite();
		}

		animationsProcessing.addAnimatable(result);
		return result;
		
	}
	/**
	 * <p/>
	 * Thread-safe
	 * Creation of the {@link MovingSprite} may be deferred until the surface is ready.
	 */
	public Sprite addAnimatedMovingSprite(final String animationName, final int x, final int y,
			final int width, final int height) {
		return addSprite(new Func0<Sprite>() {
			@Override
			public Sprite invoke() {
				Sprite sprite;
				try {
					sprite = createAnimatedMovingSprite(textureAnimations
							.getAnimation(animationName), x, y, width, height);
				} catch (ContentNotFoundException e) {
					LOG.severe(e.getMessage());
					e.printStackTrace();
					sprite = new NullSprite();
				}
				return sprite;
			}
		}, x, y, width, height);
	}

	/**
	 * <p/>
	 * Thread-safe
	 * Uses {@link #addSprite(Func0, int, int, int, int) }, so creation of the moving sprite
	 * may be deferred until the surface is ready.
	 */
	public Sprite addMovingSprite(final String imageName, final int x, final int y,
			final int width, final int height) {
		return addSprite(new Func0<Sprite>() {
			@Override
			public Sprite invoke() {
				// The layer defaults to 0.
				return createMovingSprite(imageName, 0, x, y, width, height);
			}
		}, x, y, width, height);
	}

	/**
	 * <p/>
	 * Thread-safe
	 * Uses {@link #addSprite(Func0, int, int, int, int) }, so creation of the moving sprite
	 * may be deferred until the surface is ready.
	 */
	public Sprite addMovingSprite(final String imageName, final int layer, final int x, final int y,
			final int width, final int height) {
		return addSprite(new Func0<Sprite>() {
			@Override
			public Sprite invoke() {
				return createMovingSprite(imageName, layer, x, y, width, height);
			}
		}, x, y, width, height);
	}

	/**
	 * Loads animations from the file now, or queues the file until the animation store is ready.
	 * <p/>
	 * Thread-safe
	 */
	public void loadAnimationsFrom(FileSource file) {
		if (file == null) {
			throw new IllegalArgumentException("'file' must be non-null reference");
		}

		synchronized (queuesLock) {
			// Queued files are loaded in surfaceReady, before any deferred sprite is created.
			if (textureAnimations == null) {
				/* queue it */
				animationFilesQueue.add(file);
			} else {
				/* register right now */
				textureAnimations.loadAnimationsFrom(resources, file);
			}
		}
	}

	/**
	 * Just delegates to {@link SurfaceController#setBackgroundColor(ColorFour)}.
	 */
	public void setBackgroundColor(ColorFour colorFour) {
		surfaceController.setBackgroundColor(colorFour);
	}

	/**
	 * Pauses animations processing. Does not stop rendering.
	 */
	public void pauseAnimations() {
		animationsProcessing.pause();
	}

	/**
	 * Resumes animations processing.
	 */
	public void resumeAnimations() {
		animationsProcessing.resume();
	}

	/**
	 * <p/>
	 * Thread-safe
	 * Registers previously prepared texture atlases on the OpenGL thread
	 * and then invokes {@code invokeWhenDone}, if it is non-null.
	 * Does nothing for an empty list.
	 */
	public void registerNewAtlases(final ArrayList<RawAtlas> preparedAtlases,
			final Code0 invokeWhenDone) {
		if (preparedAtlases == null) {
			throw new IllegalArgumentException("'preparedAtlases' must be non-null reference");
		}

		if (!preparedAtlases.isEmpty()) {
			// GLSurfaceView.queueEvent runs the task on the render thread, so the atlases are
			// added there and invokeWhenDone also runs there.
			surfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					textureAtlasesLoader.addAtlases(preparedAtlases);
					if (invokeWhenDone != null) {
						invokeWhenDone.invoke();
					}
				}
			});
		}
	}
	
	/**
	 * Use this method and {@link #onResume()} instead of calling
	 * {@link android.opengl.GLSurfaceView#onPause()} and {@link android.opengl.GLSurfaceView#onResume()} directly.
	 * With {@link PauseMode#CLEAR_VIEWPORT} waits up to {@link #MAX_MILLIS_TO_CLEAR_OPENGL_VIEWPORT}
	 * for a frame with muted renderers before pausing the surface view.
	 */
	public void onPause(PauseMode mode) {
		if (PauseMode.CLEAR_VIEWPORT == mode) {
			clearOpenGLViewport();
		}
		// The surface view is paused only after the optional clearing, so with CLEAR_VIEWPORT the
		// last frame drawn is a muted one.
		surfaceView.onPause();
	}

	private void clearOpenGLViewport() {
		surfaceController.muteRenderersAndUnboundFrameRate();
		try {
			// wait() may only be called while holding the monitor it is called on, so the counter
			// is read and waited on inside this block.
			synchronized (surfaceController.getFrameEndMonitor()) {
				final long frameNumber = surfaceController.getFrameNumber() + 1;
				long limitTimeToWait = MAX_MILLIS_TO_CLEAR_OPENGL_VIEWPORT;
				// The target is one past the counter read under the lock, so the loop ends only
				// after two more frames have finished. If the counter reads 10, the target is 11
				// and the wait ends once it reaches 12. The frame already in progress may have
				// started before the renderers were muted, so the second frame is the first one
				// known to be drawn muted. The budget is reduced by the time actually spent in
				// each wait, so repeated wake-ups still stop after about 200 ms in total.
				while (frameNumber >= surfaceController.getFrameNumber() && 0 < limitTimeToWait) {
					final long before = System.currentTimeMillis();
					surfaceController.getFrameEndMonitor().wait(limitTimeToWait);
					limitTimeToWait -= (System.currentTimeMillis() - before);
				}
				if (frameNumber >= surfaceController.getFrameNumber()) {
					LOG.finest("failed to wait OpenGL viewport clearance");
				}
			}
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Resume scene rendering.
	 */
	public void onResume() {
		// Renderers are unmuted and the frame rate bound again before the surface view resumes
		// drawing.
		surfaceController.resumeRenderersAndBoundFrameRate();
		surfaceView.onResume();
	}

	/** null policies are ignored */
	public void setScalePolicy(ScalePolicy policy) {
		if (policy != null) {
			this.scalePolicy = policy;
		}
	}

	/**
	 * Adds a scene graph layer with the given priority, using the base shift.
	 *
	 * @param priority
	 */
	public void addSceneGraphLayer(int priority) {
		addSceneGraphLayer(priority, true);
	}

	/**
	 * @param priority
	 * @param useBaseShift passed to {@link GraphRender#addLayer}
	 */
	public void addSceneGraphLayer(int priority, boolean useBaseShift) {
		// Layers are not queued the way graphs are, so this needs the surface to be ready.
		if (graphRender == null) {
			throw new IllegalStateException("graph render is not ready");
		} else {
			graphRender.addLayer(priority, useBaseShift);
		}
	}

	/**
	 * Creates new instance of AnimatedSceneGraph under a root node with the given name.
	 * Thread-safe
	 */
	public SceneNode addSceneGraphInstance(AnimatedSceneGraph graphLoader, String name,
			int x, int y) {
		// The layer defaults to 0 and the scale to 1.
		return addSceneGraphInstance(graphLoader, name, 0, x, y);
	}

	/**
	 * Creates new instance of AnimatedSceneGraph under a root node with the given name and scale.
	 * Thread-safe
	 */
	public SceneNode addSceneGraphInstance(AnimatedSceneGraph graphLoader, String name,
			int x, int y, float scale) {
		return addSceneGraphInstance(graphLoader, name, 0, x, y, scale);
	}

	/**
	 * Creates new instance of AnimatedSceneGraph under a root node with the given name.
	 * Thread-safe
	 */
	public SceneNode addSceneGraphInstance(AnimatedSceneGraph graphLoader, String name,
			int layer, int x, int y) {
		return addSceneGraphInstance(graphLoader, name, layer, x, y, 1f);
	}

	/**
	 * Creates new instance of AnimatedSceneGraph under a root node with the given name and scale.
	 * Thread-safe
	 */
	public SceneNode addSceneGraphInstance(AnimatedSceneGraph graphLoader, String name,
			int layer, int x, int y, float scale) {
		if (graphLoader == null) {
			throw new IllegalArgumentException("'graphLoader' must be non-null reference");
		}

		ArrayList<ControlledSceneNodeAnimation> animations = graphLoader.getAllAnimations();
		ArrayList<SceneNode> sceneRoots = graphLoader.getSceneRoots();

		// The graph's roots become children of this new node, so x, y and scale move and scale the
		// whole instance.
		SceneNode placementRoot = new SceneNode(name);

		for (int i = 0, c = sceneRoots.size(); i < c; ++i) {
			SceneNode sceneRoot = sceneRoots.get(i);
			placementRoot.addChild(sceneRoot);
		}
		placementRoot.getTransformation().setTranslationX(x);
		placementRoot.getTransformation().setTranslationY(y);
		placementRoot.setScale(scale, scale);

		// Each call builds a new placement root, so each instance has its own key in
		// instancedNodes. Roots added through addAnimatedSceneGraph are never recorded there, so
		// removeNodeInstance rejects them.
		synchronized (queuesLock) {
			submitGraph(layer, Collections.singletonList(placementRoot), animations);
			instancedNodes.put(placementRoot, graphLoader);
		}

		return placementRoot;
	}

	/**
	 * Adds the graph's roots and animations to layer 0 as they are,
	 * without placement. For placed instances use
	 * {@link #addSceneGraphInstance(AnimatedSceneGraph, String, int, int)} or
	 * {@link #addSceneGraphInstance(AnimatedSceneGraph, String, int, int, float)}.
	 */
	public void addAnimatedSceneGraph(AnimatedSceneGraph graphLoader) {
		if (graphLoader == null) {
			throw new IllegalArgumentException("'graphLoader' must be non-null reference");
		}

		ArrayList<SceneNode> sceneRoots = graphLoader.getSceneRoots();
		ArrayList<ControlledSceneNodeAnimation> animations = graphLoader.getAllAnimations();

		submitGraph(0, sceneRoots, animations);
	}

	private void submitGraph(int layer, List<SceneNode> sceneRoots,
			List<ControlledSceneNodeAnimation> animations) {
		if (sceneRoots == null) {
			throw new IllegalArgumentException("'sceneRoots' must be non-null reference");
		}
		if (animations == null) {
			throw new IllegalArgumentException("'animations' must be non-null reference");
		}

		synchronized (queuesLock) {
			if (graphRender != null) {
				for (int i = 0, c = sceneRoots.size(); i < c; ++i) {
					SceneNode sceneRoot = sceneRoots.get(i);
					graphRender.addSceneSubGraph(sceneRoot, layer);
				}
				for (int i = 0, c = animations.size(); i < c; ++i) {
					Animatable animation = animations.get(i);
					animationsProcessing.addAnimatable(animation);
				}

				/* notify creator listener that scene graph is populated */
				if (listener != null && sceneRoots.size() > 0) {
					listener.onSceneGraphPopulated();
				}
			} else {
				/* queue scene graph roots and their animations */
				final int rootsCount = sceneRoots.size(), animationsCount = animations.size();

				// The queue is keyed by node, so submitting the same root twice before the render
				// is ready keeps only its last layer.
				sceneGraphRootsQueue.ensureCapacity(sceneGraphRootsQueue.size() + rootsCount);
				for (int i = 0; i < rootsCount; ++i) {
					sceneGraphRootsQueue.put(sceneRoots.get(i), layer);
				}

				animationsQueue.ensureCapacity(animationsQueue.size() + animationsCount);
				for (int i = 0; i < animationsCount; ++i) {
					animationsQueue.add(animations.get(i));
				}
			}
		}

	}

	/**
	 * Returns {@link com.talrotra.lib.core.graphics.animation.TaskAnimationsProcessing} that was created
	 * in {@link Scene}, and therefore the only {@link com.talrotra.lib.core.graphics.animation.TaskAnimationsProcessing},
	 * that used by {@link Scene}.
	 */
	public TaskAnimationsProcessing getAnimationsProcessing() {
		return animationsProcessing;
	}

	/**
	 * Removes node, previously added into Scene using any of the {@link #addSceneGraphInstance} methods,
	 * together with its animations.
	 * Also notifies {@link com.talrotra.lib.scene.SceneListener#onSceneGraphsCleared()} if the graph render
	 * becomes empty.
	 * Thread-safe
	 *
	 * @param node
	 * @throws IllegalArgumentException if {@code node} is not one of scene-graph instances
	 *                                  added by {@link #addSceneGraphInstance}.
	 */
	public void removeNodeInstance(SceneNode node) {
		synchronized (queuesLock) {
			final AnimatedSceneGraph removed = instancedNodes.remove(node);
			if (removed == null) {
				throw new IllegalArgumentException(
						"AnimatedSceneGraph was not found for node: not a root node?");
			}

			if (graphRender != null) {
				graphRender.removeNode(node);
				final ArrayList<ControlledSceneNodeAnimation> animations = removed
						.getAllAnimations();
				for (int i = 0, c = animations.size(); i < c; ++i) {
					animationsProcessing.removeAnimatable(animations.get(i));
				}

				// The listener is notified only when this removal leaves the graph render with no
				// nodes.
				if (this.listener != null && graphRender.isEmpty()) {
					this.listener.onSceneGraphsCleared();
				}
			} else {
				// Before the render is ready, removal drops the queued root and its queued
				// animations. ArrayList.remove removes only the first match of each animation.
				if (sceneGraphRootsQueue.contains(node)) {
					sceneGraphRootsQueue.remove(node);
					final ArrayList<ControlledSceneNodeAnimation> animations = removed
							.getAllAnimations();
					for (int i = 0, c = animations.size(); i < c; ++i) {
						animationsQueue.remove(animations.get(i));
					}
				} else {
					throw new IllegalArgumentException(
							"node is not root node instance returned by 'addSceneGraphInstance'");
				}
			}
		}
	}

	@Override
	public long getFrameNumber() {
		return surfaceController.getFrameNumber();
	}

	@Override
	public Object getFrameEndMonitor() {
		return surfaceController.getFrameEndMonitor();
	}

	public SurfaceController getSurfaceController() {
		return surfaceController;
	}

	public AtlasesStorage getAtlasesStorage() {
		return surfaceController.getSystems().getAtlasesStorage();
	}

	public Object getGraphRenderMonitor() {
		return graphRender.getMonitor();
	}

	/** @return loader of texture atlases, null until the surface is ready;
	 * see also {@link #registerNewAtlases(ArrayList, Code0)} */
	public AtlasesLoader getTextureAtlasesLoader() {
		return textureAtlasesLoader;
	}

	/** viewport width obtained from the surface */
	public int getViewportWidth() {
		return viewportWidth;
	}

	/** viewport height obtained from the surface */
	public int getViewportHeight() {
		return viewportHeight;
	}

	public GLSurfaceView getSurfaceView() {
		return surfaceView;
	}

}
