/*
 * Caches text fetched from registered URLs so GUI elements can show live values. Callers register
 * URLs with addUrl, updateStrings later fetches each one and stores the result, and
 * getStringForUrl reads the cached text. The GUI bases passed to updateStrings are refreshed
 * whenever a stored text changes. freeInstance drops the singleton, and the next getInstance then
 * creates a new, empty cache.
 */
package no.torsadex.handlers;

import android.support.annotation.NonNull;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.GetZonePropResult;
import no.torsadex.gui.GuiBase;

import org.simpleframework.xml.core.Persister;

public class UrlMatchIdHandler {
    private static UrlMatchIdHandler instance;

    /**
     * Keys are the URLs as registered, before token replacement; a null value means nothing has
     * been fetched yet.
     */
    private HashMap<String, String> stringsByUrl = new HashMap<>();

    private UrlMatchIdHandler() {
    }

    public static UrlMatchIdHandler getInstance() {
        if (instance == null) {
            instance = new UrlMatchIdHandler();
        }

        return instance;
    }

    public static void freeInstance() {
        instance = null;
    }

    public void updateStrings(@NonNull ArrayList<GuiBase> visibleBases) {
        // Each fetch uses execute, which blocks the calling thread until the response arrives.
        for (String url : stringsByUrl.keySet()) {
            String resolvedUrl = Utils.replaceUrlTokens(url);
            String newText = null;
            String body = null;
            try {
                Request.Builder builder = new Request.Builder();
                // After the prefix is removed, the rest is used as the request URL and is sent
                // with the Authorization token header; URLs without the prefix are sent without
                // that header.
                if (resolvedUrl.startsWith("torsadex-")) {
                    // Drops the "torsadex-" prefix; the remainder must be a full URL, sent with the
                    // token header.
                    resolvedUrl = resolvedUrl.substring("torsadex-".length());
                    builder.addHeader("Authorization", Global.getWebServiceCom().getTokenHeader());
                }

                Request request = builder.url(resolvedUrl).build();

                Response response = Global.getWebServiceCom().getHttpClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    Debugger.e("urlmatchid", "HTTP error fetching string from " + resolvedUrl + ": " + response.code());
                    return;
                }

                body = response.body().string();

                try {
                    // An XML body is read as a zone property result, and only a result code of 0
                    // yields text; any other body is used as the text unchanged.
                    if (body.startsWith("<?xml")) {
                        Persister persister = new Persister();
                        GetZonePropResult result = persister.read(GetZonePropResult.class, body);
                        if (result != null) {
                            if (result.getResultCode() == 0) {
                                newText = result.getTextValue();
                            } else {
                                Debugger.e("urlmatchid", "Zone property result code " + result.getResultCode());
                            }
                        }
                    } else {
                        newText = body;
                    }
                } catch (Exception e) {
                    Debugger.e("urlmatchid", "Couldn't deserialize response. Exception=" + e.getMessage() + ", string=" + body);
                }
            } catch (Exception e) {
                Debugger.e("urlmatchid", "Couldn't deserialize response. Exception=" + e.getMessage() + ", string=" + body);
            }

            String oldText = stringsByUrl.get(url);
            // A failed or unchanged fetch keeps the previous text and triggers no refresh.
            if (newText != null && !newText.equals(oldText)) {
                // Replacing the value of an existing key does not change the map's structure, so
                // iteration over its key set can continue.
                stringsByUrl.put(url, newText);

                // Refresh all given GUI elements
                for (GuiBase base : visibleBases) {
                    // Each changed URL triggers its own refresh of all given bases.
                    base.sendRefresh();
                }
            }
        }
    }

    public int numberOfUrls() {
        return stringsByUrl.size();
    }

    public void addUrl(String url) {
        // Adding a URL again resets its cached text to null until the next update.
        stringsByUrl.put(url, null);
    }

    public String getStringForUrl(String url) {
        return stringsByUrl.get(url);
    }
}
