/*
 * Writes atlas metadata and scene XML into a temporary folder, then reads them back through
 * AtlasesLoader and AnimatedSceneGraph. The first test animates a scene and its copy by the same
 * step and checks that both reach the same alpha. The second checks that an atlas after an include
 * of an absent file is still registered. Every loader is built from a single atlases.xml.
 */
package com.talrotra.lib.core.graphics.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrotra.lib.core.graphics.opengl.render.graph.animations.ControlledSceneNodeAnimation;
import com.talrotra.lib.core.graphics.opengl.texture.AtlasesStorage;
import com.talrotra.lib.core.graphics.resources.animation.AnimatedSceneGraph;
import com.talrotra.lib.core.graphics.resources.bitmap.AtlasesLoader;
import com.talrotra.lib.utils.file.FileSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Atlas metadata and scene files read from storage, as the downloaded game content gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneResourcesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCopiedSceneKeepsItsOwnColorAnimationTime() throws Exception {
        // An empty atlases element is enough, as the scene uses no images.
        AtlasesLoader textures = atlases("<atlases/>");
        // Alpha runs from 0 to 1 over the first 1000 ms frame. After 250 ms it is 250 / 1000 of
        // the way, so 0.25.
        AnimatedSceneGraph fade = new AnimatedSceneGraph(context, textures).load(new FileSource(write("fade.xml",
                "<scene width=\"8\" height=\"8\"><node name=\"fade\"><color><a value=\"1\">"
                + "<frame duration=\"1000\" value=\"0\" interpolate=\"true\"/>"
                + "<frame duration=\"1000\" value=\"1\" interpolate=\"true\"/></a></color></node></scene>")));
        AnimatedSceneGraph copy = fade.makeCopy(new AnimatedSceneGraph.TreeTraversalContext(8));

        // The original and the copy each advance 250 ms once. Both reading 0.25 shows that neither
        // saw the other's step, which would have moved it on to 500 ms.
        for (ControlledSceneNodeAnimation animation : fade.getAllAnimations()) {
            animation.animate(250);
        }
        for (ControlledSceneNodeAnimation animation : copy.getAllAnimations()) {
            animation.animate(250);
        }
        assertEquals(0.25f, fade.getSceneRoots().get(0).getColorMultiply().getA(), 0.001f);
        assertEquals(0.25f, copy.getSceneRoots().get(0).getColorMultiply().getA(), 0.001f);
    }

    @Test
    public void anAtlasBesideAMissingMapFileIsRegistered() throws Exception {
        // The include names a file that is never written, and the atlas follows it in the same
        // file.
        AtlasesLoader loader = atlases("<atlases><include filename=\"missing.xml\"/>"
                + "<atlas filename=\"atlas_effects_0\" bitmap_width=\"512\" bitmap_height=\"512\">"
                + "<image path=\"effects.splash_0\" top=\"0\" left=\"0\" bottom=\"0.25\" right=\"0.25\"/></atlas></atlases>");

        // A uid of at least 0 counts as found for the image path inside the atlas.
        assertTrue(loader.getPatchUid("effects.splash_0") >= 0);
    }

    private AtlasesLoader atlases(String metaData) throws Exception {
        ArrayList<FileSource> files = new ArrayList<FileSource>();
        files.add(new FileSource(write("atlases.xml", metaData)));
        // The loader gets one source file and an AtlasesStorage built from null, 1 and 512, enough
        // for reading metadata in these tests.
        return new AtlasesLoader(context, files, new AtlasesStorage(null, 1, 512));
    }

    private File write(String name, String content) throws Exception {
        // Files live under the rule's folder, which JUnit deletes after each test.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
