/*
 * Shows a profile-mismatch page over a running Gui2Activity. The last constructed instance is
 * exposed through a static getter, and a static flag tells whether it is started, so other code
 * can find and close it. onProfileMatch simply closes the page. goToSystemPage shuts down
 * Gui2Activity with a cancelled result and brings project selection to the front.
 */
package no.torsadex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import no.torsadex.Global;
import no.torsadex.com.rest.request.TelemetryPageView;
import no.torsadex.smartly.R;

public class ProfileMismatchActivity extends Activity {

    /**
     * Set in the constructor and never cleared, so it can still point to an instance that has
     * finished.
     */
    private static ProfileMismatchActivity currentInstance;
    /**
     * Set in onStart and cleared in onStop, so it is false while the page is stopped but not yet
     * destroyed.
     */
    public static boolean active = false; // true while the activity is started

    public ProfileMismatchActivity() {
        currentInstance = this;
    }

    public static ProfileMismatchActivity getInstance() {
        return currentInstance;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_mismatch);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends a page view on every resume, not only on the first display.
        Global.getWebServiceCom().postTelemetryPageView(new TelemetryPageView("Profile Mismatch", "/Gui2Activity/ProfileMismatchActivity"));
    }

    public void onProfileMatch() {
        this.finish();
    }

    /**
     * Shuts down the running Gui2Activity and returns to the project selection.
     */
    public void goToSystemPage(View view) {

        Gui2Activity gui2Activity = Gui2Activity.getInstance();
        if(gui2Activity != null) {
            // The GUI screen is cancelled before navigating, so its caller receives
            // RESULT_CANCELED.
            gui2Activity.shutDownActivity(RESULT_CANCELED);
        }

        Intent navigateHome = new Intent(this, ProjectSelectionActivity.class);
        // Brings an existing project selection instance forward instead of stacking a new one.
        navigateHome.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(navigateHome);
        finish();

    }
}
