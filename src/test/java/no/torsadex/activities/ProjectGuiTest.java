/*
 * Drives the project list and GUI screens end to end under Robolectric against the server held in
 * web. The tests check which GUI opens, when its files are fetched or fetched again, and which
 * result code the GUI screen closes with. Each test logs in through the inherited helpers and
 * moves between activities with follow, openGui and closed, whose returned code is compared with
 * GuiActivity's result constants. Changes on the server side, such as the selection, the assigned
 * projects, the upload time or a revoked token, are made on web before poll, so the open screen
 * sees them on that poll. Files written into the GUI's own folder let a test damage or remove
 * local copies before reopening.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectGuiTest extends GuiStandInTest {

    /**
     * Request prefix for the files of g-1 in p-1; adding a file name, as in G1 + "init.xml", gives
     * the key whose requests web.received lists, so size() counts downloads of that file.
     */
    private static final String G1 = "GET projects/p-1/guis/g-1/files/";

    private static String latestDialog() {
        // Reads the message of the last AlertDialog Robolectric recorded, whichever screen showed
        // it, so call it right after the step that should show the dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Adds g-1's entry under the given id to p-1 (its files are the data folder of that id) and selects it for kari. */
    private void serverSelectsNewGui(String id) {
        // deepCopy gives the new entry its own JSON tree, so setting its id below leaves g-1's
        // entry unchanged.
        JsonObject gui = web.project("p-1").getAsJsonArray("guis").get(0).getAsJsonObject().deepCopy();
        gui.addProperty("id", id);
        web.project("p-1").getAsJsonArray("guis").add(gui);
        // The new id is already in p-1's guis list when it is made the server's selection.
        web.setGuiSelection("kari", "p-1", id);
    }

    @Test
    public void tapOpensTheGuiThatFitsTheScreen() throws Exception {
        ProjectSelectionActivity projects = logIn();
        ListView list = projectList(projects);
        assertEquals("Nordby house", list.getItemAtPosition(0).toString());
        // Row 1 is a project with no GUI that fits, so the tap only shows no_gui_found and starts
        // nothing; row 0 then opens g-1.
        tap(list, 1);
        assertEquals(projects.getString(R.string.no_gui_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(projects).getNextStartedActivity());
        tap(list, 0);
        assertEquals("g-1", openGui(projects).getSelectedGui().id);
        // A single init.xml request shows the first opening downloads the files once and nothing
        // fetches them a second time.
        assertEquals(1, web.received(G1 + "init.xml").size());
    }

    @Test
    public void theOnlyProjectOpensAtOnceOnRelaunch() throws Exception {
        // With p-1 as the only assigned project, a later launch can skip the list and go straight
        // to its GUI.
        web.setProjects("kari", "p-1");
        projectList(logIn());
        // The first login has already reached the project list; the relaunched login then leads to
        // a project list that opens g-1 without a tap.
        ProjectSelectionActivity relaunched = follow(startLogin(), ProjectSelectionActivity.class);
        assertEquals("g-1", openGui(relaunched).getSelectedGui().id);
    }

    @Test
    public void longPressChoosesAGuiAndDownloadsItAfresh() throws Exception {
        ProjectSelectionActivity projects = logIn();
        ListView list = projectList(projects);
        // In round 1, row 1 (g-2) is tapped; in round 2 nothing is tapped and g-2 still opens, so
        // the choice was kept. Each download press fetches g-2's files afresh, so both request
        // counts equal the round number: 1, then 2.
        for (int round = 1; round <= 2; round++) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            GuiSelectionActivity selection = follow(projects, GuiSelectionActivity.class);
            ListView guis = selection.findViewById(R.id.lvw_guiList);
            assertEquals(2, guis.getCount());
            if (round == 1) {
                tap(guis, 1);
            }
            selection.findViewById(R.id.btn_download).performClick();
            Gui2Activity gui = openGui(selection);
            assertEquals("g-2", gui.getSelectedGui().id);
            assertEquals(round, web.received("GET projects/p-1/guis/g-2/files/init.xml").size());
            assertEquals(round, web.received("GET projects/p-1/guis/g-2/files/tile.png").size());
            // Back from the GUI returns 0 to the selection screen, which in turn closes with 0 to
            // the project list, leaving that list ready for the next long press.
            gui.onBackPressed();
            assertEquals(0, closed(gui, selection));
            assertEquals(0, closed(selection, projects));
        }
        // After both rounds, the userdata file in the app's files folder must name g-2 as
        // currentGuiId; on failure, the assertion message is the saved text.
        String saved = new String(Files.readAllBytes(new File(Global.getContext().getFilesDir(),
                FileHandler.FileName.USERDATA.getFileName()).toPath()), "UTF-8");
        assertTrue(saved, saved.contains("\"currentGuiId\":\"g-2\""));
    }

    @Test
    public void serverSelectionOpensAndSwitchesTheGui() throws Exception {
        ProjectSelectionActivity projects = logIn();
        projectList(projects);
        // The selection is set after the list has loaded and before poll, so this poll is what
        // opens g-1 with no tap.
        web.setGuiSelection("kari", "p-1", "g-1");
        poll(projects);
        Gui2Activity gui = openGui(projects);
        assertEquals("g-1", gui.getSelectedGui().id);
        // Changing the selection while g-1 is open closes it with RESULT_GUI_CHANGE, and the
        // project list then opens g-2 by itself.
        web.setGuiSelection("kari", "p-1", "g-2");
        poll(gui);
        assertEquals(GuiActivity.RESULT_GUI_CHANGE, closed(gui, projects));
        assertEquals("g-2", openGui(projects).getSelectedGui().id);
    }

    @Test
    public void removedServerSelectionGivesTheGuiList() throws Exception {
        // Set before logging in, so the login leads into g-1 without any tap on the list.
        web.setGuiSelection("kari", "p-1", "g-1");
        ProjectSelectionActivity projects = logIn();
        Gui2Activity gui = openGui(projects);
        // Clearing both project and GUI selection makes the next poll close the GUI with
        // RESULT_GUI_UNAVAILABLE.
        web.setGuiSelection("kari", null, null);
        poll(gui);
        assertEquals(GuiActivity.RESULT_GUI_UNAVAILABLE, closed(gui, projects));
        // The project list answers that result by showing could_not_open_project and opening the
        // GUI list with p-1's two GUIs.
        GuiSelectionActivity selection = follow(projects, GuiSelectionActivity.class);
        assertEquals(projects.getString(R.string.could_not_open_project), latestDialog());
        assertEquals(2, ((ListView) selection.findViewById(R.id.lvw_guiList)).getCount());
    }

    @Test
    public void newUploadIsFetchedWithItsFilesAndALostFileAgain() throws Exception {
        ProjectSelectionActivity projects = logIn();
        ListView list = projectList(projects);
        tap(list, 0);
        final Gui2Activity gui = openGui(projects);
        File dir = gui.getSelectedGui().getGuiDir();
        File version = new File(dir, FileHandler.FileName.VERSION.getFileName());
        assertEquals("6.5.0.202005181239", Files.readAllLines(version.toPath()).get(0));
        // The first opening wrote the version file; putting an older value in it lets the test see
        // that the reload writes it anew.
        try (FileWriter old = new FileWriter(version)) {
            old.write("5.3.1\n");
        }
        // A later upload time on g-1's server entry is what the next poll treats as a new upload.
        web.project("p-1").getAsJsonArray("guis").get(0).getAsJsonObject().addProperty("uploadTimeLocal", "2026-12-05T08:00:00");
        poll(gui);
        // The reload runs off the test thread, so the test waits both for the second bulb.png
        // request and for reloadingGui to clear.
        waitFor("the new upload", () -> web.received(G1 + "bulb.png").size() == 2 && !gui.reloadingGui);
        assertEquals(2, web.received(G1 + "init.xml").size());
        assertEquals("2026-12-05T08:00:00", gui.getSelectedGui().timestamp);
        // The reload also posts exactly one rebuild request for p-1.
        assertEquals(1, web.received("POST projects/p-1/guis/rebuild").size());
        assertEquals("6.5.0.202005181239", Files.readAllLines(version.toPath()).get(0));

        gui.onBackPressed();
        assertEquals(0, closed(gui, projects));
        // With the GUI closed, deleting one local file makes the next opening fetch just that
        // file: bulb.png goes to 3 requests while init.xml stays at 2.
        assertTrue(new File(dir, "bulb.png").delete());
        tap(list, 0);
        openGui(projects);
        assertTrue(new File(dir, "bulb.png").length() > 0);
        assertEquals(3, web.received(G1 + "bulb.png").size());
        assertEquals(2, web.received(G1 + "init.xml").size());
    }

    @Test
    public void fileTheServerLacksAtFirstComesWithTheRetry() throws Exception {
        // bulb.png answers 404 until heal, so the first download leaves that one file missing.
        web.fail(G1 + "bulb.png", 404);
        ProjectSelectionActivity projects = logIn();
        tap(projectList(projects), 0);
        // Set before startGui so the GUI screen started next retries missing files every 300 ms,
        // well within the waits below.
        missingFilesRetryMillis = 300;
        final Gui2Activity gui = startGui(projects);
        final File bulb = new File(gui.getSelectedGui().getGuiDir(), "bulb.png");
        // Two or more requests prove a retry ran while the file was still failing.
        waitFor("the missing file asked for again", () -> web.received(G1 + "bulb.png").size() >= 2);
        web.heal(G1 + "bulb.png");
        // After heal, a later retry writes a non-empty file, reloadingGui clears, and the screen
        // stays open.
        waitFor("the file from a retry", () -> bulb.length() > 0 && !gui.reloadingGui);
        assertFalse(gui.isFinishing());
    }

    @Test
    public void screensComingBackLeaveNoThreadsBehind() throws Exception {
        ProjectSelectionActivity projects = logIn();
        tap(projectList(projects), 0);
        Gui2Activity gui = openGui(projects);
        // Thread count of the pools taken with the GUI open; later visits must not leave it
        // higher.
        long threads = pools();
        for (int i = 0; i < 3; i++) {
            // Three rounds of the GUI going to the background and back, each followed by the
            // project list doing the same.
            controller(gui).pause().stop().restart().resume();
            controller(projects).restart().resume().pause().stop();
        }
        waitFor("the threads of the earlier visits to end", () -> pools() <= threads);
    }

    @Test
    public void guiScreenWithoutAProjectAsksNoSelectionOnPushedUpdates() throws Exception {
        projectList(logIn());
        // updateMode is set to 1 only once the login has left it at 0.
        waitFor("the update mode", () -> Global.getUser().updateMode == 0);
        Global.getUser().updateMode = 1;
        // Baseline count of selection requests; the pushed update must not add to it.
        int asked = web.received("GET clients/self/guiselection").size();
        Robolectric.buildService(ComService.class).create();
        // Launched with a null intent, the GUI screen has no project, so a project_modified
        // message must close it without asking for a selection.
        Gui2Activity gui = launch(Gui2Activity.class, null);
        gui.onComProcessTCP(new String[]{"project_modified", "p-1", "2026-12-05T08:00:00"});
        // The pause gives any selection request the message might start time to reach web before
        // the count is compared.
        Thread.sleep(300);
        waitFor("the screen to close", gui::isFinishing);
        assertEquals(asked, web.received("GET clients/self/guiselection").size());
    }

    @Test
    public void guiWithoutFilesIsDrawnOnItsFirstOpening() throws Exception {
        serverSelectsNewGui("g-6");
        Gui2Activity gui = openGui(logIn());
        // The page and its text element must both exist right after the first opening of a GUI
        // that had no files locally.
        assertTrue(gui.getRoot().findGuiBaseWithId("p_plain").isElementShown);
        assertNotNull(gui.getRoot().findGuiBaseWithId("txt_plain").guiBaseView);
    }

    @Test
    public void refusedTokenWhileTheGuiIsOpenLogsOut() throws Exception {
        // Goes through the login screen by hand and keeps the intent it started, so the project
        // list's result can later be delivered back to it.
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        Intent toProjects = nextStarted(login);
        ProjectSelectionActivity projects = launch(ProjectSelectionActivity.class, toProjects);
        tap(projectList(projects), 0);
        Gui2Activity gui = openGui(projects);
        String token = Global.getUser().token;
        // Once the current token is revoked, the next poll is refused and the GUI closes with
        // RESULT_SERVER_LOGOUT.
        web.revoke(token);
        poll(gui);
        assertEquals(GuiActivity.RESULT_SERVER_LOGOUT, closed(gui, projects));
        assertLoggedOut(token);
        // The project list finishes as well, passing the logout on toward the login screen.
        assertTrue(projects.isFinishing());
        // Robolectric does not pass results between activities here, so the project list's result
        // code and intent are handed to the login screen, which then shows logged_out_retry.
        shadowOf(login).receiveResult(toProjects, shadowOf(projects).getResultCode(), shadowOf(projects).getResultIntent());
        assertEquals(login.getString(R.string.logged_out_retry), latestDialog());
    }

    @Test
    public void lostAccessToTheProjectGivesResult1() throws Exception {
        ProjectSelectionActivity projects = logIn();
        tap(projectList(projects), 0);
        Gui2Activity gui = openGui(projects);
        // Assigning only p-2 takes p-1 away; the poll closes the GUI with
        // RESULT_PROJECT_UNAVAILABLE and the list's dialog names the lost project.
        web.setProjects("kari", "p-2");
        poll(gui);
        assertEquals(GuiActivity.RESULT_PROJECT_UNAVAILABLE, closed(gui, projects));
        assertEquals(projects.getString(R.string.project_x_unavailable, "Nordby house"), latestDialog());
    }

    @Test
    public void guiFileMissingOnTheServerGivesResult2() throws Exception {
        // g-9's entry points at a data folder with no files, so every init.xml request for it
        // fails.
        serverSelectsNewGui("g-9");
        ProjectSelectionActivity projects = logIn();
        Gui2Activity gui = startGui(projects);
        String init = "GET projects/p-1/guis/g-9/files/init.xml";
        // For the first second the screen must not give up yet.
        long later = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > later);
        assertFalse(gui.isFinishing());
        // one try a second
        waitFor("the tries", () -> {
            // Each check moves the main looper on by one second to run the next timed try; after
            // five init.xml requests the screen closes with RESULT_XML_NOT_FOUND.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return gui.isFinishing();
        });
        assertEquals(GuiActivity.RESULT_XML_NOT_FOUND, closed(gui, projects));
        assertEquals(5, web.received(init).size());
        assertEquals(projects.getString(R.string.project_x_file_download_failed, "Nordby house"), latestDialog());
    }

    @Test
    public void guiOfAnUnknownProjectClosesWithResult8() {
        // p-9 matches no project the app knows, so create alone already sets
        // RESULT_GUI_DISPLAY_FAILURE, before any start or resume.
        Intent open = new Intent().putExtra(GuiActivity.EXTRA_PROJECT_ID, "p-9").putExtra(GuiActivity.EXTRA_GUI_ID, "g-9");
        Gui2Activity gui = Robolectric.buildActivity(Gui2Activity.class, open).create().get();
        assertEquals(GuiActivity.RESULT_GUI_DISPLAY_FAILURE, shadowOf(gui).getResultCode());
    }

    @Test
    public void unparsableGuiFileGivesResult3() throws Exception {
        ProjectSelectionActivity projects = logIn();
        ListView list = projectList(projects);
        tap(list, 0);
        Gui2Activity gui = openGui(projects);
        // The init file is cut off in the middle of a tag while the GUI is closed, so the next
        // opening parses a damaged local copy.
        File init = new File(gui.getSelectedGui().getGuiDir(), FileHandler.FileName.INITDATA.getFileName());
        gui.onBackPressed();
        assertEquals(0, closed(gui, projects));
        try (FileWriter damaged = new FileWriter(init)) {
            damaged.write("<Gui id=\"gui_hall\"><Page");
        }
        tap(list, 0);
        assertEquals(GuiActivity.RESULT_XML_INVALID, closed(startGui(projects), projects));
        // Still a single init.xml request: the damaged file is parsed as it is, not downloaded
        // again.
        assertEquals(1, web.received(G1 + "init.xml").size());
        // The parse failure is reported in the client log posted to the server.
        assertTrue(web.received("POST clients/self/log").toString().contains("unable to parse XML"));
        // After RESULT_XML_INVALID, the project list starts no other screen.
        assertNull(shadowOf(projects).getNextStartedActivity());
    }
}
