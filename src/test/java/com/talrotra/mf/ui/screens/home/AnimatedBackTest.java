/*
 * A Robolectric test builds a Scene on a CreatePlainSurfaceView that draws only on request, with
 * no static or dynamic sprites, and the home screen's texture atlases. When the scene is ready,
 * the test loads the animated back graph into it and keeps the root named "cloud". frames then
 * draws one frame at a time, moving the main looper clock 100 ms before each and waiting on the
 * scene's frame-end monitor until the frame is drawn. The cloud's translation is checked at three
 * points of its loop.
 */
package com.talrotra.mf.ui.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.scene.NullSceneListener;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.scene.SpritesPresets;
import com.talrotra.lib.scene.TextureAtlasesInfo;
import com.talrotra.lib.ui.opengl.CreatePlainSurfaceView;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.mf.R;
import com.talrotra.run.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's animated back (xml/paf_screen_home_animated_back) in a scene that draws a frame
 * on request, 100 ms of the device's clock apart: the cloud moves as its key frames say.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedBackTest {

    private Scene scene;
    /**
     * Set inside onReadyToRender, so it stays null until the scene calls back.
     */
    private SceneNode cloud;

    @Test
    public void cloudFollowsItsKeyFrames() throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SpritesPresets presets = new SpritesPresets();
        presets.setMaxStaticSprites(0);
        presets.setMaxDynamicSprites(0);
        presets.setStaticSpritesAtlases();
        CreatePlainSurfaceView surface = new CreatePlainSurfaceView(host, false);
        // Drawing only when dirty lets frames count exactly one frame per requestRender.
        surface.renderSurfaceWhenDirty();
        scene = new Scene(host, surface, new TextureAtlasesInfo(5, 512, new FileSource(R.xml.screen_home_atlases)), presets,
                new NullSceneListener() {
                    @Override
                    public void onReadyToRender(Scene ready, AtlasesLoader textures) {
                        AnimatedSceneGraph back = new AnimatedSceneGraph(host, textures).load(new FileSource(R.xml.paf_screen_home_animated_back));
                        for (SceneNode root : back.getSceneRoots()) {
                            if ("cloud".equals(root.getName())) {
                                cloud = root;
                            }
                        }
                        ready.addAnimatedSceneGraph(back);
                    }
                });
        host.setContentView(scene.getSurfaceView());
        // The first frame shows the scene is ready and the graph added before stepping begins.
        assertTrue(AppRun.driveUntil(5000, () -> scene.getFrameNumber() > 0));

        // x goes from -64 to 320 in 8 s, stays at 320 for 2 s, then starts again
        frames(20);
        // 20 frames are 2 s: x = -64 + (320 - (-64)) * 2 / 8 = -64 + 96 = 32.
        assertEquals(32f, cloud.getTransformation().getTranslationX(), 0.01f);
        assertEquals(40f, cloud.getTransformation().getTranslationY(), 0.01f);
        frames(70);
        // 90 frames are 9 s, inside the 2 s hold at 320.
        assertEquals(320f, cloud.getTransformation().getTranslationX(), 0.01f);
        frames(10);
        // 100 frames are 10 s, where the loop starts again at -64.
        assertEquals(-64f, cloud.getTransformation().getTranslationX(), 0.01f);
    }

    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            long drawn = scene.getFrameNumber();
            // idleFor moves the main looper clock 100 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            scene.getSurfaceView().requestRender();
            synchronized (scene.getFrameEndMonitor()) {
                // The frame number is checked under the monitor before waiting, so a frame that
                // ends before the lock is taken does not leave the wait to its 5 s cap.
                if (scene.getFrameNumber() == drawn) {
                    scene.getFrameEndMonitor().wait(5000);
                }
            }
            assertTrue(scene.getFrameNumber() > drawn);
        }
    }
}
