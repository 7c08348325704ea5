package no.torsadex.handlers;

import android.content.Context;

/**
 * Stub handler without SIP credential support.
 */
public class SipCredentialsHandler {
    /**
     * Returns a new object on each call; no state is shared.
     */
    public static SipCredentialsHandler getInstance(Context c) {
        return new SipCredentialsHandler();
    }

    public void loginUser(String sipAccountWithDomain, String password, String first, String last) {
        // Does nothing.
    }

    public void logoutUser(boolean eraseOldData) {
        // Does nothing.
    }
}
