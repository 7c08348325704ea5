/*
 * Plays a doorbell sound when the doorbell key is pressed. The key is recognised by its key code,
 * or by its scan code when the key code is unknown. A press must last ringDelayMs before the ring
 * runs, and a press within ringCooldownMs of the last ring is ignored. The single instance posts
 * ringRunnable on its Handler; that runnable restarts the current player or creates one that
 * releases itself when playback ends.
 */
package no.torsadex.handlers;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.KeyEvent;

import no.torsadex.Global;
import no.torsadex.smartly.R;

public class DoorbellHandler {
    public static int KEYCODE_DOORBELL = 0x8D; //141
    public static int SCANCODE_DOORBELL = 0x78;//120

    private static DoorbellHandler instance;

    private Handler handler;
    private static int ringDelayMs = 100; // need to hold keypress for a time before we actually accept it
    private static int ringCooldownMs = 2000;
    /**
     * Milliseconds of the last ring. It is zero before any ring, so the first press always passes
     * the cooldown check.
     */
    private long lastRingTime;
    private MediaPlayer player;
    private boolean keyHeld;

    /**
     * Rewinds the current player if one is still held. Otherwise it creates one whose completion
     * listener clears the field only if the field still points to that player, and then releases
     * it.
     */
    private Runnable ringRunnable = new Runnable() {
        public void run() {
            lastRingTime = System.currentTimeMillis();
            if (player!=null) {
                player.seekTo(0);
            } else {
                player = MediaPlayer.create(Global.getContext(), R.raw.doorbell);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if(player==mediaPlayer) {
                            player = null;
                        }
                        mediaPlayer.release();
                    }
                });
            }
            player.start();
        }
    };

    private DoorbellHandler() {
        // The Handler binds to the looper of the thread that first calls getInstance.
        handler = new Handler();
    }

    public static DoorbellHandler getInstance() {
        if(instance==null) {
            instance = new DoorbellHandler();
        }
        return instance;
    }

    public void processKeyEvent(KeyEvent event) {
        // Every other key is ignored. A match needs KEYCODE_DOORBELL, or KEYCODE_UNKNOWN together
        // with scan code SCANCODE_DOORBELL.
        if (event.getKeyCode()!=KEYCODE_DOORBELL && (event.getKeyCode()!=KeyEvent.KEYCODE_UNKNOWN || event.getScanCode()!=SCANCODE_DOORBELL)) return;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // keyHeld keeps repeated ACTION_DOWN events from a held key from scheduling another
            // ring.
            long timeSinceLastRing = System.currentTimeMillis() - lastRingTime;
            // start ring after a short delay
            if ( timeSinceLastRing > ringCooldownMs && !keyHeld) {
                handler.postDelayed(ringRunnable, ringDelayMs);
            }
            keyHeld = true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // a release before the delay has passed cancels the pending ring
            handler.removeCallbacks(ringRunnable);

            long timeSinceLastRing = System.currentTimeMillis() - lastRingTime;
            // ring right away only if no press was registered before this release
            if (timeSinceLastRing > ringCooldownMs && !keyHeld) {
                handler.post(this.ringRunnable);
            }

            // Cleared on release, so the next ACTION_DOWN can schedule a ring again once the
            // cooldown has passed.
            keyHeld = false;
        }
    }

}
