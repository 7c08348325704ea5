/*
 * XML-bound action held by a GuiState, with two runtime helpers. One plays sound through an owned
 * MediaPlayer; the other runs a task after a delay on the root's scheduler and then hops back to
 * the UI thread. The value attribute serves as a sound path relative to the GUI directory for
 * playback, or as a delay in milliseconds for delayed runs.
 */
package no.torsadex.gui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;

import org.simpleframework.xml.Attribute;

public class GuiAction {
    @Attribute(name = "action", required = false)
    public EnumGuiActionCommand actionCommand;
    @Attribute(name = "value", required = false)
    public String value = "";
    @Attribute(name = "id", required = false)
    public String id;
    @Attribute(name = "extTrigger", required = false)
    public ExternalTrigger extTrigger = ExternalTrigger.NOT_USED;
    @Attribute(name = "paramType", required = false)
    public ParamType paramType = ParamType.None;
    @Attribute(name = "paramMinLength", required = false)
    public int paramMinLength = 0;
    @Attribute(name = "paramMaxLength", required = false)
    public int paramMaxLength;

    public Object parent;
    // internal variable to keep track of scheduled actions
    private ScheduledFuture scheduledAction;

    /**
     * Player owned by this action; it is null when idle and is always released before the field is
     * cleared.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Start playing the file set in value, looping or not using actionCommand
     */
    public void startPlaying() {
        // A looping player that already exists ignores retriggers; a non-looping one is replaced
        // by a new player without being stopped, and the completion listener below handles that
        // overlap.
        if (mediaPlayer != null && mediaPlayer.isLooping()) {
            return;
        }

        // The sound path is appended to the URI of the preferred GUI's directory.
        Uri uri = Uri.parse(Global.getUser().getPreferredGui().getGuiDir().toURI() + value);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(Global.getContext(), uri);
        } catch (IOException e) {
            Debugger.e("action", "Error loading sound file");
            // On a load failure the player is released at once, so no native resources stay held.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        mediaPlayer.setLooping(actionCommand == EnumGuiActionCommand.PlaySoundLoop);

        // Preparation is asynchronous, so playback starts in the prepared callback rather than
        // after prepareAsync returns.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(final MediaPlayer player) {
                player.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(final MediaPlayer player) {
                player.reset();
                player.release();
                // A later trigger may have replaced this player already
                if (mediaPlayer == player) {
                    mediaPlayer = null;
                }
            }
        });

        mediaPlayer.prepareAsync();
    }

    /**
     * Stop playing and release the MediaPlayer
     */
    public void stopPlaying() {
        if (mediaPlayer != null) {
            // stop is called only while playing; reset and release run in every case.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void runDelayed(final GuiRoot root, final Runnable runnable) {
        // Any pending run is cancelled first, so only the latest schedule stays active.
        stopDelayedAction();

        long delay = 0; // no value means 0
        // Only plain digit strings count: "1500" waits 1.5 seconds, while "1.5" falls back to no
        // delay. A digit string too large for a long makes parseLong throw.
        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            delay = Long.parseLong(value);
        }

        scheduledAction = root.getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                // The executor thread must not touch views, so the runnable is posted to the
                // activity's UI thread.
                root.guiActivity.runOnUiThread(runnable);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public void stopDelayedAction() {
        if (scheduledAction != null && !scheduledAction.isDone()) {
            // cancel(true) may interrupt the scheduler thread if the task has already started.
            scheduledAction.cancel(true);
        }
    }

    public enum EnumGuiActionCommand {
        None,
        GotoPage,
        GotoPageDelayed,
        GotoGroup,
        GotoPreviousPage,
        GotoSystemPage,
        NewState,
        NewValue,
        Open,
        Close,
        OpenWeb,
        Show,
        Hide,
        CallNumber,
        OpenChat,
        OpenWebView,
        PlaySound,
        PlaySoundLoop,
        StayAwake,
        ServerCommand,
    }

    public enum ExternalTrigger {
        NOT_USED,
        WHEEL_PRESSED,
        WHEEL_RELEASED,
        WHEEL_HOLD,
        WHEEL_CW,
        WHEEL_CCW
    }

    public enum ParamType {
        None,
        Pin,
        NordanPin,
    }
}
