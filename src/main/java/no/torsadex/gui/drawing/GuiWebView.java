/*
 * Embeds a WebView for a GUI element and loads the element's configured url into it. The
 * constructor normalises that url once and stores the result back in element.url. Loads are not
 * started there: they are deferred through the pendingLoad and loadingUrl flags. updateGuiControl
 * and updateImages start at most one load at a time, onPageFinished and onReceivedError end it,
 * and hideView blanks the page and marks a reload as pending. The WebViewClient lets http(s) pages
 * load normally, re-authenticates once on the invalidtoken scheme, and hands phone, external-app
 * and other schemes to the activity or drops them.
 */
package no.torsadex.gui.drawing;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiPanel;
import no.torsadex.gui.GuiRoot;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.R;

public class GuiWebView extends GuiBaseView {
    private WebView webView;
    private GuiElement element;
    private boolean loadingUrl;
    private boolean pendingLoad;
    private int reauthCount;

    @SuppressLint("SetJavaScriptEnabled")
    public GuiWebView(final GuiBase guiBase) {
        this.guiBase = guiBase;
        element = (GuiElement) this.guiBase;

        // If we are on a potentially swipeable panel, we shouldn't disallow that swipe from happening until we are
        // done messing around in the webview
        GuiBase ancestor = element.parent;
        // Any PAGER panel anywhere up the parent chain turns interception off, not just the direct
        // parent.
        boolean allowIntercept = true;
        while (ancestor != null) {
            if (ancestor instanceof GuiPanel) {
                if (((GuiPanel) ancestor).panelType == GuiPanel.EnumGuiPanelType.PAGER) {
                    allowIntercept = false;
                }
            }
            ancestor = ancestor.parent;
        }

        final boolean finalAllowIntercept = allowIntercept;
        webView = new WebView(this.guiBase.root.guiActivity) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Asking the parents not to intercept keeps them from taking over a gesture that
                // started inside the page.
                if (finalAllowIntercept) {
                    requestDisallowInterceptTouchEvent(true);
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the element has a Pressed or Release state, its actions run and the
                        // event is consumed, so the page never receives it.
                        GuiState state = element.getGuiStateForStateType(GuiState.StateType.Pressed);
                        if (state != null) {
                            element.doActionsForState(state, true);
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        state = element.getGuiStateForStateType(GuiState.StateType.Release);
                        if (state != null) {
                            element.doActionsForState(state, true);
                            return true;
                        }
                        break;
                }

                return super.onTouchEvent(event);
            }

            // This method allows the back key to navigate in webview history
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                // Don't intercept back button when going back would reach about:blank
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                        !isAboutBlank() && this.canGoBack()) {
                    webView.goBack();
                    return true;
                }

