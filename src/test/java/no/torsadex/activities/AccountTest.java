/*
 * Tests what happens once a login reaches the project screen. It checks the status, telemetry and
 * page-view reports, and how the server version picks PUT or POST for the status. It also covers
 * failures reaching a ResultListener, logout from the project and account screens, a revoked token
 * forcing a logout, and projects left out of the list. Most tests go through loginToProjects,
 * which waits for the server version and the project list; results are read back from the requests
 * the web stub recorded.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import no.torsadex.Global;
import no.torsadex.StandInTest;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.smartly.R;
import no.torsadex.stubs.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project screen after a login: logout, account info, what it reports to the web service. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StandInTest {

    /**
     * Kept so revokedTokenOnProjectListLogsOut can hand it the project screen's result.
     */
    private TorsadexLoginActivity login;

    private ProjectSelectionActivity loginToProjects() throws Exception {
        login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        Intent next = nextStarted(login);
        // The status goes by PUT when the version is known and by POST when GET version failed, as
        // the tests below show. The project screen is therefore launched only after the version
        // has arrived.
        waitFor("the server version", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Global.getWebServiceCom().getServerVersion().toString().startsWith("5.16");
            }
        });
        ProjectSelectionActivity projects = launch(ProjectSelectionActivity.class, next);
        waitFor("the project list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Global.getUser().listProjects.isEmpty();
            }
        });
        return projects;
    }

    @Test
    public void projectScreenReportsStatusTelemetryAndPageView() throws Exception {
        loginToProjects();
        // The first status request the web stub recorded; waitFor passes the String through once
        // one exists.
        String status = waitFor("the status report", new Callable<String>() {
            @Override
            public String call() {
                return web.received("PUT clients/self/status").isEmpty() ? null : web.received("PUT clients/self/status").get(0);
            }
        });
        assertTrue(status, status.contains("\"clientVersion\":\"6.5.0.202005181239/60500\""));
        assertTrue(web.received("POST clients/self/status").isEmpty());
        assertTrue(web.received("POST clients/self/telemetry/pageview").get(0).contains("\"name\":\"Project Selection\""));
        // Telemetry entries are matched on their joined toString, so the screen name may appear in
        // any one of them.
        assertTrue(web.received("POST clients/self/telemetry").toString().contains("Project Selection Screen"));
    }

    @Test
    public void serverWithoutVersionGetsStatusByPost() throws Exception {
        // The version request fails with 500, so the login never gets a version, and no wait for
        // it follows.
        web.fail("GET version", 500);
        login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        launch(ProjectSelectionActivity.class, nextStarted(login));
        waitFor("the status report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !web.received("POST clients/self/status").isEmpty();
            }
        });
        assertTrue(web.received("PUT clients/self/status").isEmpty());
    }

    @Test
    public void serverSixGetsStatusByPut() throws Exception {
        // The stub's private data is changed before the login starts, so the version the app
        // fetches is 6.0.
        Field data = WebServiceStub.class.getDeclaredField("data");
        data.setAccessible(true);
        JsonObject version = ((JsonObject) data.get(web)).getAsJsonObject("version");
        version.addProperty("major", 6);
        version.addProperty("minor", 0);
        login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        Intent next = nextStarted(login);
        waitFor("the server version", () -> Global.getWebServiceCom().getServerVersion().major == 6);
        launch(ProjectSelectionActivity.class, next);
        waitFor("the status report", () -> !web.received("PUT clients/self/status").isEmpty());
        assertTrue(web.received("POST clients/self/status").isEmpty());
    }

    @Test
    public void unreachableServerReachesProjectListCaller() throws Exception {
        // no web service listens there
        Global.getUser().setServerAddress("127.0.0.2");
        // An array lets the anonymous listener write the code the test reads; 0 means no callback
        // yet.
        final int[] status = {0};
        Global.getWebServiceCom().sendGetProjectList(new TorsadexWebServiceCom.ResultListener() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFailure(Throwable t, int statusCode, String message) {
                status[0] = statusCode;
            }
        });
        // A failure to connect at all must reach the listener as status -1.
        waitFor("the failure", () -> status[0] == -1);
    }

    @Test
    public void forbiddenProjectReachesCallerAsForbiddenAndIsLogged() throws Exception {
        loginToProjects();
        final int[] status = {0};
        // The test expects this user to be refused p-3: a 403 to the listener and a log entry
        // titled Forbidden.
        Global.getWebServiceCom().sendGetProject("p-3", new TorsadexWebServiceCom.ResultListener() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFailure(Throwable t, int statusCode, String message) {
                status[0] = statusCode;
            }
        });
        waitFor("the 403", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The two arrive separately, so the wait needs both the status code and the log
                // entry.
                return status[0] != 0 && !web.received("POST clients/self/log").isEmpty();
            }
        });
        assertEquals(403, status[0]);
        assertTrue(web.received("POST clients/self/log").get(0).contains("\"title\":\"Forbidden\""));
    }

    @Test
    public void logoutButtonOnProjectScreen() throws Exception {
        ProjectSelectionActivity projects = loginToProjects();
        // Read before the click, because logout clears the user's token.
        String token = Global.getUser().token;
        projects.findViewById(R.id.btn_logout).performClick();
        assertLoggedOut(token);
        assertTrue(projects.isFinishing());
    }

    @Test
    public void revokedTokenOnProjectListLogsOut() throws Exception {
        ProjectSelectionActivity projects = loginToProjects();
        String token = Global.getUser().token;
        // The token is revoked while the screen is paused, so the resume sends the next request
        // with a revoked token.
        controller(projects).pause();
        web.revoke(token);
        controller(projects).resume();
        waitFor("the forced logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return projects.isFinishing();
            }
        });
        assertEquals(5, shadowOf(projects).getResultCode());
        assertTrue(Global.getUser().token == null);
        // The login screen receives the same code 5 as the system would deliver it, and must show
        // the logged-out retry dialog.
        shadowOf(login).receiveResult(new Intent(login, ProjectSelectionActivity.class), 5, null);
        assertEquals(login.getString(R.string.logged_out_retry),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void oldProjectIsLeftOutOfTheList() throws Exception {
        // Marking p-2 with access OldProject leaves only p-1 in the list.
        web.project("p-2").addProperty("access", "OldProject");
        loginToProjects();
        assertEquals(1, Global.getUser().listProjects.size());
        assertEquals("p-1", Global.getUser().listProjects.get(0).id);
    }

    @Test
    public void logoutForgetsTheCurrentProject() throws Exception {
        ProjectSelectionActivity projects = loginToProjects();
        Global.getUser().setPreferredProject(Global.getUser().getProject("p-1"));
        String token = Global.getUser().token;
        projects.findViewById(R.id.btn_logout).performClick();
        assertLoggedOut(token);
        assertNull(Global.getUser().getCurrentProject());
    }

    @Test
    public void accountInfoShowsUserAndVersionsAndLogsOut() throws Exception {
        ProjectSelectionActivity projects = loginToProjects();
        projects.findViewById(R.id.infoButton).performClick();
        // The info button's intent is awaited and the account screen launched from it; the fields
        // below must show the web stub's user data and versions.
        UserInfoActivity info = launch(UserInfoActivity.class, nextStarted(projects));
        assertEquals("Kari Nordby", text(info, R.id.currentuser_name));
        assertEquals("kari@nordby.example", text(info, R.id.currentuser_email));
        assertEquals("+47 400 00 001", text(info, R.id.currentuser_phone));
        assertEquals("5.16.0.0", text(info, R.id.server_version));
        assertEquals("6.5.0.202005181239", text(info, R.id.ttv_version));

        String token = Global.getUser().token;
        info.findViewById(R.id.btn_logout).performClick();
        assertLoggedOut(token);
        // The account screen's result code is delivered back to the project screen by hand, and
        // the project screen must then finish too.
        shadowOf(projects).receiveResult(new Intent(projects, UserInfoActivity.class), shadowOf(info).getResultCode(), null);
        assertTrue(projects.isFinishing());
    }

    private static String text(android.app.Activity activity, int id) {
        // The id must name a TextView on that screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
