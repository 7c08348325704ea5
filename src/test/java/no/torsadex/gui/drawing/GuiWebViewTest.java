package no.torsadex.gui.drawing;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.torsadex.Global;
import no.torsadex.MediaStandInTest;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.activities.Gui2Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp")
public class GuiWebViewTest extends MediaStandInTest {

    static String redirect(String html) {
        Matcher m = Pattern.compile("url=(invalidtoken://[^\"]+)").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    @Test
    public void webpageSignsInAgainAndItsLinksOpenAppsAndCalls() throws Exception {
        final Gui2Activity gui = openMediaPanel();
        final WebView page = (WebView) view(gui, "web_pictures");
        waitFor("the page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("http://127.0.0.1/welfareapp/pictures/slideshow?album=hall&title=Hall%20pictures&width=565&height=150", url);

        // The page wants a token: invalidtoken:// reloads it with the user's
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, redirect(fetch(url))));
        String signedIn = shadowOf(page).getLastLoadedUrl();
        assertEquals(url + "&tokenId=" + Global.getUser().token + "&tokenSecret=" + Global.getUser().secret, signedIn);
        String html = fetch(signedIn);
        assertTrue(html.contains(">hall 1<"));

        // Each link of the page, tapped
        List<Intent> started = new ArrayList<>();
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (link.find()) {
            assertTrue(client.shouldOverrideUrlLoading(page, link.group(1)));
            started.add(shadowOf(gui).getNextStartedActivity());
        }
        assertEquals(new ComponentName(gui, FullScreenWebActivity.class), started.get(0).getComponent());
        assertEquals("http://127.0.0.1/welfareapp/pictures/slideshow?album=hall&tokenId=" + Global.getUser().token
                + "&tokenSecret=" + Global.getUser().secret, started.get(0).getDataString());
        assertTrue(started.get(0).getBooleanExtra("keepScreenOn", false) && started.get(0).getBooleanExtra("dismissOnTouch", false));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.get(1).getAction());
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, started.get(2).getData());
        assertEquals("http://127.0.0.1/welfareapp/pictures/slideshow", started.get(3).getDataString());
        assertEquals("tel:+4740000003", started.get(4).getDataString());
        assertEquals(Intent.ACTION_VIEW, started.get(4).getAction());
        assertEquals("com.skype.raider", started.get(5).getComponent().getPackageName());
        assertEquals("skype:ola.lund?call", started.get(5).getDataString());
    }

    @Test
    public void aPageOfAnotherServerThatAsksForATokenIsAnsweredByTheConfiguredServer() throws Exception {
        final Gui2Activity gui = openMediaPanel();
        final WebView page = (WebView) view(gui, "web_pictures");
        waitFor("the page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // The user follows a link to the album under the server's other name
        String other = "http://localhost/welfareapp/pictures/slideshow?album=hall";
        page.loadUrl(other);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect(fetch(other))));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1/welfareapp/pictures/slideshow?album=hall&tokenId="));
    }

    @Test
    public void urlTextsShowPlainTextAndTheZonePropertyFetchedWithTheToken() throws Exception {
        final Gui2Activity gui = openMediaPanel();
        float temperature = new float[]{-3.5f, 1.2f, 4.6f, 0.4f}[Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6];
        final String outdoor = String.format(Locale.US, "Lund %.1f °C", temperature);
        waitFor("the outdoor text", () -> outdoor.equals(String.valueOf(text(view(gui, "txt_outdoor")))));
        waitFor("the garage text", () -> "Closed".equals(String.valueOf(text(view(gui, "txt_garage")))));
        assertEquals(1, web.received("GET zoneproperties/garage-door").size());
    }
}
