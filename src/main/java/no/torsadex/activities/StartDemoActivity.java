/*
 * Starts the demo mode. A tap on the demo container marks the button selected, shows a progress
 * dialog that a touch outside cannot dismiss, switches the global user to the demo user and asks
 * the web service for that user's data. On success the returned user is merged into the global
 * user and project selection opens. On failure a toast is shown and the button is deselected. The
 * dialog field is shared with onDestroy, which dismisses the dialog if the activity ends while
 * loading.
 */
package no.torsadex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;

import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.User;
import no.torsadex.smartly.R;

public class StartDemoActivity extends BaseActivity {

    ProgressDialog progressDialog;
    ImageButton demoButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_demoactivity);
        demoButton = ((ImageButton) findViewById(R.id.btn_goto_demo));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (demoButton != null) {
            // Clears the selected look on every return, for example after backing out of project
            // selection, because the success path leaves it selected.
            demoButton.setSelected(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void startDemoClicked(final View button) {
        // Only the container id reacts; the handler receives the container view, not demoButton
        // itself.
        if (button.getId() == R.id.container_goto_demo) {

            if (demoButton != null) {
                demoButton.setSelected(true);
            }

            progressDialog = ProgressDialog.show(StartDemoActivity.this, getString(R.string.demo_button), getString(R.string.demo_loading_projects), true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The global user is switched to the demo user before the request is sent.
            Global.getUser().initDemoUser();

            Global.getWebServiceCom().sendGetUserData(new TorsadexWebServiceCom.ResultListener() {
                @Override
                public void onSuccess(@NonNull Object result) {
                    // The listener delivers an Object, so the result is cast to User here.
                    final User user = (User)result;

                    Global.getUser().updateFrom(user, false);
                    if (progressDialog != null) {
                        // Checked because onDestroy may already have dismissed the dialog.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // This activity stays on the back stack, so pressing back returns here and
                    // onResume clears the selection.
                    final Intent intent = new Intent(StartDemoActivity.this, ProjectSelectionActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onFailure(Throwable throwable, int errorCode, String errorText) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    makeLongToast(getString(R.string.demo_load_failed));
                    if (demoButton != null) {
                        demoButton.setSelected(false);
                    }
                }
            });
        }
    }
}
