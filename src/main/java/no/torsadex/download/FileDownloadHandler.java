/*
 * Starts a batch of project file downloads through the shared web service and tracks each call by
 * its target file so the batch can be cancelled. execute attaches one progress listener to every
 * order, and each order's callback, whether it succeeds or fails, moves that listener one step
 * forward and replaces the order's map entry with null. cancelDownloads cancels every non-null
 * call left in the map and empties it. All map access is guarded by the handler's own monitor.
 */
package no.torsadex.download;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.HashMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceCom;

import retrofit.Call;

public class FileDownloadHandler {

    private static FileDownloadHandler instance;

    /**
     * Maps target file to Call; a null value marks a download that has already finished, and an
     * order whose target file matches an earlier one replaces that entry.
     */
    private HashMap<File, Call> pendingCalls = new HashMap<>();


    public static FileDownloadHandler getInstance() {
        if (instance == null) {
            instance = new FileDownloadHandler();
        }
        return instance;
    }


    /**
     * The work runs on a fresh thread so the caller returns at once instead of waiting for the
     * lock or for each cancel.
     */
    public void cancelDownloads() {
        new Thread() {
            @Override
            public void run() {
                synchronized (FileDownloadHandler.this) {
                    for (Call call : pendingCalls.values()) {
                        if (call != null) {
                            call.cancel();
                        }
                    }
                    pendingCalls.clear();
                }
            }
        }.start();
    }


    /**
     * Size the listener's maxProgress to the number of orders: with three orders and maxProgress
     * 3, two successes and one failure bring progress to 3 and isDone becomes true.
     */
    public void execute(DownloadProgressListener listener, final DownloadOrder... downloadOrders) {
        synchronized (this) {
            for (int i = 0; i < downloadOrders.length; i++) {
                final DownloadOrder order = downloadOrders[i];
                order.setProgressListener(listener);

                Call pendingRequest = Global.getWebServiceCom().downloadProjectFile(order.projectId, order.guiId, order.filename, order.getTargetFile(), new TorsadexWebServiceCom.ResultListener() {
                    @Override
                    public void onSuccess(@NonNull Object result) {
                        DownloadProgressListener progressListener = order.getProgressListener();
                        if (progressListener != null) {
                            // Failures below count as progress too, so the listener reaches its
                            // total even when some files fail.
                            progressListener.setProgress(progressListener.getProgress() + 1);
                        }

                        File targetFile = order.getTargetFile();
                        if (targetFile != null) {
                            // If this callback runs on another thread while execute still holds
                            // the lock, it waits here, so the null it writes lands after the Call
                            // stored at the end of the loop.
                            synchronized (FileDownloadHandler.this) {
                                pendingCalls.put(targetFile, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, int httpCode, String errorMessage) {
                        Debugger.e("download", "Failed to download " + order.filename + ", throwable " + throwable + ", HTTP code " + httpCode + ": " + errorMessage);

                        DownloadProgressListener progressListener = order.getProgressListener();
                        if (progressListener != null) {
                            progressListener.setProgress(progressListener.getProgress() + 1);
                        }

                        File targetFile = order.getTargetFile();
                        if (targetFile != null) {
                            synchronized (FileDownloadHandler.this) {
                                pendingCalls.put(targetFile, null);
                            }
                        }
                    }
                });

                pendingCalls.put(order.getTargetFile(), pendingRequest);
            }
        }
    }


    // singleton
    private FileDownloadHandler() {
    }
}
