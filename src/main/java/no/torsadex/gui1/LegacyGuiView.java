/*
 * A WebView that shows an HTML GUI and connects it to native code through a script object
 * registered as "NativeApp". Script calls from native code are queued in pendingJs and run only
 * after the page reports "ready" through GeneralMsg. Until then they accumulate. The page reports
 * each page change through NavToPage, which keeps a stack of (main, sub) level pairs; canGoBack
 * and goBack use that stack to send the page back by calling its navigation functions. Loading a
 * non-javascript URL starts a new, empty stack. Other bridge methods send commands to ComService,
 * request weather updates, place an MJPEG camera view over the page, or open a full-screen web
 * activity.
 */
package no.torsadex.gui1;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Stack;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.com.ControllerCommand;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;

/**
 * Specialized web viewer for rendering the GUI
 */
@SuppressLint("SetJavaScriptEnabled")
public class LegacyGuiView extends WebView {
    /**
     * Set true by GeneralMsg("ready"). While it is false, sendJavascriptCmds leaves every queued
     * call in pendingJs.
     */
    public boolean bHtmlProjectReady = false;

    private final String mimeType = "text/html";
    private final String encoding = "utf-8";
    /**
     * Visited (mainLvlId, subLvlId) pages, with the current page on top. It is null until the
     * first loadUrl, and each non-javascript loadUrl replaces it with an empty stack.
     */
    Stack<Pair<Integer, Integer>> navHistory;
    /**
     * Script calls waiting to run, added by processTcpCmd and sendJavaScript and emptied by the
     * flush in sendJavascriptCmds.
     */
    private ArrayList<String> pendingJs = new ArrayList<String>();
    private LegacyGuiActivity activity;

