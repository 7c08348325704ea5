/*
 * Checks that a platform update is installed through the recovery system. The update is flagged by
 * platformUpdate in the software description the web service returns. After logging in, the
 * manager checks the version and reports a platform update. Installation is then started on a
 * package file the test sets. Every state or progress callback is recorded and the whole sequence
 * is compared.
 */
package no.torsadex.firmwareupdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.torsadex.StandInTest;
import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.stubs.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareManagerTest extends StandInTest {

    @Test
    public void platformZipGoesToTheRecoverySystem() throws Exception {
        web.software().addProperty("platformUpdate", true);
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        nextStarted(login);
        FirmwareManager manager = new FirmwareManager(login);
        final List<String> messages = new ArrayList<>();
        manager.setListener(new FirmwareManager.StateChangeListener() {
            @Override
            public void onStateOrProgress(int message, int error, Object info) {
                // Each callback is recorded as "message/error", so one list comparison checks
                // order and values together.
                messages.add(message + "/" + error);
            }
        });
        manager.startCheckingVersion();
        assertTrue(manager.isPlatformUpdate());

        // Downloaded, the package would be in /cache/update.zip, which this host lacks; it is
        // handed to the recovery system, which checks its signature first: the stand-in's has none
        manager.upgradePackageFile = new File(WebServiceStub.DATA, "software/smartly-6.6.0.apk");
        manager.startInstallUpgradePackage();
        // The full list is compared, so any extra, missing or reordered callback fails the test.
        assertEquals(Arrays.asList("1/0", "3/0", "5/0", "3/5"), messages);
    }
}
