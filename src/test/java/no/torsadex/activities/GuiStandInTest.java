/*
 * Lets tests walk the app's screens by hand under Robolectric: log in, wait for the project list,
 * tap entries, and build each screen another one started, as the system would. GUI screens are
 * built step by step, so a test value can be set before onCreate and the ComService they start can
 * be created in between. Their controllers and start intents are kept, so closed can hand results
 * back and destroyGuis can tear everything down, including the ComService singleton.
 */
package no.torsadex.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import no.torsadex.Global;
import no.torsadex.StandInTest;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs kari (nordby) from the login form to her project screen and the GUIs it opens, on a
 * 600x1024 portrait screen: p-1 has the portrait GUI g-1 and the landscape GUI g-2, p-2 none.
 */
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GuiStandInTest extends StandInTest {

    /**
     * Holds the controllers of GUI screens built by startGui, which the inherited lookup does not
     * know about; in controller, this map wins over it.
     */
    private final Map<Activity, ActivityController<?>> guis = new HashMap<>();
    /** The GUI's delay before it asks again for files that failed to download, as the app has it unless a test shortens it. */
    protected int missingFilesRetryMillis = 60000;
    /** The intent each screen was started with, for its result to be handed back. */
    private final Map<Activity, Intent> intents = new HashMap<>();

    protected ProjectSelectionActivity logIn() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        return launch(ProjectSelectionActivity.class, nextStarted(login));
    }

    /** The project list once GET projects has filled it. */
    protected static ListView projectList(ProjectSelectionActivity projects) throws Exception {
        final ListView list = projects.findViewById(R.id.lvw_projectList);
        waitFor("the project list", () -> list.getChildCount() > 0);
        return list;
    }

    protected static void tap(ListView list, int position) {
        // The child at that position is passed as the clicked view, so the row must already be
        // laid out; the position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The GUI screen the given one started, built as the system would, with the ComService it starts. */
    protected Gui2Activity startGui(Activity from) throws Exception {
        Intent intent = nextStarted(from);
        assertEquals(Gui2Activity.class.getName(), intent.getComponent().getClassName());
        String project = intent.getStringExtra(GuiActivity.EXTRA_PROJECT_ID);
        // The GUI screen looks its project up in the list the project screen fetches
        waitFor("the project list", () -> Global.getUser().getProject(project) != null);
        ActivityController<Gui2Activity> gui = Robolectric.buildActivity(Gui2Activity.class, intent);
        // Set on the bare instance before create, so onCreate already sees the test's retry delay.
        gui.get().missingImagesRetryTimeout = missingFilesRetryMillis;
        gui.create().start();
        guis.put(gui.get(), gui);
        intents.put(gui.get(), intent);
        // Drains every service started so far. Only the ComService aimed at this screen is built
        // and given one start command; the rest are dropped.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent().equals(new ComponentName(gui.get(), ComService.class))) {
                Robolectric.buildService(ComService.class, service).create().startCommand(0, 1);
            }
        }
        // postCreate, resume and visible run only once the service has been built, completing the
        // lifecycle the system would run.
        return gui.postCreate(null).resume().visible().get();
    }

    /** The screen the given one started, of the given type, built as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = launch(type, intent);
        // Kept so that closed can hand this screen's result back together with the intent it came
        // with.
        intents.put(screen, intent);
        return screen;
    }

    /** As {@link #startGui}, once its first page is drawn with all its files. */
    protected Gui2Activity openGui(Activity from) throws Exception {
        final Gui2Activity gui = startGui(from);
        waitFor("the GUI to be drawn", () -> gui.getRoot() != null && gui.getRoot().isFinishedWithFirstTimeDrawing
                && !gui.reloadingGui);
        return gui;
    }

    /**
     * Waits for the screen to close and hands its result to the screen that started it, which
     * comes back to the front; returns the result code.
     */
    protected int closed(final Activity screen, Activity starter) throws Exception {
        waitFor("the screen to close", screen::isFinishing);
        // The result code is read before the screen is destroyed. A screen not started through
        // follow or startGui has no entry in intents, so null is handed back as its intent.
        int code = shadowOf(screen).getResultCode();
        controller(screen).pause().stop().destroy();
        shadowOf(starter).receiveResult(intents.get(screen), code, shadowOf(screen).getResultIntent());
        // restart followed by resume brings the starter back to the front, as returning to it
        // would.
        controller(starter).restart().resume();
        return code;
    }

    @Override
    protected ActivityController<?> controller(Activity activity) {
        return guis.containsKey(activity) ? guis.get(activity) : super.controller(activity);
    }

    /** Runs the screen's GUI selection poll now, as its executor would when the minute (GUI: 600 s) is up. */
    protected static void poll(Activity screen) throws Exception {
        // Any GuiActivity, Gui2Activity included, takes the field from GuiActivity; any other
        // screen takes it from ProjectSelectionActivity. The task runs on the calling thread.
        Field task = (screen instanceof GuiActivity ? GuiActivity.class : ProjectSelectionActivity.class)
                .getDeclaredField("refreshTask");
        task.setAccessible(true);
        ((Runnable) task.get(screen)).run();
    }

    /** Robolectric keeps static fields: the link of a test must not outlive it. */
    @After
    public void destroyGuis() throws Exception {
        for (ActivityController<?> gui : guis.values()) {
            try {
                // A controller already destroyed by closed throws here, and that is ignored.
                gui.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        if (ComService.getInstance() != null) {
            // The link is dropped before the static instance is cleared, so the next test starts
            // with no ComService.
            ComService.getInstance().disconnect();
            Field instance = ComService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