                // Other keys go to the page, except back and the keys that the GUI has actions for
                int key = event.getKeyCode();
                GuiRoot root = element.root;
                // Returning false passes the key on to the GUI: always for back, and for any key
                // the root has a down, up or held action for.
                if (key == KeyEvent.KEYCODE_BACK || root != null && (root.getKeyDownAction(key) != null
                        || root.getKeyUpAction(key) != null || root.getKeyHeldAction(key) != null)) {
                    return false;
                }
                return super.dispatchKeyEvent(event);
            }


        };

        // The cache is cleared on every construction, so each view starts without cached pages.
        webView.clearCache(true);
        webView.destroyDrawingCache();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content settings exist only from API 21, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme().toLowerCase();

                if (scheme.equals("http") || scheme.equals("https")) {

                    // A normal page navigation resets the counter, so a later expired token can
                    // trigger one more re-authentication.
                    reauthCount = 0;

                    // Let the webview load http(s) urls itself
                    return false;

                } else if (scheme.equals("invalidtoken")) {

                    // Only one re-authentication runs between resets; a second invalidtoken falls
                    // through to the final return true, and that navigation is dropped.
                    if (reauthCount <= 0) {
                        String redirectUrl = uri.getQueryParameter("ReturnUrl");

                        // Append token information and return to re-authenticate, on the configured page's server
                        Uri parsedUrl = Uri.parse(element.url);
                        Uri.Builder authUrl = new Uri.Builder()
                                .scheme(parsedUrl.getScheme())
                                .authority(parsedUrl.getAuthority())
                                .encodedPath(redirectUrl);

                        // If the return url already carries a token or secret, adding them again
                        // would only repeat the failure, so the navigation is dropped.
                        if (!TextUtils.isEmpty(authUrl.build().getQueryParameter("tokenId")) || !TextUtils.isEmpty(authUrl.build().getQueryParameter("tokenSecret"))) {
                            Debugger.e("webview", "Token or secret already present. Give up");
                        } else {
                            Uri reauthUri = Uri.parse(authUrl.build().toString()).buildUpon()
                                    .appendQueryParameter("tokenId", Global.getUser().token)
                                    .appendQueryParameter("tokenSecret", Global.getUser().secret)
                                    .build();

                            Debugger.e("webview", "Need to reauthenticate against " + authUrl.build().toString());
                            reauthCount++;
                            // The load happens here, and true tells the WebView not to try the
                            // invalidtoken url itself.
                            webView.loadUrl(reauthUri.toString());
                        }

                        return true;
                    }

                } else if (scheme.equals("sip") || scheme.equals("tel") || scheme.equals("callto")) {
                    element.root.getGuiActivity().placePhoneCall(uri);

                    return true;
                } else if (scheme.equals("skype")) {
                    Intent activityIntent = new Intent(
                            Intent.ACTION_VIEW, uri);
                    // The intent targets one fixed external component, and NEW_TASK is set so it
                    // starts in its own task.
                    activityIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        element.root.getGuiActivity().startActivity(activityIntent);
                    } catch (Exception e) {
                        Debugger.e("sip", "No activity found matching " + uri.toString());
                    }

                } else if (scheme.equals("app")) {
                    element.root.getGuiActivity().openExternalApp(uri);
                }

                // Every scheme not handled above, including unknown ones, is consumed here and
                // never loaded by the WebView.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Clearing the flag lets the next updateImages start a new load if one is pending.
                loadingUrl = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Example: an opaque black background 0xFF000000 gives (0xFF000000 ^ 0xFFFFFF) &
                // 0xFFFFFF = 0xFFFFFF, so the text is "#ffffff".
                String invertedColorString = "#" + Integer.toHexString((element.backgroundColor ^ 0xFFFFFF) & 0xFFFFFF);
                String message = Global.getContext().getString(R.string.need_internet_connection, errorCode);

                Debugger.e("webview", "Error loading web page " + failingUrl + ": [" + errorCode + "] [" + description + "]");
                loadingUrl = false;

                String html = String.format("<html><body style='background-color: transparent'><center><font color=%s>%s</font></center></body></html>",
                        invertedColorString, message);

                // The failed page is replaced by an inline message, so the failing url does not
                // stay on screen.
                webView.loadData(html, "text/html", null);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Debugger.e("webview", "SSL error loading " + error.getUrl() + ": " + error.getPrimaryError());
                // The SSL error is only logged here; the decision on the page is left to the
                // default WebViewClient handling.
                super.onReceivedSslError(view, handler, error);
            }

        });

        contentView = this.webView;

        String url = element.url;
        if (!TextUtils.isEmpty(url)
                && !url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) {
            url = "http://" + url;
        }
        url = Utils.replaceUrlTokens(url);
        // Example: with element width 300, <WIDTH> becomes 285; <HEIGHT> is the full element
        // height.
        url = url.replace("<WIDTH>", String.format("%d", element.w - 15));
        url = url.replace("<HEIGHT>", String.format("%d", element.h));

        try {
            URL parsedUrl = new URL(url);
            // URI quotes every '%': the escapes the url already has are turned back
            element.url = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
                    parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef()).
                    toURL().toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
        } catch (MalformedURLException e) {
            Debugger.e("webview", "Malformed url " + url + ": " + e);
            // A null url makes updateImages skip every load for this view.
            element.url = null;
        } catch (URISyntaxException e) {
            Debugger.e("webview", "URI syntax exception " + url + ": " + e);
            element.url = null;
        }

        // Only the flag is set, so the page is first fetched when updateImages runs.
        pendingLoad = true;
    }

    @Override
    public void updateGuiControl() {
        // Each GUI refresh asks for a fresh load, which starts at once unless one is still in
        // progress.
        pendingLoad = true;
        updateImages();
    }

    @Override
    public void updateImages() {
        // The guard allows one load in flight; a request made while loading is dropped, because
        // pendingLoad is cleared here and only set again by updateGuiControl or hideView.
        if (!TextUtils.isEmpty(element.url) && !loadingUrl && pendingLoad) {
            loadingUrl = true;
            pendingLoad = false;
            reauthCount = 0;

            // Posting puts the load on the view's message queue instead of running it inside the
            // current call.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // History is cleared before each load, so back navigation never returns to
                    // pages from an earlier load.
                    webView.clearHistory();
                    webView.loadUrl(element.url);
                }
            });
        }
    }

    @Override
    public void showView() {
        super.showView();

        if (webView != null) {
            // This id marks the shown web view; hideView clears it so only a visible one carries
            // it.
            webView.setId(R.id.visible_webview);
        }
    }

    @Override
    public void hideView() {
        super.hideView();

        if (webView != null) {
            webView.setId(View.NO_ID);
            loadingUrl = false;
            pendingLoad = true;
            // Loading about:blank leaves the old page; with pendingLoad set, the next updateImages
            // reloads the configured url.
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Returns true only when the history entry just before the current one was opened as
     * about:blank, so dispatchKeyEvent does not go back onto the blank page.
     */
    private boolean isAboutBlank() {
        WebBackForwardList history = webView.copyBackForwardList();
        if (history.getSize() <= 1 || history.getCurrentIndex() <= 0) {
            return false;
        }

        if (history.getItemAtIndex(history.getCurrentIndex() - 1) == null) {
            return false;
        }

        return "about:blank".equals(history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl());
    }
}
