/*
 * Shows a still webcam image that is fetched again every refreshRate seconds through the shared
 * OkHttp client and drawn stretched to the view's bounds. startRefreshTask schedules a recurring
 * download on the GuiRoot, decodes each response into a bitmap and posts every view change to the
 * UI thread. stopRefreshTask cancels that task. When visibility toggling is enabled, the view is
 * shown after a successful fetch and hidden after an HTTP error or I/O failure.
 */
package no.torsadex.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.gui.GuiRoot;

public class StillImageCamView extends AppCompatImageView {

    final static String TAG = "StillImageCamView";

    BitmapFactory.Options decodeOptions;
    BitmapFactory.Options boundsOptions;
    ScheduledFuture refreshTask;
    String url;
    int refreshRate;
    boolean visibilityEnabled;

    /**
     * refreshRate is in seconds. visibility turns on the show-on-success, hide-on-failure
     * behaviour.
     */
    public StillImageCamView(String uri, int refreshRate, boolean visibility) {

        super (Global.getContext());

        this.url = uri;

        this.refreshRate = refreshRate;

        visibilityEnabled = visibility;

        decodeOptions = new BitmapFactory.Options ();
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inMutable = true;

        boundsOptions = new BitmapFactory.Options ();
        boundsOptions.inJustDecodeBounds = true;

        // FIT_XY stretches the image to fill the view, ignoring its aspect ratio.
        setScaleType (ScaleType.FIT_XY);
    }

    public void startRefreshTask(final GuiRoot guiRoot) {

        // A second call while a task is still scheduled does nothing, so repeated calls never
        // stack downloads. After stopRefreshTask the cancelled task reports done and a new one can
        // start.
        if (refreshTask == null || refreshTask.isDone()) {

            refreshTask = guiRoot.scheduleRecurringTask(new Runnable() {
                public void run() {

                    try {

                        Request.Builder requestBuilder = new Request.Builder ();
                        // A URL of the form torsadex-<url> has the prefix stripped and is sent
                        // with the service token as the Authorization header. Any other URL is
                        // requested as it is, without that header.
                        if (url.startsWith("torsadex-"))
                            requestBuilder.url(url.substring("torsadex-".length())).addHeader ("Authorization", Global.getWebServiceCom().getTokenHeader());
                        else
                            requestBuilder.url(url);

                        Call call = Global.getWebServiceCom().getHttpClient().newCall(requestBuilder.build());
                        // execute blocks until the response arrives, so everything that touches
                        // the view is posted to the UI thread rather than done here.
                        final Response response = call.execute();

                        // 204 (no content) responses are skipped
                        if (response.isSuccessful() &&
                                response.body() != null &&
                                response.code() != 204 ) {

                            if (visibilityEnabled)
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        StillImageCamView.this.setVisibility(ImageView.VISIBLE);
                                        StillImageCamView.this.invalidate();
                                    }
                                } );

                            // Read the data and parse into a Bitmap
                            byte[] bytes = response.body().bytes();
                            if (bytes != null) {
                                // If the bytes are not a decodable image, decodeByteArray returns
                                // null and the previous image stays on screen.
                                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap != null) {
                                    post(new Runnable ()
                                    {
                                        @Override
                                        public void run ()
                                        {
                                            setImageBitmap (bitmap);
                                            invalidate();
                                        }
                                    });
                                }
                            }

                            if (guiRoot != null) {
                                // Views are drawn on the UI thread only, not beside its own pass
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        guiRoot.drawView();
                                    }
                                });
                            }

                        } else if (!response.isSuccessful()) {

                            // Only non-2xx codes reach this branch, which hides the view and logs
                            // the code. A 204 falls through both branches, leaving the last image
                            // and the visibility as they were.
                            if (visibilityEnabled)
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setVisibility(ImageView.INVISIBLE);
                                        invalidate();
                                    }
                                });

                            Debugger.e(TAG, "HTTP warning opening webcam: " + response.code());
                        }
                    } catch (IOException e) {
                        // Connection failures also post a telemetry message on every failed
                        // attempt, so an unreachable camera sends one each refresh period.
                        if (visibilityEnabled)
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(ImageView.INVISIBLE);
                                    invalidate();
                                }
                            });

                        Debugger.e(TAG, "failed to open uri " + url + ", " + e.getMessage());
                        TelemetryMessage message = new TelemetryMessage("Display Image", "Failed to open URI " + url + ", " + e.getMessage() + ".", null);
                        Global.getWebServiceCom().postTelemetry(message);
                    }
                }
            }, 0, refreshRate, TimeUnit.SECONDS);
        }
    }

    /**
     * cancel(true) interrupts a download in progress. The field is kept, and its done state lets
     * startRefreshTask schedule again.
     */
    public void stopRefreshTask () {

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
    }
}
