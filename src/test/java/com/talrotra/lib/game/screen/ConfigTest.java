package com.talrotra.lib.game.screen;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.mf.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A screen's music in the content config.xml is an audio file downloaded with the content, or one of the app's raw resources. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    @Test
    public void musicWithAnAudioExtensionIsAContentFile() throws Exception {
        File xml = content.newFile("config.xml");
        Files.write(xml.toPath(), ("<effects>"
                + "<screen name=\"garden\"><music url=\"/music/garden.mp3\"/></screen>"
                + "<screen name=\"barnyard\"><music url=\"mferma_main_theme\"/></screen>"
                + "</effects>").getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        Config config = new Config(content.getRoot());

        config.load(app, new FileSource(xml));

        assertEquals(new File(content.getRoot(), "/music/garden.mp3"), config.getScreenByNameOrNull("garden").getMusicFileSource().getFile());
        // A name with no extension is the app's raw resource.
        assertEquals(R.raw.mferma_main_theme, config.getScreenByNameOrNull("barnyard").getMusicFileSource().getResourceId());
    }
}
