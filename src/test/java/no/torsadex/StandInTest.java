/*
 * Shared setup for the app tests. Before each test it clears Global's static state and starts a
 * fresh web service stub; after it, it destroys every activity it launched or was given to track.
 * waitFor is the common way to let the app's asynchronous work finish, running the main looper
 * between checks. launch, nextStarted and typeAndLogin walk the screens as a user and the system
 * would.
 */
package no.torsadex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.smartly.R;
import no.torsadex.stubs.WebServiceStub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-ins in stubs/. Robolectric keeps static
 * fields between tests, so Global's singletons are dropped before each one.
 */
public abstract class StandInTest {

    protected WebServiceStub web;
    /**
     * Insertion ordered, so screens are torn down in launch order; keyed by instance, so
     * controller(activity) can find the lifecycle controller again.
     */
    private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    @Before
    public void startStandIns() throws Exception {
        // A renamed field in Global makes getDeclaredField throw, which fails every test before it
        // starts.
        for (String name : new String[]{"user", "webServiceCom", "fileHandler", "currentActivity"}) {
            Field field = Global.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        web = WebServiceStub.start();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check, so results the app's background work has posted to the main
            // thread are handled first.
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            // Null and FALSE mean not yet; any other value, such as an Intent or a String, is
            // returned, so one helper can wait for both flags and results.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the return after it is never reached.
        fail("Timed out waiting for " + what);
        return null;
    }

    /** The executor threads running now. */
    public static long pools() {
        // Counts threads across the whole JVM whose names follow the Executors default thread
        // factory's pool-N-thread-M pattern.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Creates, starts and resumes the activity; it is destroyed after the test. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        return track(Robolectric.buildActivity(type, intent).setup()).get();
    }

    /** A screen the test builds itself, destroyed after the test as the launched ones are. */
    protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        controllers.put(controller.get(), controller);
        return controller;
    }

    protected ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    @After
    public void destroyActivities() throws Exception {
        for (ActivityController<?> controller : controllers.values()) {
            try {
                // A screen that nextStarted already stopped, or that a test destroyed, may throw
                // here; the loop goes on to the rest.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or destroyed
            }
            if (controller.get() instanceof TorsadexLoginActivity) {
                // A socket the login screen's timer was still opening when it paused
                Thread.sleep(100);
                ((TorsadexLoginActivity) controller.get()).stopDiscovery();
                ((TorsadexLoginActivity) controller.get()).stopLoginSocket();
            }
        }
    }

    protected TorsadexLoginActivity startLogin() {
        return launch(TorsadexLoginActivity.class, null);
    }

    /** Types the login form and presses the login button. */
    protected void typeAndLogin(TorsadexLoginActivity login, String location, String username, String password) {
        ((EditText) login.findViewById(R.id.edt_location)).setText(location);
        ((EditText) login.findViewById(R.id.edt_username)).setText(username);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        ((EditText) login.findViewById(R.id.edt_server)).setText(web.address());
        ((EditText) login.findViewById(R.id.edt_device_name)).setText("Hall panel");
        // Clicks only after every field is set, and the server field always points at this test's
        // web stub.
        login.findViewById(R.id.btn_login).performClick();
    }

    /** The next activity the given one started, waited for; the given one is stopped, as the system would. */
    protected Intent nextStarted(final Activity activity) throws Exception {
        Intent intent = waitFor("an activity to start", new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertNotNull(intent);
        // Only tracked screens are paused and stopped; one built outside launch or track is left
        // as it is.
        if (controllers.containsKey(activity)) {
            controllers.get(activity).pause().stop();
        }
        return intent;
    }

    /** The server forgot the token, the app its user and projects. */
    protected void assertLoggedOut(final String token) throws Exception {
        waitFor("the token to be deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !web.isValidToken(token);
            }
        });
        assertTrue(TextUtils.isEmpty(Global.getUser().token));
        assertTrue(TextUtils.isEmpty(Global.getUser().name) && Global.getUser().listProjects.isEmpty());
    }
}
