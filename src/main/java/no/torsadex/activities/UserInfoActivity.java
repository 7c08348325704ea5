/*
 * Shows the current user's name, e-mail and phone together with the server and app versions, and
 * offers logout. The fields are filled in onResume from the global user and web service, so
 * changes made elsewhere appear on return. Logout reports RESULT_USER_LOGGED_OUT to the caller
 * before finishing.
 */
package no.torsadex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import no.torsadex.Global;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Value 1 equals Activity.RESULT_FIRST_USER, the first result code free for app use.
     */
    public static final int RESULT_USER_LOGGED_OUT = 1;
    private Button logoutButton;
    private TextView nameTextView;
    private TextView emailTextView;
    private TextView serverVersionTextView;
    private TextView phoneTextView;

    private TextView versionTextView;

    public UserInfoActivity() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_user_info);

        logoutButton = (Button) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);

        nameTextView = (TextView) findViewById(R.id.currentuser_name);
        emailTextView = (TextView) findViewById(R.id.currentuser_email);
        phoneTextView = (TextView) findViewById(R.id.currentuser_phone);
        serverVersionTextView = (TextView) findViewById(R.id.server_version);
        versionTextView = (TextView) findViewById(R.id.ttv_version);
    }

    @Override
    public void onResume() {
        super.onResume();
        nameTextView.setText(Global.getUser().name);
        emailTextView.setText(Global.getUser().eMail);
        phoneTextView.setText(Global.getUser().phone);
        // getServerVersion() must return non-null here, or toString throws.
        serverVersionTextView.setText(Global.getWebServiceCom().getServerVersion().toString());
        versionTextView.setText(BuildConfig.VERSION_NAME);
    }

    @Override
    public void onClick(final View view) {
        // Compared by reference, since the logout button is the only view given this listener.
        if (view == logoutButton) {
            Global.getUser().logoutUser();
            // Set before finish so the calling activity receives it in onActivityResult.
            setResult(RESULT_USER_LOGGED_OUT);
            finish();
        }
    }

}
