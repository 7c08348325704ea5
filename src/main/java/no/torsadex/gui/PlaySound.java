/*
 * Plays one sound file from the preferred GUI's directory when play() is called, and reports that
 * file so it is collected with the GUI's other files. It ignores navigation and controller
 * messages, draws nothing and sends no refresh. Playback uses a new MediaPlayer for each call,
 * prepared asynchronously and released when it finishes.
 */
package no.torsadex.gui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import no.torsadex.Debugger;
import no.torsadex.Global;

import org.simpleframework.xml.Attribute;

public class PlaySound extends GuiElement {

    @Attribute(name = "file", required = true)
    public String file;

    @Override
    protected void onParseComplete(GuiRoot rootGui) {
        super.onParseComplete(rootGui);
    }

    @Override
    public void notifyNavigation(GuiState.MatchProperty matchProperty, GuiState.MatchType matchType, String targetId) {
        // Do nothing
        return;
    }

    @Override
    public void processTCPcommand(String[] elements) {
        // Do nothing
        return;
    }

    @Override
    public void addAllImagesAndFilesToList() {
        // Registers the sound file so it is gathered along with the GUI's images and files.
        addFileToList(file);
    }

    public void play() {
        // The file name is appended directly to the GUI directory's URI, so it is treated as a
        // path relative to that directory.
        Uri uri = Uri.parse(Global.getUser().getPreferredGui().getGuiDir().toURI() + file);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // If the data source cannot be set, the player is released at once and nothing plays.
            mediaPlayer.setDataSource(Global.getContext(), uri);
        } catch (IOException e) {
            Debugger.e("action", "Error loading sound file");
            mediaPlayer.release();
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Starting waits for the asynchronous prepare so the calling thread is not
                // blocked.
                player.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Each player frees itself after finishing, so overlapping calls each own their
                // own player.
                player.reset();
                player.release();
            }
        });
        mediaPlayer.prepareAsync();
    }

    @Override
    public void drawView() {
        // Do nothing
    }

    @Override
    public void sendRefresh() {
        // Do nothing
    }
}
