package no.torsadex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import no.torsadex.Global;
import no.torsadex.StandInTest;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    @Test
    public void loginOpensProjectScreenAndRelaunchResumesIt() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        Intent next = nextStarted(login);
        assertEquals(ProjectSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Kari Nordby", Global.getUser().name);
        assertTrue(web.isValidToken(Global.getUser().token));
        assertTrue(web.received("POST tokens").get(0).contains("\"deviceName\":\"Hall panel\""));
        assertEquals(1, web.received("GET clients/self/guiselection").size());

        // The app starts again: the user is read back from its file and the form is skipped
        startStandIns();
        TorsadexLoginActivity relaunched = startLogin();
        assertEquals(ProjectSelectionActivity.class.getName(), nextStarted(relaunched).getComponent().getClassName());
        // The project screen is the only one started; nothing follows it.
        assertTrue(shadowOf(relaunched).getNextStartedActivity() == null);
        waitFor("the relaunch telemetry", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return web.received("POST clients/self/telemetry").toString().contains("Relaunched");
            }
        });
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "", "sol123");
        assertEquals(login.getString(R.string.error_missing_username), ShadowToast.getTextOfLatestToast());
        // The empty username is caught on the device, before any token request reaches the server.
        assertTrue(web.received("POST tokens").isEmpty());

        typeAndLogin(login, "nordby", "kari", "wrong");
        waitFor("the login error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a missing toast into "null", so the check keeps waiting
                // instead of failing on null. The server's 401 status follows the error text.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(login.getString(R.string.loginerror) + " 401");
            }
        });
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the token empty, not null.
        assertEquals("", Global.getUser().token);
    }

    @Test
    public void loginButtonLogsOutWhileTokenIsHeld() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        nextStarted(login);
        String token = Global.getUser().token;

        // While a token is held, the same button logs out instead of logging in.
        login.findViewById(R.id.btn_login).performClick();
        assertLoggedOut(token);
        assertEquals("", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
        assertEquals(Global.DEFAULT_SERVER, ((EditText) login.findViewById(R.id.edt_server)).getText().toString());
    }

    @Test
    public void failedProjectOfTheServerSelectionEndsTheWaitWithAnError() throws Exception {
        web.fail("GET projects/p-3", 500);
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "sorby", "per", "regn456");
        waitFor("the error", () -> login.getString(R.string.login_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void demoScreenClosedWhileLoadingLeavesNoDialog() {
        ActivityController<StartDemoActivity> demo = Robolectric.buildActivity(StartDemoActivity.class).setup();
        demo.get().findViewById(R.id.container_goto_demo).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Destroying the screen while its loading dialog is up must dismiss that dialog as well.
        demo.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void loginWithServerSelectedGuiOpensItAtOnce() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "sorby", "per", "regn456");
        ProjectSelectionActivity projects = launch(ProjectSelectionActivity.class, nextStarted(login));
        Intent gui = nextStarted(projects);
        assertEquals(Gui2Activity.class.getName(), gui.getComponent().getClassName());
        // The project screen starts the GUI the server selected, without the user picking
        // anything.
        assertEquals("g-3", gui.getStringExtra("guiId"));
        // the project came on its own, before the project list
        assertFalse(Robolectric.buildActivity(Gui2Activity.class, gui).create().get().isFinishing());
    }
}
