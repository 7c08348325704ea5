/*
 * Checks the media panel's buttons on an opened GUI. The pictures button opens a full-screen web
 * screen that signs in again on an invalid-token redirect and closes with an error result on a
 * callback link. A local-only page is refused on a remote link, and a slideshow keeps the screen
 * on until touched. The call, chat and web buttons start outside apps, or say so when none can
 * take them.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.torsadex.Global;
import no.torsadex.MediaStandInTest;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media panel's buttons: full-screen web, the browser, chat and calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class MediaActionsTest extends MediaStandInTest {

    @Test
    public void openWebViewSignsInAgainAndItsCallbackClosesWithTheResult() throws Exception {
        Gui2Activity gui = openMediaPanel();
        tap(view(gui, "btn_pictures"));
        Intent intent = nextStarted(gui);
        assertEquals(FullScreenWebActivity.class.getName(), intent.getComponent().getClassName());
        String url = "http://127.0.0.1/welfareapp/pictures/slideshow?album=garden";
        assertEquals(url, intent.getDataString());

        FullScreenWebActivity full = Robolectric.buildActivity(FullScreenWebActivity.class, intent).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        Matcher redirect = Pattern.compile("url=(invalidtoken://[^\"]+)").matcher(fetch(url));
        assertTrue(redirect.find());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The web client claims the invalidtoken link and reloads the same page with the user's
        // token id and secret appended as query parameters.
        assertTrue(client.shouldOverrideUrlLoading(page, redirect.group(1)));
        String signedIn = shadowOf(page).getLastLoadedUrl();
        assertEquals(url + "&tokenId=" + Global.getUser().token + "&tokenSecret=" + Global.getUser().secret, signedIn);
        assertTrue(fetch(signedIn).contains(">garden 1<"));

        // A callback link with cmd=error closes the screen. Its message goes back URL-decoded in
        // the result, so the %20 arrives as a space.
        assertTrue(client.shouldOverrideUrlLoading(page, "callback://user/?cmd=error&code=7&message=No%20pictures"));
        assertTrue(full.isFinishing());
        assertEquals(FullScreenWebActivity.RESULT_ERROR, shadowOf(full).getResultCode());
        assertEquals("No pictures", shadowOf(full).getResultIntent().getStringExtra(FullScreenWebActivity.EXTRA_ERRMESSAGE));
    }

    @Test
    public void localPageOnRemoteLinkIsRefusedAndSlideshowStaysOnUntilTouched() throws Exception {
        Gui2Activity gui = openMediaPanel();
        tap(view(gui, "btn_camweb"));
        // Nothing is started, and an alert explains that a local connection is needed.
        assertNull(shadowOf(gui).getNextStartedActivity());
        assertEquals(gui.getString(R.string.need_local_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        gui.openExternalApp(android.net.Uri.parse("app://slideshow?album=hall"));
        FullScreenWebActivity slideshow = Robolectric.buildActivity(FullScreenWebActivity.class, nextStarted(gui)).setup().get();
        assertTrue((slideshow.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A tap on the web view itself ends the slideshow.
        tap(((android.view.ViewGroup) slideshow.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(slideshow.isFinishing());
    }

    @Test
    public void callChatAndWebButtonsStartTheirApps() throws Exception {
        Gui2Activity gui = openMediaPanel();
        tap(view(gui, "btn_call"));
        Intent call = nextStarted(gui);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("sip:gate@127.0.0.1", call.getDataString());

        tap(view(gui, "btn_chat"));
        Intent chat = nextStarted(gui);
        // The chat intent names a fixed package and activity, and carries the contact in its data
        // URI.
        assertEquals("com.skype.raider/com.skype.raider.Main", chat.getComponent().flattenToString());
        assertEquals("skype:ola.lund?chat", chat.getDataString());

        tap(view(gui, "btn_web"));
        assertEquals("http://127.0.0.1/welfareapp/pictures/slideshow", nextStarted(gui).getDataString());
    }

    @Test
    public void callWithNoAppToTakeItSaysSo() throws Exception {
        Gui2Activity gui = openMediaPanel();
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // app's handling of a missing app is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(view(gui, "btn_call"));
        assertNull(shadowOf(gui).getNextStartedActivity());
        assertEquals("No app found to call sip:gate@127.0.0.1", ShadowToast.getTextOfLatestToast());
        // The chat button likewise starts nothing when no app can take it.
        tap(view(gui, "btn_chat"));
        assertNull(shadowOf(gui).getNextStartedActivity());
    }
}
