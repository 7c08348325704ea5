/*
 * Models a project received from the web service: its controllers, its GUIs and which GUI the user
 * is on. GUI choice works through startupGroupId and currentGuiId, which setCurrentGui keeps in
 * step, and getBestGui picks a GUI by group, supported version and screen orientation. Several
 * lookups rely on listGuis being sorted by group, width and name, so sortGuiList must run after
 * the list changes, as updateFrom does at its end. updateFrom merges a fresh server copy into this
 * instance in place, reconnecting or closing the open GUI screen when the master controller or the
 * current GUI changes.
 */
package no.torsadex.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.GuiActivity;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.services.ComService;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;

public class Project implements Serializable {

    private static final long   serialVersionUID    = 2197796509461689156L;

    public static final String  PROJECTKEY          = "PROJECT";

    public static final int     HOSTING_DAYS_LEFT_WARNING = 10; // notify when hosting about to expire
    
    public static final int     MINIMUM_GUI_VERSION_TORSADEX = 1;
    public static final int     MINIMUM_GUI_VERSION_LYSE = 2;

    /**
     * Accepts either "id" or "projectId" in JSON; the same alternate-name pattern lets both list
     * fields read the shorter server keys.
     */
    @Expose
    @SerializedName(alternate = { "projectId" }, value = "id")
    public String               id;

    @Expose
    public String               name;
    
    @Expose
    public String               access;

    @Expose
    @SerializedName("lastModifiedTimeUtc")
    public Date                 lastModifiedTimeUtc;

    @Expose
    @SerializedName(alternate = { "controllers" }, value = "listControllers")
    public List<ProjectController> listControllers;

    @Expose
    public String               fallbackProxy;

    @Expose
    @SerializedName(alternate = { "guis" }, value = "listGuis")
    public List<ProjectGui>     listGuis;

    @Expose
    @SerializedName("currentGuiId")
    private String currentGuiId;

    /**
     * -1 means no startup group is chosen; getBestGui also resets it to -1 when the supported GUI
     * version changes.
     */
    @Expose
    public int startupGroupId = -1;

    /**
     * Overwritten by getBestGui with supportedGuiVersion whenever they differ, so the stored value
     * mainly serves to notice that the supported version changed.
     */
    @Expose
    public int minimumGuiVersion;

    public Project(String id) {
        this.id = id;
        listGuis = new ArrayList<ProjectGui>();
        listControllers = new ArrayList<ProjectController>();
    }

    public ProjectGui getBestGui(int orientation, boolean matchOrientation) {
        ProjectGui firstGui = null;
        
        if (minimumGuiVersion != supportedGuiVersion()) {
            minimumGuiVersion = supportedGuiVersion();
            startupGroupId = -1;
        }

        if (listGuis != null && listGuis.size() > 0) {
            int firstGuiGroupId = -1;
            if (startupGroupId >= 0 && hasGuiForGroupVersion(startupGroupId, minimumGuiVersion)) {
                // if we have startup group and it supports our version, we'll load it
                firstGuiGroupId = startupGroupId; 
            }
            // Only reached when orientation matching is asked for; with matchOrientation false and
            // no usable startup group the method returns null. Example: orientation 2 with group 1
            // holding a portrait GUI and group 3 a landscape one, both at the supported version,
            // yields group 3.
            if (firstGuiGroupId < 0 && matchOrientation) {
                Debugger.e("project", "startupGroupId " + startupGroupId + " didn't support version " + minimumGuiVersion + ", find first groupId with matching orientation");
                firstGuiGroupId = getFirstGroupIdWithOrientation(orientation);
            }
            if (firstGuiGroupId < 0 && matchOrientation) { 
                Debugger.e("project", "Couldn't find any groups with a GUI for orientation " + orientation);
                // still no groups, retry without trying to match user's current orientation
                firstGuiGroupId = getFirstGroupIdWithOrientation(0);
            }

            // The GUI is then taken from the chosen group for the requested orientation, falling
            // back to the group's last GUI, which after sorting is its widest.
            if (firstGuiGroupId >= 0)
                firstGui = findGuiByGroupAndOrientation(firstGuiGroupId, orientation);
        }
        return firstGui;
    }

    public ProjectGui getGui(String id) {
        for (ProjectGui gui : listGuis) {
            // Compares by id and skips null entries; listGuis itself must not be null here.
            if (gui != null && gui.id.equals(id)) {
                return gui;
            }
        }
        return null;
    }
    
    public ProjectGui getCurrentGui() {
        // Without a stored GUI id, a remembered startup group is resolved to its first GUI
        // (orientation 0 matches any) and saved as current; if the group has no GUI of the
        // supported version, getBestGui yields null and setCurrentGui clears both fields.
        if (!TextUtils.isEmpty(currentGuiId)) {
            return getGui(currentGuiId);
        } else if (startupGroupId >= 0) {
            ProjectGui bestGui = getBestGui(0, false);
            setCurrentGui(bestGui);
            return bestGui;
        }
        return null;
    }
    
    /**
     * Keeps startupGroupId and currentGuiId in step, clearing both for null.
     */
    public void setCurrentGui(ProjectGui gui) {
        if (gui != null) {
            startupGroupId = gui.groupId;
            currentGuiId = gui.id;
        } else {
            startupGroupId = -1;
            currentGuiId = null;
        }
    }

    public void setCurrentGuiId(String guiId) {
        currentGuiId = guiId;
    }

