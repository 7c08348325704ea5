/*
 * A common activity base that keeps Global's current-activity pointer in step with resume and
 * pause, and offers UI helpers that any thread may call. Toasts, the progress indicator and
 * screenshots are all moved to the UI thread through runOnUiThread. The progress indicator and its
 * timeout live in two fields that only the UI thread touches, and each new show closes the
 * previous one first. The other helpers start activities by intent, lock the orientation or
 * restyle fonts.
 */
package no.torsadex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.smartly.utils.ResourceCache;

/**
 * Base of the app's activities. The resumed one is Global's current activity.
 */
public class BaseActivity extends Activity {

    /**
     * Bound to the main looper, so delayed timeouts run on the UI thread, where the progress
     * fields are read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while an indicator is showing; it is cleared together with progressTimeout in
     * closeProgressToast.
     */
    private ProgressDialog progressToast;
    private Runnable progressTimeout;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed activity overwrites the pointer, so the last one resumed wins.
        Global.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears only its own entry. If another activity has already set itself, this pause leaves
        // that one in place.
        if (Global.getCurrentActivity() == this) {
            Global.setCurrentActivity(null);
        }
    }

    /**
     * Gives every TextView under view the app's font, bold where it was bold.
     */
    public static void overrideFonts(View view) {
        // Groups are searched recursively, TextView subclasses such as Button and EditText are
        // restyled, and all other views are left alone.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFonts(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeface = textView.getTypeface();
            // A null typeface counts as regular. Only boldness carries over; italic is lost.
            boolean bold = typeface != null && typeface.isBold();
            textView.setTypeface(ResourceCache.getInstance().getFont(bold ? ResourceCache.FontWeight.BOLD : ResourceCache.FontWeight.REGULAR));
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        // A fresh object is filled on each call, so callers may keep or change it.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * @param orientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; any other
     *                    value unlocks the orientation
     */
    public void lockOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * May be called from any thread.
     */
    public void makeLongToast(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    /**
     * May be called from any thread.
     */
    public void showToast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    private void toast(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, duration).show();
            }
        });
    }

    /**
     * Shows a progress indicator until hideProgressToast is called. If that doesn't happen
     * within timeoutMs, the indicator is closed and onTimeout runs on the UI thread. May be
     * called from any thread.
     */
    public void showProgressToast(final String text, final long timeoutMs, final Runnable onTimeout) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any indicator already showing is closed and its timeout cancelled first. A
                // second call therefore replaces rather than stacks, and the old onTimeout never
                // runs.
                closeProgressToast();
                // The two true arguments make the dialog indeterminate and cancelable by the user.
                progressToast = ProgressDialog.show(BaseActivity.this, null, text, true, true);
                progressTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // Closing first clears both fields, so a later hideProgressToast finds
                        // nothing to close.
                        closeProgressToast();
                        // onTimeout must be non-null whenever the timeout can fire, or this throws
                        // on the UI thread.
                        onTimeout.run();
                    }
                };
                // The timeout counts from when this runs on the UI thread, not from when
                // showProgressToast was called.
                handler.postDelayed(progressTimeout, timeoutMs);
            }
        });
    }

    /**
     * Closes the progress indicator and cancels its timeout. May be called from any thread.
     */
    public void hideProgressToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressToast();
            }
        });
    }

    private void closeProgressToast() {
        if (progressTimeout != null) {
            // The callback is removed before the dialog is dismissed, so a hidden indicator's
            // onTimeout can no longer fire.
            handler.removeCallbacks(progressTimeout);
            progressTimeout = null;
        }
        if (progressToast != null) {
            progressToast.dismiss();
            progressToast = null;
        }
    }

    /**
     * Draws the window into a PNG. Only the whole window can be captured, so display is not
     * used (-1 means the whole screen). May be called from any thread.
     *
     * @return the PNG bytes, or null on failure
     */
    public byte[] takeScreenshot(int display) {
        // The view must be drawn on the UI thread, so the capture runs there as a FutureTask while
        // the calling thread waits for its result.
        FutureTask<Bitmap> drawTask = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                View view = getWindow().getDecorView();
                // A zero width or height, as before layout, makes createBitmap throw. get rethrows
                // this wrapped, and the method returns null.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                return bitmap;
            }
        });
        // When called on the UI thread, runOnUiThread runs the task at once, so the get below does
        // not wait forever.
        runOnUiThread(drawTask);
        try {
            Bitmap bitmap = drawTask.get();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compression and recycling run on the calling thread. The quality of 100 has no
            // effect on lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            Debugger.e(e, "Couldn't take screenshot");
            return null;
        }
    }

    public void placePhoneCall(Uri uri) {
        try {
            // Only a missing matching activity is caught, and the user then sees a long toast.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Debugger.e("call", "No app to call " + uri);
            makeLongToast("No app found to call " + uri);
        }
    }

    /**
     * Opens the default browser without a page.
     */
    public void openBrowser() {
        // If no browser handles this, ActivityNotFoundException reaches the caller, unlike in
        // placePhoneCall.
        startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
    }

    /**
     * The settings button of the login and project screens (android:onClick in their layouts).
     */
    public void onSettingsClicked(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void openBrowserWithUrl(String url) {
        // Uri.parse does not validate the URL. If no app handles it, this throws
        // ActivityNotFoundException to the caller.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
