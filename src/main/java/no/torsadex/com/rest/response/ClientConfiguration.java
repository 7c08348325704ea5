package no.torsadex.com.rest.response;

/**
 * Configuration of this client on the web service.
 */
public class ClientConfiguration {

    /**
     * 1 = refresh on pushes from the traffic server, otherwise the app polls.
     */
    public int updateMode;

}
