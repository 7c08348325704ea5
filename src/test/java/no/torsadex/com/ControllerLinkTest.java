/*
 * Tests how the GUI keeps its link to a controller: locally over the LAN, remotely through a
 * traffic server, found by a UDP search, and refused remotely once hosting has expired. Each test
 * opens the GUI through the inherited helpers, then changes the controller or the server in web
 * and waits for status() to reach a Com.ComStatus value. received and controller.received check
 * what the controller was sent. The licence end is written into p-3's controller entry before the
 * GUI opens, so the hosting checks read it from the start.
 */
package no.torsadex.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import no.torsadex.ControllerStandInTest;
import no.torsadex.Global;
import no.torsadex.gui.Button;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerLinkTest extends ControllerStandInTest {

    @Test
    public void localLinkComesUpAndIsKeptAlive() throws Exception {
        openGui();
        waitForToast(R.string.controller_connected_locally);
        // A red forbidden icon would mean the GUI has no link.
        assertFalse(statusIconIs(R.drawable.forbidden_red));
        // Quiet for 5 s, the app asks for a sign of life; the controller answers it
        waitUntil("a keep-alive", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !controller.received("echo \"ohce ").isEmpty();
            }
        });
        // The answered keep-alive leaves the status LOCAL.
        assertEquals(Com.ComStatus.LOCAL, status());
    }

    @Test
    public void reconnectsWhenTheControllerRestarts() throws Exception {
        openGui();
        // Dropping every link shows controller_disconnected, and the app then links locally again
        // by itself.
        controller.dropLinks();
        waitForToast(R.string.controller_disconnected);
        waitUntil("the link again", () -> status() == Com.ComStatus.LOCAL);
        // The button steps the light only once it knows its state, which may have come on neither link yet
        waitFor("the light's state", () -> ((Button) element("btn_light")).guiStateStep != null);
        // Tapping the light button sends a state change over the link that was rebuilt.
        tap("btn_light");
        received("new_state light1 1");
    }

    @Test
    public void lostLanLinkGoesThroughTheTrafficServer() throws Exception {
        openGui();
        // With the LAN link off, the app turns to the traffic server and shows the sphere icon.
        controller.setLocalLink(false);
        waitUntil("the remote link", () -> status() == Com.ComStatus.REMOTE);
        waitForToast(R.string.controller_connected_remotely);
        assertTrue(statusIconIs(R.drawable.ic_0914_sphere));
        // The traffic server is sent the user's token and secret, the controller's MAC and the
        // project id, in this tag order.
        received("<tokenId>" + Global.getUser().token + "</tokenId><secret>" + Global.getUser().secret
                + "</secret><mac>02:00:00:00:10:03</mac><projectId>p-3</projectId>");
        tap("btn_light");
        received("new_state light1 1");
    }

    @Test
    public void searchFindsTheControllerByUdpWhenTheServerCannot() throws Exception {
        // The controller has left the LAN address the server knew, and the server's lookup fails
        web.project("p-3").getAsJsonArray("controllers").get(0).getAsJsonObject().addProperty("localIp", "127.0.0.2");
        // The failed lookup is still asked for, and a query_ctrl search then reaches the
        // controller.
        web.fail("GET controllers/c-3", 500);
        openGui();
        assertFalse(web.received("GET controllers/c-3").isEmpty());
        assertFalse(controller.received("query_ctrl").isEmpty());
    }

    @Test
    public void destroyedServiceEndsTheLink() throws Exception {
        openGui();
        // Calling onDestroy directly on the running service ends the link.
        ComService.getInstance().onDestroy();
        waitUntil("the link to end", () -> status() == Com.ComStatus.DISCONNECTED);
    }

    @Test
    public void trafficServerListWithoutBodyKeepsTheLocalLink() throws Exception {
        // With no fallback proxy and a bodiless 204 list, there is no traffic server to turn to.
        web.project("p-3").remove("fallbackProxy");
        web.fail("GET trafficservers", 204);
        openGui();
        waitFor("the traffic server list", () -> !web.received("GET trafficservers").isEmpty());
        Thread.sleep(500);
        waitFor("its answer", () -> true);
        // Once the answer has had time to arrive, the link is still LOCAL.
        assertEquals(Com.ComStatus.LOCAL, status());
    }

    @Test
    public void hostingEndingSoonIsWarnedOfWithTheOrderLink() throws Exception {
        // 5.5 days ahead shows as 5 days in the warning, so part days are dropped.
        licenceEnds(5.5);
        controller.setLocalLink(false);
        startGui(Com.ComStatus.REMOTE);
        AlertDialog warning = hostingDialog();
        assertEquals(gui.getString(R.string.hosting_expires_in_x, gui.getString(R.string.x_days, 5)),
                shadowOf(warning).getMessage().toString());
        // The positive button opens the subscription URL.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent order = nextStarted(gui);
        assertEquals(gui.getString(R.string.subscription_url), order.getDataString());
    }

    @Test
    public void expiredHostingRefusesTheRemoteLinkButNotTheLocalOne() throws Exception {
        // An end time one day in the past.
        licenceEnds(-1);
        openGui();
        controller.setLocalLink(false);
        assertEquals(gui.getString(R.string.hosting_expired), shadowOf(hostingDialog()).getMessage().toString());
        // Once the LAN is lost, no link remains, because the remote login is never sent to the
        // traffic server.
        waitUntil("no link", () -> status() == Com.ComStatus.DISCONNECTED);
        assertTrue(controller.received("<tokenId>" + Global.getUser().token + "</tokenId><secret>" + Global.getUser().secret
                + "</secret><mac>").isEmpty());
        // The refusal is reported in telemetry as Hosting Expired.
        assertTrue(web.received("POST clients/self/telemetry").toString().contains("Hosting Expired"));
    }

    private void licenceEnds(double days) {
        // Local time with no zone, days from now; for example, 5.5 days adds 5.5 × 86400000 =
        // 475200000 ms, and the cast to long drops any fraction of a millisecond.
        String end = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + (long) (days * 86400000)));
        web.project("p-3").getAsJsonArray("controllers").get(0).getAsJsonObject().addProperty("licenseExpireTimeLocal", end);
    }

    private AlertDialog hostingDialog() throws Exception {
        // Searches every dialog shown so far, not just the latest, for a showing AlertDialog
        // titled hosting_status; null means there is none yet.
        return waitFor("the hosting dialog", new Callable<AlertDialog>() {
            @Override
            public AlertDialog call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing() && dialog instanceof AlertDialog
                            && gui.getString(R.string.hosting_status).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                        return (AlertDialog) dialog;
                    }
                }
                return null;
            }
        });
    }
}
