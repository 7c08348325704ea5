/*
 * Describes one downloadable GUI of a project and manages its local storage directory and download
 * timestamps. Server fields arrive through JSON and updateFrom, while timestamp tracks what is
 * stored locally so hasNewTimeStamp can tell when a fresh download is due.
 */
package no.torsadex.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import no.torsadex.Global;

public class ProjectGui implements Serializable {

    private static final long serialVersionUID = -4245245978843583897L;

    /**
     * Resolved once by getGuiDir and reused afterwards.
     */
    private File guiDir;  // cached

    @Expose
    @SerializedName(alternate = { "guiId", "guidId" }, value = "id")
    public String             id               = "";

    @Expose
    public String             name             = "";

    @Expose
    public int                width            = 0;

    @Expose
    public int                height           = 0;

    @Expose
    public int                groupId          = 0;

    @Expose
    public int                version          = 0;

    @Expose
    public String             timestamp        = "";

    /**
     * Not exposed in JSON; updateFrom sets it back to true.
     */
    public boolean            keep             = true;

    /**
     * Server upload time, compared against timestamp to detect a changed GUI.
     */
    @SerializedName("uploadTimeLocal")
    public String serverTimestamp = "";

    private ProjectGui() {

    }

    // 2 = landscape, 1 = portrait, 3 = square, 0 = unknown
    public int getOrientation() {
        if (width > height)
            return 2;
        else if (width < height)
            return 1;
        else if (width == height)
            return 3;
        else
            return 0;
    }

    public String toString() {
        return String.format("%-15s (%dx%d)", name, width, height);
    }

    public File getGuiDir() {
        if (guiDir == null) {
            // Uses the GUI id as the private app directory name and creates it if missing.
            guiDir = Global.getContext().getDir(id, Context.MODE_PRIVATE);
            if (!guiDir.exists())
                guiDir.mkdirs();
        }
        return guiDir;
    }

    public void deleteResources() {
        Global.getFh().deleteRecursively(getGuiDir());
    }

    /**
     * Copies server-side fields only; id and the local timestamp stay, so a changed
     * serverTimestamp still shows up in hasNewTimeStamp.
     */
    public void updateFrom(ProjectGui gui) {
        name = gui.name;
        width = gui.width;
        height = gui.height;
        groupId = gui.groupId;
        version = gui.version;
        serverTimestamp = gui.serverTimestamp;
        keep = true;
    }

    /**
     * Compare the GUI's timestamp with the locally stored timestamp and return true if these are different or
     * nonexistent.
     */
    public boolean hasNewTimeStamp() {
        // Example: an empty timestamp gives true; timestamp "A" with server "A" or an empty server
        // value gives false; server "B" gives true.
        return TextUtils.isEmpty(timestamp)
                || (!TextUtils.isEmpty(serverTimestamp) && !serverTimestamp.equalsIgnoreCase(timestamp));
    }

    public void updateLocalTimeStamp() {
        // Without a server value the current local time is stored instead, which makes
        // hasNewTimeStamp false until the server reports a timestamp.
        if (!TextUtils.isEmpty(serverTimestamp)) {
            timestamp = serverTimestamp;
        } else {
            timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
    }
}
