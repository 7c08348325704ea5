/*
 * Base for tests that open a media or legacy GUI screen over HTTP, with camera and weather stubs
 * running and, optionally, a controller stub on the LAN. openGui picks the GUI on the web stub and
 * logs in. It then starts the screen and the ComService it asks for, waits briefly for a LAN link
 * when controllerOnLan was called, and shows the screen. closeGui tears down the screen, the
 * camera streams and the link after each test. The static helpers read a view's text or colour,
 * tap it, fetch a URL and save screenshots.
 */
package no.torsadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import no.torsadex.activities.Gui2Activity;
import no.torsadex.activities.GuiActivity;
import no.torsadex.activities.ProjectSelectionActivity;
import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.gui.GuiBase;
import no.torsadex.services.ComService;
import no.torsadex.stubs.CameraStub;
import no.torsadex.stubs.ControllerStub;
import no.torsadex.stubs.WeatherStub;

import okio.Okio;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that open one of Lund's GUIs (user lund/ola): the media panel g-4 of project
 * p-4 or the legacy page g-5 of p-5, against the web service, camera and weather stand-ins.
 */
public abstract class MediaStandInTest extends StandInTest {

    protected CameraStub cameras;
    protected WeatherStub weather;
    protected ControllerStub controllerStub;
    /**
     * Set by openGui as soon as the screen is built, so closeGui destroys it even if the test
     * fails later; null when no GUI was opened.
     */
    protected ActivityController<? extends GuiActivity> guiController;

    @Before
    public void startMediaStandIns() throws Exception {
        cameras = CameraStub.start();
        weather = WeatherStub.start();
    }

    @After
    public void closeGui() throws Exception {
        if (guiController != null) {
            guiController.pause().stop().destroy();
        }
        // Runs whether or not a GUI was opened, so cameras must exist, which startMediaStandIns
        // guarantees.
        cameras.dropStreams();
        // A panel's GUI screen leaves its link up when it stops: it must not outlive the test
        if (ComService.getInstance() != null) {
            ComService.getInstance().disconnect();
        }
        // Cleared even when getInstance() already returned null, so the next test always starts
        // with no ComService.
        Field instance = ComService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The controller stand-in answers on the LAN as the project's controller, with the panel on
     * Wi-Fi, where the app tries the LAN link first. Lund's controllers are listed without the
     * traffic server the app needs to start a controller link at all: here it is the stand-in's.
     */
    protected void controllerOnLan(String projectId) throws Exception {
        // Only the project's first listed controller is used; the property is written into the
        // JSON object web.project returns.
        JsonObject listed = web.project(projectId).getAsJsonArray("controllers").get(0).getAsJsonObject();
        listed.addProperty("trafficServer", "127.0.0.1");
        // Must be called before openGui, whose LAN wait runs only when controllerStub is set.
        controllerStub = ControllerStub.start(web);
        // The stub takes the listed serial number so that it answers as that controller.
        controllerStub.setSerial(listed.get("sn").getAsString());
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Logs in as ola with the given GUI selected on the server and starts the GUI screen as the
     * system would, with the service it starts.
     */
    protected <T extends GuiActivity> T openGui(final String projectId, String guiId, Class<T> screen) throws Exception {
        // Chosen on the web stub before login, so the project screen opens this GUI.
        web.setGuiSelection("ola", projectId, guiId);
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "lund", "ola", "sky789");
        ProjectSelectionActivity projects = Robolectric.buildActivity(ProjectSelectionActivity.class, nextStarted(login))
                .setup().get();
        Intent open = nextStarted(projects);
        // The GUI screen finds its project in the user's list, which the project screen fetches
        // at the same time as it opens the server's selection
        waitFor("the project list", () -> Global.getUser().getProject(projectId) != null);
        ActivityController<T> controller = Robolectric.buildActivity(screen, open).create().start();
        guiController = controller;
        // Drains every service intent the screen started; only ComService's are built and started,
        // and any other is dropped.
        for (Intent service; (service = shadowOf(controller.get()).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(ComService.class.getName())) {
                Robolectric.buildService(ComService.class, service).create().startCommand(0, 1);
            }
        }
        // A LAN link is up before the GUI, which comes over HTTP, is shown
        for (long end = System.currentTimeMillis() + 10000; controllerStub != null && System.currentTimeMillis() < end
                && !ComService.getInstance().isLocalConnection(); ) {
            // Polls for at most 10 s; on timeout it goes on without failing, and the screen is
            // shown anyway.
            Thread.sleep(20);
        }
        return controller.postCreate(null).resume().visible().get();
    }

    /** Opens the media panel g-4 and waits until it is drawn. */
    protected Gui2Activity openMediaPanel() throws Exception {
        final Gui2Activity gui = openGui("p-4", "g-4", Gui2Activity.class);
        waitFor("the GUI to be drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first drawing is awaited, not a reload that begins afterwards.
                return gui.getRoot() != null && gui.getRoot().isFinishedWithFirstTimeDrawing;
            }
        });
        return gui;
    }

    /** The view of the GUI element with the given id. */
    protected static View view(Gui2Activity gui, String id) {
        GuiBase element = gui.getRoot().findGuiBaseWithId(id);
        return element.guiBaseView.getContentView();
    }

    /** The first child of the given view (a camera's stream view). */
    protected static View child(View view) {
        // The view must be a ViewGroup; null means it has no children yet.
        return ((ViewGroup) view).getChildCount() == 0 ? null : ((ViewGroup) view).getChildAt(0);
    }

    /** The colour half-way across and three quarters down the view as it draws now (needs @GraphicsMode(NATIVE)). */
    protected static int sampleColour(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Reads one pixel, which in a 200x120 view is (100, 90); the view is drawn alone at its
        // own origin, without its parents.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() * 3 / 4);
    }

    /** A finger down and up at the centre of the view. */
    protected static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idles the main looper so work the click posted has run by the time tap returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The text shown in the view or the first TextView under it. */
    protected static CharSequence text(View view) {
        if (view instanceof TextView) {
            // Returned as the CharSequence itself with its spans kept; the search is depth-first
            // and stops at the first TextView, even if its text is empty.
            return ((TextView) view).getText();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence text = text(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** What a web view would get for the URL. */
    protected static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body as UTF-8, whatever charset the response declares.
            return Okio.buffer(Okio.source(in)).readUtf8();
        }
    }

    /** Saves what the activity shows as a PNG (needs @GraphicsMode(NATIVE)). */
    protected static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored; an existing file is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
