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

    private HashMap<File, Call> pendingCalls = new HashMap<>();


    public static FileDownloadHandler getInstance() {
        if (instance == null) {
            instance = new FileDownloadHandler();
        }
        return instance;
    }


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


    public void execute(DownloadProgressListener listener, final DownloadOrder... downloadOrders) {
        "Execute ".concat(String.valueOf(downloadOrders.length)).concat(" downloads");
        synchronized (this) {
            for (int i = 0; i < downloadOrders.length; i++) {
                final DownloadOrder order = downloadOrders[i];
                order.setProgressListener(listener);
                ("Queue next request, total=").concat(String.valueOf(i)).concat(", target=").concat(String.valueOf(downloadOrders.length));

                Call pendingRequest = Global.getWebServiceCom().downloadProjectFile(order.projectId, order.guiId, order.filename, order.getTargetFile(), new TorsadexWebServiceCom.ResultListener() {
                    @Override
                    public void onSuccess(@NonNull Object result) {
                        File downloadedFile = (File) result;
                        new StringBuilder("Successfully saved file ").append(order.filename).append(", ").append(downloadedFile.length()).append(" bytes");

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
