/*
 * Shows back, home and recents soft keys in a floating system-alert window, then starts the first
 * home-screen activity from another package, so the keys stay on screen over that launcher. A tap
 * on a key reaches buttonClicked, which sends the matching global action through the running
 * SoftkeyService, or opens accessibility settings when no service instance exists. The overlay
 * view is kept in a field so onDestroy can take it down. A long press on back removes it sooner
 * and finishes the activity.
 */
package no.torsadex.activities;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.services.SoftkeyService;
import no.torsadex.smartly.R;

/**
 * Activity that shows an overlay of soft keys and hands the home screen on to another launcher.
 */
public class SoftkeyActivity extends Activity {

    /**
     * Holds the overlay only after the window manager accepted it, otherwise null; onDestroy
     * checks it and its parent before removing.
     */
    private ViewGroup overlay;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Wrap-content system-alert window that takes no focus and lets touches outside its
            // bounds reach the apps below; the translucent format keeps the layout's transparency.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;

            // Taken from the application context; onDestroy looks up the window manager the same
            // way to remove the view.
            final WindowManager windowManager = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE));


            // Inflated with no parent because addView attaches it to its own window.
            final ViewGroup layout = (ViewGroup) this.getLayoutInflater().inflate(R.layout.softkeys, null);

            windowManager.addView(layout, params);
            // Assigned only after addView returns, so a failed add leaves the field null and
            // onDestroy skips removal.
            overlay = layout;

            // A long press on the back key removes the overlay
            final View closer = layout.findViewById(R.id.btn_back);
            if (closer != null) {
                closer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        windowManager.removeView(layout);
                        SoftkeyActivity.this.finish();
                        // Returning true consumes the long press, so the back key's normal click
                        // handling does not also run.
                        return true;
                    }
                });
            }

        } catch (final Exception e) {
            // overlay could not be shown; continue with the home screen hand-over
        }
        // Runs whether or not the overlay was added, since the catch above swallows every
        // exception.
        launchOtherHomeActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay holds this activity, so it goes with it unless a long press removed it.
        if (overlay != null && overlay.getParent() != null) {
            ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).removeView(overlay);
        }
    }


    /**
     * Handle button clicks
     *
     * @param view clicked button
     */
    public void buttonClicked(final View view) {
        // A null instance means the accessibility service is not running, so no global action can
        // be sent.
        final SoftkeyService softkeyService = SoftkeyService.getInstance();
        if (softkeyService == null) {
            try {
                Toast.makeText(this, getString(R.string.softkey_info, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
                // Sends the user to the system accessibility settings to turn the service on; any
                // failure is only printed and the tap is dropped.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return;
        }
        int btnId = AccessibilityService.GLOBAL_ACTION_BACK;
        if (view.getId() == R.id.btn_back) {
            btnId = AccessibilityService.GLOBAL_ACTION_BACK;
        } else if (view.getId() == R.id.btn_home) {
            btnId = AccessibilityService.GLOBAL_ACTION_HOME;
        } else if (view.getId() == R.id.btn_recents) {
            btnId = AccessibilityService.GLOBAL_ACTION_RECENTS;
        } else {
            // Any view other than the three keys maps to -1, which the check below filters out, so
            // such taps do nothing.
            btnId = -1;
        }


        if (SoftkeyService.getInstance() != null && btnId >= 0) {
            SoftkeyService.getInstance().performGlobalAction(btnId);
        }
    }

    /**
     * Launches the first home activity that does not belong to this package.
     */
    private void launchOtherHomeActivity() {

        // Finds every activity that answers the MAIN/HOME intent; flag 0 adds no extra filtering.
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> homeActivities = pm.queryIntentActivities(
                homeIntent, 0);
        if (homeActivities != null) {
            for (final ResolveInfo info : homeActivities) {

                try {
                    // Entries from this app's own package are skipped so it never relaunches
                    // itself, and the first other entry in the returned order wins. With results
                    // [this app, launcher A, launcher B], launcher A is started and the method
                    // returns.
                    if (!getPackageName().equals(info.activityInfo.packageName)) {
                        final Intent launchIntent = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_HOME)
                                .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        return;
                    }
                } catch (final Throwable t) {
                    Debugger.e("softkey", "Error " + t);
                    t.printStackTrace();
                }
            }
        }
    }
}
