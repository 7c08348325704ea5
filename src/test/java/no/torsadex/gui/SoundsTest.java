package no.torsadex.gui;

import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.torsadex.ControllerStandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest extends ControllerStandInTest {

    @Test
    public void actionsAndTheControllerPlaySoundFilesOfTheGui() throws Exception {
        final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every sound lasts half a second and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openGui();
        tap("btn_security");
        tap("btn_chime");
        tap("btn_siren");
        controller.send("play_sound doorbell_frontdoor");
        waitFor("three sounds playing", () -> players.size() == 3 && players.get(2).isPlaying());
        assertPlays(players.get(0), "chime.wav");
        assertPlays(players.get(1), "siren.wav");
        assertPlays(players.get(2), "doorbell.wav");
        assertFalse(players.get(0).isLooping());
        assertTrue(players.get(1).isLooping());

        shadowOf(gui.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    private void assertPlays(MediaPlayer player, String name) {
        File file = new File(gui.getSelectedGui().getGuiDir(), name);
        assertTrue(name, file.length() > 0);
        assertEquals(name, DataSource.toDataSource(gui, Uri.parse(file.toURI().toString())), shadowOf(player).getDataSource());
        assertTrue(name, player.isPlaying());
    }
}
