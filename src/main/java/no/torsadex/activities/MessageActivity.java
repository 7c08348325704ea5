package no.torsadex.activities;

import android.app.Activity;

/**
 * Adds nothing to Activity beyond the EXTRA_MESSAGE key constant.
 */
public class MessageActivity extends Activity {
    public static final String EXTRA_MESSAGE = "";
}