    // Orientation 0 matches any GUI; without a match the last GUI of the group is returned
    private ProjectGui findGuiByGroupAndOrientation(int groupId, int orientation) {
        ProjectGui result = null;

        // Because the list is sorted by width within a group, the first hit is the narrowest GUI
        // with that orientation.
        for (ProjectGui gui : listGuis) {
            if (gui.groupId != groupId)
                continue;
            if (gui.getOrientation() == orientation || orientation == 0) {
                result = gui;
                break;
            }
            result = gui;
        }
        return result;
    }

    private int getFirstGroupIdWithOrientation(int orientation) {
        for (ProjectGui gui : listGuis) {
            // Returns the group of the first GUI that meets the version and orientation, which
            // after sorting is the lowest matching group id; -1 when none fits.
            if (gui.version >= minimumGuiVersion && (gui.getOrientation() == orientation || orientation == 0)) {
                return gui.groupId;
            }
        }
        return -1;
    }

    private boolean hasGuiForGroupVersion(int group, int version) {
        for (ProjectGui gui : listGuis) {
            if (gui.groupId == group && gui.version >= version)
                return true;
        }
        Debugger.e("project", "Group " + group + " has no GUIs for version " + version);
        return false;
    }

    public void deleteResources() {
        for (ProjectGui gui : listGuis)
            gui.deleteResources();
    }

    public void updateFrom(Project project) {
        GuiActivity guiActivity = null;
        // The open GUI screen is only affected when it shows this very project.
        if (Global.getCurrentActivity() instanceof GuiActivity && this.id.equals(Global.getUser().getCurrentProjectId())) {
            guiActivity = (GuiActivity) Global.getCurrentActivity();
        }
        name = project.name;
        lastModifiedTimeUtc = project.lastModifiedTimeUtc;
        fallbackProxy = project.fallbackProxy;
        ProjectController controller = getMasterController();
        listControllers = project.listControllers;
        ProjectController newController = getMasterController();
        if (guiActivity != null) {
            // Reconnects when a master controller appears, disappears or changes id, and only
            // while this project's GUI screen is open.
            if ((controller == null && newController != null) || (controller != null && (newController == null || !controller.id.equals(newController.id)))) {
                ComService.getInstance().reconnect();
            }
        }

        List<ProjectGui> removedGuis = new ArrayList<ProjectGui>();
        List<ProjectGui> updatedGuis = project.listGuis;
        for (ProjectGui gui : listGuis) {
            boolean found = false;
            // Each matched GUI is updated in place and removed from the incoming list, so after
            // the loop that list holds only GUIs new to this project; this changes the argument's
            // list.
            for (Iterator<ProjectGui> it = updatedGuis.iterator(); it.hasNext(); ) {
                ProjectGui newGui = it.next();
                if (gui.id.equals(newGui.id)) {
                    gui.updateFrom(newGui);
                    found = true;
                    it.remove();
                }
            }
            if (!found) {
                removedGuis.add(gui);
                // Losing the GUI in use logs the event to the server, closes the GUI screen if it
                // is open, and clears the current selection.
                if (gui.id.equals(currentGuiId)) {
                    // we are in this GUI, or might be loading it
                    if (guiActivity != null) {
                        Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "GetUserData(), current GUI is no longer available",
                                "An updated project list claims that GUI " + gui.id + " in project " + id + " is no longer available");
                        guiActivity.shutDownActivity(6, guiActivity.getString(R.string.gui_x_unavailable, gui.name));
                    }
                    setCurrentGui(null);
                }
            }
        }

        // Removal waits until after the loop, because removing from listGuis while iterating over
        // it would throw a ConcurrentModificationException.
        for (ProjectGui removedGui : removedGuis) {
            removedGui.deleteResources();
        }
        listGuis.removeAll(removedGuis);
        listGuis.addAll(updatedGuis); // for newly added guis
        sortGuiList();
    }

    private static Comparator<ProjectGui> guiComparator = new Comparator<ProjectGui>() {
        @Override
        public int compare(ProjectGui gui1, ProjectGui gui2) {
            // Orders by group id, then width, then name, all ascending.
            if (gui1.groupId == gui2.groupId) {
                if (gui1.width == gui2.width) {
                    return gui1.name.compareTo(gui2.name);
                }
                return gui1.width - gui2.width;
            }
            return gui1.groupId - gui2.groupId;
        }
    };

    public void sortGuiList() {
        Collections.sort(listGuis, guiComparator);
    }
    
    public ProjectController getMasterController() {
        // Returns the first controller flagged as master, or null if the list is missing or has
        // none.
        if (listControllers == null)
            return null;
        for (ProjectController controller : listControllers) {
            if (controller.master)
                return controller;
        }
        return null;
    }
    
    public String toString() {
        // Falls back to the id when the name is null or empty.
        if (TextUtils.isEmpty(name))
            return id;
        return name;
    }
    
    /**
     * @return minimum supported gui version
     */
    public static int supportedGuiVersion() {
        // The SmartlyPanel flavor passes the first test, so this returns MINIMUM_GUI_VERSION_LYSE.
        if (BuildConfig.FLAVOR.startsWith("Smartly") || BuildConfig.FLAVOR.startsWith("Welfare"))
            return MINIMUM_GUI_VERSION_LYSE;
        return MINIMUM_GUI_VERSION_TORSADEX;
    }
}
