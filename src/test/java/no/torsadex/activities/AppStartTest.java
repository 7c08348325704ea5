/*
 * Starts the app as the launcher would and checks its first screen: the application object is
 * Main, the package's launch intent names the login screen, and once built that screen is the one
 * Global holds as current and shows the login form with the server field already filled.
 */
package no.torsadex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.torsadex.Global;
import no.torsadex.StandInTest;
import no.torsadex.smartly.Main;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StandInTest {

    @Test
    public void launcherOpensLoginFormThroughMainAndGlobal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Main);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TorsadexLoginActivity.class.getName(), launch.getComponent().getClassName());

        // The screen is built from the launcher's own intent rather than a hand-made one, so the
        // manifest entry is what gets tested.
        Activity login = launch(TorsadexLoginActivity.class, launch);
        assertSame(login, Global.getCurrentActivity());
        assertEquals(Global.DEFAULT_SERVER, ((android.widget.EditText) login.findViewById(R.id.edt_server)).getText().toString());
        for (int id : new int[]{R.id.edt_location, R.id.edt_username, R.id.edt_password, R.id.edt_device_name}) {
            assertNotNull(login.findViewById(id));
        }
        assertEquals(app.getString(R.string.login), ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }
}
