/*
 * Base for tests that drive one GUI screen over a controller link. Each test gets a fresh
 * controller stub and a connected Wi-Fi network. startGui then walks login, project selection and
 * the GUI screen, building the ComService the GUI starts by hand. Helpers find GUI elements by id,
 * read their text, send touches straight to their views, wait for frames the stub receives or for
 * toasts, and read the status icon from a drawing of the screen. stopLink runs before and after
 * each test, so no link or service instance leaks between tests.
 */
package no.torsadex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import no.torsadex.activities.Gui2Activity;
import no.torsadex.activities.ProjectSelectionActivity;
import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.com.Com;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiRoot;
import no.torsadex.services.ComService;
import no.torsadex.stubs.ControllerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that open Sorby flat's GUI (user sorby/per, project p-3, GUI g-3, 600x1024)
 * against the web service and the controller stand-ins, building each screen and the ComService
 * as the system would. The panel is on Wi-Fi, where the app tries the controller's LAN port.
 */
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ControllerStandInTest extends StandInTest {

    /**
     * Started fresh for every test from the web stub; tests read what it received through
     * received(prefix).
     */
    protected ControllerStub controller;
    protected ActivityController<Gui2Activity> guiController;
    protected Gui2Activity gui;

    @Before
    public void startController() throws Exception {
        // Drops a service instance an earlier test left behind before this test's link can start;
        // it does nothing when there is none.
        stopLink();
        // web already exists here, because JUnit runs a superclass's @Before methods before a
        // subclass's.
        controller = ControllerStub.start(web);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces Robolectric's active network with a connected Wi-Fi one before any screen
        // starts, so the app's first network check already sees Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A link must not outlive its test, nor a service of another test be used: Robolectric keeps static fields. */
    @After
    public void stopLink() throws Exception {
        if (ComService.getInstance() != null) {
            ComService.getInstance().disconnect();
            // Clears the private static field by reflection so ComService.getInstance() returns
            // null, which status() and the next test rely on.
            Field instance = ComService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** As {@link #startGui}, once the link is LOCAL and the start page is drawn. */
    protected Gui2Activity openGui() throws Exception {
        startGui(Com.ComStatus.LOCAL);
        return gui;
    }

    /**
     * Logs in, opens the GUI the server selected and starts its link; waits for the link status
     * given (none for null) before the GUI is parsed, then for the start page.
     */
    protected Gui2Activity startGui(final Com.ComStatus status) throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "sorby", "per", "regn456");
        // Each nextStarted waits for the intent and stops the screen that started it: the login's
        // intent opens the project screen, whose own next intent is the GUI's.
        Intent guiIntent = nextStarted(launch(ProjectSelectionActivity.class, nextStarted(login)));
        // The GUI screen looks its project up in the list the project screen fetches
        waitFor("the project list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Global.getUser().getProject("p-3") != null;
            }
        });
        // Built by hand rather than through launch, so beforeCreate can reach the activity before
        // onCreate runs.
        guiController = Robolectric.buildActivity(Gui2Activity.class, guiIntent);
        beforeCreate(guiController.get());
        gui = guiController.create().start().get();
        // The system creates the service the GUI starts before the GUI is drawn
        Robolectric.buildService(ComService.class, shadowOf(gui).getNextStartedService()).create().startCommand(0, 1);
        guiController.postCreate(null).resume().visible();
        if (status != null) {
            // waitUntil never idles the main looper, so work the GUI has posted to the main thread
            // stays queued until the link reaches the status.
            waitUntil("the link to be " + status, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return status() == status;
                }
            });
        }
        // waitFor idles the main looper, which lets the GUI parse and draw; a reload in progress
        // does not count as drawn.
        waitFor("the GUI to be drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gui.getRoot() != null && gui.getRoot().isFinishedWithFirstTimeDrawing && !gui.reloadingGui;
            }
        });
        return gui;
    }

    /** For a test to set up the GUI screen before its onCreate. */
    protected void beforeCreate(Gui2Activity activity) throws Exception {
    }

    protected static Com.ComStatus status() {
        // Null when no ComService instance exists, as before the GUI starts its service or after
        // stopLink.
        return ComService.getInstance() == null ? null : ComService.getInstance().getComStatus();
    }

    /** Waits without running the main looper, for at most 20 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Twice waitFor's limit. The condition is checked before the clock, so one that already
        // holds returns at once without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits, running the main looper, until the controller has received a frame starting so. */
    protected String received(final String prefix) throws Exception {
        return waitFor("the controller to receive " + prefix, new Callable<String>() {
            @Override
            public String call() {
                // Null until a matching frame arrives, which waitFor treats as not yet; after that
                // it returns the first matching frame whole.
                return controller.received(prefix).isEmpty() ? null : controller.received(prefix).get(0);
            }
        });
    }

    protected void waitForToast(final int text) throws Exception {
        waitFor("the toast " + gui.getString(text), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches any toast shown so far in the test, so an earlier toast with the same
                // text also satisfies the wait.
                return ShadowToast.showedToast(gui.getString(text));
            }
        });
    }

    protected GuiRoot root() {
        return gui.getRoot();
    }

    protected GuiBase element(String id) {
        return root().findGuiBaseWithId(id);
    }

    protected View view(String id) {
        return element(id).guiBaseView.getContentView();
    }

    /** What a Text element shows. */
    protected String shownText(String id) {
        return textIn(view(id));
    }

    /**
     * Searches depth-first in child order. A TextView's text is returned as found, even when
     * empty; null means no TextView lies under the view.
     */
    private static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textIn(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** A finger down and up in the middle of the element. */
    protected void tap(String id) {
        View view = view(id);
        // Coordinates are relative to the view, and the events go straight to it rather than
        // through the window; a 200x80 view is touched at (100, 40).
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger down at the first x, moved through the others and lifted at the last. */
    protected void drag(String id, float y, float... xs) {
        View view = view(id);
        // xs needs at least one value; with only one, the finger goes down and is never lifted.
        touch(view, MotionEvent.ACTION_DOWN, xs[0], y);
        for (int i = 1; i < xs.length; i++) {
            // Every later x moves the finger except the last, which lifts it: drag(id, 10, 0, 50,
            // 100) sends DOWN at 0, MOVE at 50 and UP at 100, all at y 10.
            touch(view, i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, xs[i], y);
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether the status icon in the top-right corner is the given one. */
    protected boolean statusIconIs(int drawable) {
        View screen = gui.activityContentView;
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        Bitmap icon = BitmapFactory.decodeResource(gui.getResources(), drawable);
        // A 40 dp square
        int half = Math.round(20 * gui.getResources().getDisplayMetrics().density);
        // Compares a single pixel by exact ARGB equality: the centre of the top-right 40 dp square
        // against the centre of the decoded drawable. On the 600 dp wide mdpi screen that pixel is
        // (580, 20).
        return shown.getPixel(screen.getWidth() - half, half) == icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
