package no.torsadex.activities;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.torsadex.Global;
import no.torsadex.StandInTest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    @Test
    public void loginOpensProjectScreen() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        Intent next = nextStarted(login);
        assertEquals(ProjectSelectionActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("user " + Global.getUser().name + " " + Global.getUser().token + " " + web.received("POST clients/self/telemetry"));
    }
}
