/*
 * Holds one handle; a list of these is the body of putPushNotificationToken.
 */
package no.torsadex.com.rest.request;

/**
 * A push notification (GCM) handle registered with the web service.
 */
public class PushNotificationToken {

    public String handle;

    public PushNotificationToken() {
    }

}
