/*
 * Starts network recovery on a background thread, and only on devices where
 * DeviceProperties.isSmartlyHomeDisplay is set. One shared instance serves as the Runnable. The
 * static networkRecoveryPending flag, guarded by lock, keeps a second thread from starting while
 * one is pending. run clears that flag in a finally block. executeShellCommand runs a command line
 * and blocks until the process exits.
 */
package no.torsadex.com;

import java.io.IOException;

import no.torsadex.Debugger;
import no.torsadex.smartly.utils.DeviceProperties;

public class SmartlyPanelNetworkUtil implements Runnable {
    private static final SmartlyPanelNetworkUtil instance = new SmartlyPanelNetworkUtil();
    private static final Object lock = new Object();

    /**
     * Only read or written inside synchronized (lock).
     */
    private static boolean networkRecoveryPending;

    protected SmartlyPanelNetworkUtil() {
    }

    /**
     * Runs network recovery operation in background thread.
     * <p>
     * This method does not start another recovery operation while one is still pending.
     * Please note that this method has no effect when running on non-smartly Android device.
     */
    public static void recoverNetworkOperation() {
        if (!DeviceProperties.isSmartlyHomeDisplay) {
            return;
        }

        synchronized (lock) {
            if (!networkRecoveryPending) {
                // The check and the set happen under one lock, so two callers cannot both start a
                // thread.
                new Thread(instance).start();
                networkRecoveryPending = true;
            }
        }
    }

    /**
     * Executed in background thread.
     */
    @Override
    public void run() {
        if (!DeviceProperties.isSmartlyHomeDisplay) {
            return;
        }

        try {
        } finally {
            synchronized (lock) {
                networkRecoveryPending = false;
            }
        }
    }

    protected static void executeShellCommand(String cmdline) throws IOException, InterruptedException {
        Runtime runtime = Runtime.getRuntime();
        Debugger.d("SmartlyPanelNetworkUtil", "Cmdline Exec: [" + cmdline + "]");
        Process process = runtime.exec(cmdline);
        // Blocks the calling thread until the process exits, or throws InterruptedException if
        // that thread is interrupted while waiting.
        process.waitFor();
    }
}
