/*
 * Describes one file to fetch for a project GUI: the ids and file name sent with the request, the
 * local file it is saved to, and the progress listener that FileDownloadHandler.execute attaches
 * before the download starts.
 */
package no.torsadex.download;

import java.io.File;

import no.torsadex.data.Project;
import no.torsadex.data.ProjectGui;

public class DownloadOrder {

    private DownloadProgressListener progressListener;
    private File targetFile;

    public String projectId;
    public String guiId;
    public String filename;


    public DownloadOrder(Project project, ProjectGui gui, String filename) {
        this.projectId = project.id;
        this.guiId = gui.id;
        this.filename = filename;
        // Resolved once here, so the target stays fixed for the life of the order; the handler
        // also uses it as the key for the pending call.
        targetFile = new File(gui.getGuiDir(), filename);
    }


    protected DownloadProgressListener getProgressListener() {
        return progressListener;
    }

    protected void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public File getTargetFile() {
        return targetFile;
    }
}
