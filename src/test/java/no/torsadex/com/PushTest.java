/*
 * Follows push messaging from login to a tapped notification. Logging in starts the registration
 * intent service, and running it sends the push token to the web service with PUT
 * clients/self/pushnotificationtokens. A push handed to the listener service then posts a
 * notification. Its content intent opens NotificationHandlerActivity, which starts the login
 * activity. Each step uses the intent or notification produced by the step before it, so the order
 * is fixed.
 */
package no.torsadex.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import no.torsadex.StandInTest;
import no.torsadex.activities.NotificationHandlerActivity;
import no.torsadex.activities.TorsadexLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {

    @Test
    public void loginRegistersForPushAndPushOpensLogin() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        // Takes the activity started by the login, so the next started item examined is the
        // service.
        nextStarted(login);
        Intent registration = shadowOf(login).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the captured intent is handled
        // here directly.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).handleIntent();
        String sent = waitFor("the push token", new Callable<String>() {
            @Override
            public String call() {
                // Returns null until the first PUT is recorded, then that request's body.
                return web.received("PUT clients/self/pushnotificationtokens").isEmpty() ? null
                        : web.received("PUT clients/self/pushnotificationtokens").get(0);
            }
        });
        // The first entry's handle starts with the configured sender id and a colon.
        assertTrue(sent, sent.startsWith("[{\"handle\":\"YOUR_GCM_SENDER_ID:"));

        Intent push = new Intent().putExtra("from", "/topics/global").putExtra("message", "Door left open");
        // The extras give the sender topic and the text; startCommand passes flags 0 and start id
        // 1.
        Robolectric.buildService(TorsadexGcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The listener posts the notification with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Door left open", shadowOf(notification).getContentText().toString());

        // The intent saved in the content PendingIntent is the one a tap would send.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationHandlerActivity.class.getName(), tapped.getComponent().getClassName());
        NotificationHandlerActivity handler = launch(NotificationHandlerActivity.class, tapped);
        assertEquals(TorsadexLoginActivity.class.getName(), nextStarted(handler).getComponent().getClassName());
    }
}
