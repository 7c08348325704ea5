package no.torsadex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the TorsadexLoginActivity when started as the root of its task, then
 * closes either way.
 */
public class NotificationHandlerActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If other activities are below it in the task, finishing returns to them instead of
        // opening login.
        if (isTaskRoot()) {
            Intent intent = new Intent(getApplicationContext(),TorsadexLoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }
}
