package no.torsadex.activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import no.torsadex.ControllerStandInTest;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.data.Message;
import no.torsadex.handlers.MessageHandler;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.StreamUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends ControllerStandInTest {

    /** The message list is a singleton read once; Robolectric keeps it between tests. */
    @Before
    public void forgetMessages() throws Exception {
        Field instance = MessageHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next use build a new handler, so messages from an
        // earlier test are not carried over.
        instance.set(null, null);
    }

    @Test
    public void alertIsShownAndMarkedReadWhenClosed() throws Exception {
        openGui();
        controller.send("WFM {\"messageId\":\"m1\",\"sender\":\"SorbyCtrl\",\"subject\":\"Dinner\",\"body\":\"Dinner at six\","
                + "\"creationTimeUtc\":\"2026-05-01 10:00:00\",\"expiryTimeUtc\":\"2099-01-01 00:00:00\"}");
        MessageActivity message = shown();
        assertEquals("Dinner", text(message, R.id.message_subject));
        assertEquals("SorbyCtrl", text(message, R.id.message_sender));
        assertEquals("Dinner at six", text(message, R.id.message_body));

        message.findViewById(R.id.message_ok).performClick();
        assertTrue(message.isFinishing());
        // Read back from the file rather than from the handler, so the test proves the read flag
        // was written out.
        String stored = StreamUtility.streamToString(Global.getFh().readFromFile(FileHandler.FileName.MESSAGELIST, null));
        assertTrue(stored, stored.contains("\"messageId\":\"m1\"") && stored.contains("\"readByUser\":true"));
    }

    @Test
    public void calendarReminderIsShownAheadOfTheEvent() throws Exception {
        openGui();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 630000 ms is 10.5 minutes ahead, inside the 15-minute reminder offset, so the reminder
        // is due at once; the 10.5 minutes show as 10 in the body.
        long begin = System.currentTimeMillis() + 630000;
        controller.send("WFSI BEGIN");
        controller.send("WFSI ADD{\"scheduleItemId\":\"e1\",\"title\":\"Dentist\",\"description\":\"Bring card\",\"beginTimeUtc\":\""
                + utc.format(new Date(begin)) + "\",\"endTimeUtc\":\"" + utc.format(new Date(begin + 3600000))
                + "\",\"reminderOffsetMins\":15,\"type\":0}");
        controller.send("WFSI END");
        MessageActivity reminder = shown();
        assertEquals("Dentist", text(reminder, R.id.message_subject));
        assertEquals("Reminder: Bring card in 10 minutes", text(reminder, R.id.message_body));
    }

    @Test
    public void messageDatedInAnotherFormIsShown() throws Exception {
        openGui();
        // The creation time uses the ISO form with T and Z, instead of the space-separated form of
        // the other messages.
        controller.send("WFM {\"messageId\":\"m2\",\"subject\":\"Post\",\"creationTimeUtc\":\"2026-05-01T10:00:00Z\"}");
        assertEquals("Post", text(shown(), R.id.message_subject));
    }

    @Test
    public void weeklyEventStartingInThreeWeeksGivesNoReminderNow() throws Exception {
        openGui();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 21 days ahead, far beyond the 15-minute offset. The recurrence spec is a JSON string
        // nested inside the item's JSON, hence the escaped quotes.
        long begin = System.currentTimeMillis() + 21 * 86400000L;
        controller.send("WFSI ADD{\"scheduleItemId\":\"e2\",\"title\":\"Gym\",\"beginTimeUtc\":\"" + utc.format(new Date(begin))
                + "\",\"endTimeUtc\":\"" + utc.format(new Date(begin + 3600000)) + "\",\"reminderOffsetMins\":15,\"type\":0,"
                + "\"recurrenceSpec\":\"{\\\"Weekly\\\":{\\\"RecurrenceEvery\\\":1,\\\"DaysOfWeek\\\":[0,1,2,3,4,5,6]}}\"}");
        controller.send("WFM {\"messageId\":\"m3\",\"subject\":\"Dinner\",\"creationTimeUtc\":\"2026-05-01 10:00:00\"}");
        assertEquals("Dinner", text(shown(), R.id.message_subject));
        // After the message screen nothing else has been started, so no reminder came for the
        // weekly event.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void spokenTextReachesTheSpeechServiceWhole() {
        Message message = new Message("m4");
        message.setPlaySpeech(true);
        message.setSubject("Weather");
        message.setBody("Rain ~ tonight");
        String text = Uri.parse(message.getBodySoundUri()).getQueryParameter("text");
        // The text parameter is Base64 of subject and body joined by a colon and a space, and the
        // tilde must come back unchanged.
        assertEquals("Weather: Rain ~ tonight", new String(Base64.decode(text, Base64.DEFAULT)));
    }

    private static MessageActivity shown() throws Exception {
        // Takes the next activity the application started, waiting until there is one, and builds
        // it through setup.
        Intent intent = waitFor("a message", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private static String text(MessageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
