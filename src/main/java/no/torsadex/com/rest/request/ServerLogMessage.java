/*
 * Carries a level, a title and a body for logServer. The constructor sets all three, and the
 * fields stay public and writable.
 */
package no.torsadex.com.rest.request;

import no.torsadex.com.TorsadexWebServiceCom;

/**
 * A log entry sent to the web service.
 */
public class ServerLogMessage {

    public TorsadexWebServiceCom.ServerLogLevel level;
    public String title;
    public String body;

    public ServerLogMessage(TorsadexWebServiceCom.ServerLogLevel level, String title, String body) {
        this.level = level;
        this.title = title;
        this.body = body;
    }

}