    @SuppressLint("SetJavaScriptEnabled")
    public LegacyGuiView(LegacyGuiActivity p_activity) {
        super(p_activity);
        activity = p_activity;

        setBackgroundColor(Color.BLACK);
        // Exposes WebViewScriptInterface to page script as the global NativeApp. On API 17 and
        // later, only its @JavascriptInterface methods are callable.
        addJavascriptInterface(new WebViewScriptInterface(), "NativeApp");
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http content inside https pages. The setter only exists from API 21, hence
            // the version check.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(false);

        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks each console message as handled, so the default handler
                // does not log it.
                return true;
            }
        });

        setWebViewClient(new WebViewClient() {

            @Override
            public void onScaleChanged(WebView webView, float oldScale, float newScale) {
                // Any scale change is answered with a zoom out, which together with the disabled
                // zoom settings above keeps the page at its overview scale.
                webView.zoomOut();
            }
        });

        // To avoid double tap zoom on buttons (lagging)
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });
        // Pass all touch events to GestureDetector listener
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The detector returns true only for gestures its listener consumes, here double
                // taps, so those never reach the WebView; all other touches return false and are
                // handled normally.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Will disable hardware acceleration if running in the Android emulator.
        if (Build.FINGERPRINT.startsWith("generic") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Script URLs from the pre-KitKat path in sendJavascriptCmds also pass through here, so
        // they must keep the history; only real page loads reset it.
        if (!url.startsWith("javascript:")) {
            navHistory = new Stack<Pair<Integer, Integer>>();
        }
        super.loadUrl(url);
    }

    public void processTcpCmd(String tcpCmd) {
        // Quote the command so it cannot break out of the JavaScript string literal
        pendingJs.add("ProcessCommandFromNativeApp(" + JSONObject.quote(tcpCmd) + ");");
        sendJavascriptCmds();
    }

    public void sendJavaScript(String p_cmd) {
        pendingJs.add(p_cmd);
        sendJavascriptCmds();
    }

    public void sendJavascriptCmds() {
        // The flush is posted to the view's message queue so the script calls run on the UI
        // thread. If the page is not ready yet, the runnable does nothing and the queue waits for
        // the flush that GeneralMsg triggers.
        post(new Runnable() {
            public void run() {
                if (bHtmlProjectReady) {
                    for (int i = 0; i < pendingJs.size(); i++) {
                        String cmd = pendingJs.get(i);
                        // evaluateJavascript exists from API 19. Older versions run the script
                        // through a javascript: URL, which loadUrl above lets through without
                        // touching the history.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            evaluateJavascript(cmd, null);
                        } else {
                            loadUrl("javascript:" + cmd);
                        }
                    }
                    // Cleared after the loop, so each queued call runs once.
                    pendingJs.clear();
                }
            }
        });
    }

    @Override
    public boolean canGoBack() {
        // The top entry is the current page, so at least one more entry is needed to have
        // somewhere to go back to.
        return navHistory!=null && navHistory.size()>1;
    }

    @Override
    public void goBack() {
        // Pops the current page and asks the script to show the new top without pushing anything.
        // For example, [(0,0),(2,1),(3,4)] pops (3,4) and calls navJumpToPage(2, 1), while
        // [(0,0),(2,1)] drops to one entry and calls navJumpToHome().
        if (canGoBack()) {
            navHistory.pop();
            Pair<Integer, Integer> backTo = navHistory.peek();
            if (navHistory.size()==1) {
                sendJavaScript("navJumpToHome()");
            } else {
                sendJavaScript("navJumpToPage("+backTo.first+", "+backTo.second+")");
            }
        }
    }

    /**
     * Methods called from page script through the NativeApp object. WebView runs them on a
     * background thread, not the UI thread, which is why view changes here go through
     * runOnUiThread.
     */
    class WebViewScriptInterface {
        WebViewScriptInterface() {
        }

        /**
         * Sends a command from the web GUI to the controller.
         */
        @JavascriptInterface
        public void SendCmd(String tcpCmd) {
            // Without a connection the command is only logged and dropped; nothing keeps it to
            // send later.
            if (ComService.getInstance().isConnected()) {
                ControllerCommand command = new ControllerCommand(tcpCmd);
                ComService.getInstance().sendCommand(command);
            } else {
                Debugger.e("gui1", "WebView - WebViewScriptInterface - Could not send cmd from Javascript, Com not connected. Cmd=" + tcpCmd);
            }
        }

        @JavascriptInterface
        public void NavToPage(int mainLvlId, int subLvlId) {
            // Leaving a page always removes any camera view placed over it.
            activity.removeMjpegView();
            boolean landscape = getWidth() > getHeight();
            Pair<Integer, Integer> page = new Pair<Integer, Integer>(mainLvlId, subLvlId);
            // (0,0) in landscape, or (-1,-1) in any orientation, empties the history, so this page
            // becomes the only entry and canGoBack turns false.
            if ((landscape && page.first == 0 && page.second == 0) || (page.first == -1 && page.second == -1)) {
                navHistory.clear();
            }
            // A page already in the stack is removed together with everything above it before
            // being pushed again. For example, [(0,0),(2,1),(3,4)] plus NavToPage(2,1) becomes
            // [(0,0),(2,1)]; Pair compares its Integer values, so equal pairs match.
            int existingIndex = navHistory.indexOf(page);
            if (existingIndex >= 0) {
                navHistory.subList(existingIndex, navHistory.size()).clear();
            }
            navHistory.push(page);
        }

        @JavascriptInterface
        public void GeneralMsg(String message) {
            // Only "ready" is acted on; any other message is ignored. Becoming ready runs
            // everything queued so far.
            if (message.equals("ready")) {
                bHtmlProjectReady = true;
                sendJavascriptCmds();
            }
        }

        /**
         * Called from the web GUI to request weather data for a card.
         */
        @JavascriptInterface
        public void GetWatherData(String tempURL, String cardId, String location, String hoursAhead) {
            // Defaults to 0 hours when hoursAhead is not an integer. For example, "3" gives 3,
            // while "abc" or null is logged and gives 0.
            int hrFuture = 0;
            try {
                hrFuture = Integer.parseInt(hoursAhead);
            } catch (NumberFormatException e) {
                Debugger.e("gui1", "Unable to parse no. of hours into the future");
            }

            activity.updateElement(cardId, location, hrFuture);
        }

        @JavascriptInterface
        public void StartCamera(String name, String url, int xPos, int yPos, int width, int height, int mainLevel, int subLevel) {
            // Before Honeycomb the page's values are scaled by the screen density and rounded. For
            // example, 100 at density 1.5 gives (int)150.5, which is 150.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                xPos = (int) (xPos * activity.getDisplayMetrics().density
                        + 0.5f);
                yPos = (int) (yPos
                        * activity.getDisplayMetrics().density + 0.5f);
                width = (int) (width
                        * activity.getDisplayMetrics().density + 0.5f);
                height = (int) (height
                        * activity.getDisplayMetrics().density + 0.5f);
            }

            // The previous camera view is removed before its replacement is created and stored in
            // activity.mjpegView.
            activity.removeMjpegView();

            activity.mjpegView = new MjpegView(activity);
            activity.mjpegView.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
            activity.mjpegView.setVideoURI(url);

            final RelativeLayout.LayoutParams lp;
            // All-zero geometry selects automatic placement sized from the container.
            if (xPos == 0 && yPos == 0 && width == 0 && height == 0) {
                if (activity.container.getWidth() > activity.container.getHeight()) {
                    // * Center camera in landscape mode.
                    int h = activity.container.getHeight();
                    // Landscape uses the full container height with 4:3 width; for example, a
                    // height of 600 gives a width of 798.
                    int w = Math.round(h * 1.33f);
                    lp = new RelativeLayout.LayoutParams(w, h);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    // * Position right at the bottom of the only card in portrait mode.
                    activity.mjpegView.setDrawRotated(true);
                    // Portrait uses the full width, a height of 1.33 times that width, and a
                    // rotated image. The top margin is half the extra height the container has
                    // over the web view; for example, 1280 and 1000 give 140.
                    int w = activity.container.getWidth();
                    int h = Math.round(w * 1.33f);

                    lp = new RelativeLayout.LayoutParams(w, h);
                    lp.setMargins(0, (activity.container.getHeight() - activity.webView.getHeight())/2, 0, 0);
                }
            } else {
                lp = new RelativeLayout.LayoutParams(width, height);
                // The page's x is shifted by half the extra width the container has over the web
                // view. For example, a 1280-wide container, a 1000-wide web view and xPos 50 give
                // a left margin of 190.
                lp.setMargins(xPos + (activity.container.getWidth() - activity.webView.getWidth())/2, yPos, 0, 0);
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.container.addView(activity.mjpegView, lp);
                }
            });
        }

        @JavascriptInterface
        public void OpenWebView(String url) {
            if (TextUtils.isEmpty(url)) {
                Debugger.e("gui1", "Empty url supplied to openWebView");
            } else if (url.contains("<local>") && !ComService.getInstance().isLocalConnection()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogBoxFactory.okDialog(Global.getCurrentActivity(), android.R.string.dialog_alert_title, R.string.need_local_connection).show();
                    }
                });
            } else {
                // Tokens in the URL are replaced, then the URL is passed as the intent's data to
                // FullScreenWebActivity.
                url = Utils.replaceUrlTokens(url);
                Intent intent = new Intent(Global.getContext(), FullScreenWebActivity.class);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        }
        @JavascriptInterface
        public void BlockShortId(String tempArg) {
        }
    }

}
