package no.torsadex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import no.torsadex.Debugger;
import no.torsadex.Global;

public class FullScreenWebActivity extends BaseActivity {

    public final static String EXTRA_DISMISS_ON_TOUCH = "dismissOnTouch";
    public final static String EXTRA_KEEP_SCREEN_ON = "keepScreenOn";
    public final static String EXTRA_MAC ="mac";
    public final static String EXTRA_ERRMESSAGE = "errMessage";

    public static final int RESULT_HOMECONTROL_USER_ADDED = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_TORSADEX_PROJECT_MOVED = 3;

    private WebView webView;
    private int reauthAttempts; // reauthentication attempts since the last http(s) load
    private String startAuthority; // authority of the page this activity was opened with

    private boolean keepScreenOn;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        keepScreenOn = intent.getBooleanExtra(EXTRA_KEEP_SCREEN_ON, false);

        String startUrl = intent.getDataString();
        startAuthority = Uri.parse(startUrl == null ? Global.DEFAULT_SERVER : startUrl).getAuthority();

        if (intent.getBooleanExtra(EXTRA_DISMISS_ON_TOUCH, false)) {
            // Dismiss browser on touch
            webView = new WebView(this) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    finish();
                    return true;
                }
            };
        } else {
            // Regular fullscreen browser
            webView = new WebView(this);
        }
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) {
                    reauthAttempts = 0;
                    return false;
                } else if (scheme.equals("invalidtoken") && (reauthAttempts <= 0)) {
                    // HomeControl webpage wants us to reauthenticate with tokenId and tokenSecret
                    // invalidtoken://login/?ReturnUrl=%2F{ProjectID}&tokenId={ProjectID}&CodeList=..
                    String orgUrl = uri.getQueryParameter("ReturnUrl");
                    String currentUrl = view.getUrl();
                    Uri baseUri = Uri.parse(currentUrl == null ? Global.DEFAULT_SERVER : currentUrl);
                    if (currentUrl != null) {
                        String baseAuthority = baseUri.getAuthority();
                        if (baseAuthority == null || !baseAuthority.equalsIgnoreCase(startAuthority)) {
                            Debugger.e("fsweb", "Reauthentication requested by another host. Give up");
                            return true;
                        }
                    }
                    Uri newUri = new Uri.Builder()
                            .scheme(baseUri.getScheme())
                            .authority(baseUri.getAuthority())
                            .encodedPath(orgUrl).build();

                    if (TextUtils.isEmpty(newUri.getQueryParameter("tokenId")) && TextUtils.isEmpty(newUri.getQueryParameter("tokenSecret"))) {
                        String tokenReAuthUrl = Uri.parse(newUri.toString())
                                .buildUpon()
                                .appendQueryParameter("tokenId", Global.getUser().token)
                                .appendQueryParameter("tokenSecret", Global.getUser().secret)
                                .build().toString();

                        Debugger.e("fsweb", "Need to reauthenticate against " + newUri);
                        reauthAttempts++;
                        webView.loadUrl(tokenReAuthUrl);
                    } else {
                        // Already tried the above. Try nothing instead
                        Debugger.e("fsweb", "Token or secret already present. Give up");
                        return true;
                    }
                    return true;
                } else if (uri.getScheme().equals("callback")) {
                    // URL like this:
                    // callback://user/?cmd=registrationComplete \
                    // &token={tokenId from the user manager, or session token used by the app} \
                    // &secret={secret from the user manager, or session secret used by the app}
                    String status = null;
                    String token = null;
                    String secret = null;
                    String server = null;

                    if (uri.isHierarchical()) {
                        status = uri.getQueryParameter("cmd");
                        token = uri.getQueryParameter("token");
                        secret = uri.getQueryParameter("secret");
                        server = uri.getQueryParameter("server");
                    }

                    if ("registrationComplete".equalsIgnoreCase(status)) {
                        int ret = Activity.RESULT_OK;

                        if (!TextUtils.isEmpty(token) && TextUtils.isEmpty(Global.getUser().token) &&
                                !TextUtils.isEmpty(secret) && TextUtils.isEmpty(Global.getUser().secret) &&
                                !TextUtils.isEmpty(server)) {
                            Global.getUser().token = token;
                            Global.getUser().secret = secret;
                            Global.getUser().setServerAddress(server);
                            ret = RESULT_HOMECONTROL_USER_ADDED;
                        }
                        setResult(ret);
                        finish();
                    } else if ("projectMoved".equalsIgnoreCase(status)) {
                        if (!TextUtils.isEmpty(token) && TextUtils.isEmpty(Global.getUser().token) &&
                                !TextUtils.isEmpty(secret) && TextUtils.isEmpty(Global.getUser().secret) &&
                                !TextUtils.isEmpty(server)) {

                            Global.getUser().token = token;
                            Global.getUser().secret = secret;
                            Global.getUser().setServerAddress(server);
                        }
                        String mac = uri.getQueryParameter("mac");
                        if (!TextUtils.isEmpty(mac)) {
                            Intent data = new Intent();
                            data.putExtra(FullScreenWebActivity.EXTRA_MAC, mac);
                            setResult(RESULT_TORSADEX_PROJECT_MOVED, data);
                        } else {
                            setResult(RESULT_TORSADEX_PROJECT_MOVED);
                        }
                        finish();
                    } else if ("registrationAborted".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status)) {
                        final String code = uri.getQueryParameter("code");
                        int err = 0;
                        try {
                            err = Integer.parseInt(code);
                        } catch (Exception ex) {
                            Debugger.e("fsweb", "Couldn't parse error code " + uri.getQueryParameter("code"));
                        }
                        if (err == 0) {
                            setResult(RESULT_CANCELED);
                        } else {
                            final String message = uri.getQueryParameter("message");
                            Intent data = new Intent();
                            data.putExtra(FullScreenWebActivity.EXTRA_ERRMESSAGE, message);

                            setResult(RESULT_ERROR, data);
                        }
                        finish();
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView);
        webView.loadUrl(intent.getDataString());
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }

        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

}
