/*
 * Counts finished steps against a fixed total and runs the subclass hook each time the count is
 * set.
 */
package no.torsadex.download;

public abstract class DownloadProgressListener {

    private int progress;

    private int maxProgress;


    public DownloadProgressListener(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getMaxProgress() {
        return this.maxProgress;
    }

    public int getProgress() {
        return this.progress;
    }

    protected void setProgress(int progress) {
        this.progress = progress;
        // The hook runs after the field is updated, so getProgress and isDone inside it already
        // see the new count.
        this.onDownloadProgress();
    }

    public boolean isDone() {
        // Uses >= so a maxProgress of 0 is done from the start and a count past the total still
        // reads as done.
        return this.progress >= this.maxProgress;
    }

    public abstract void onDownloadProgress();
}
