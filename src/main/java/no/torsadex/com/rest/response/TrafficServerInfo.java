package no.torsadex.com.rest.response;

/**
 * A traffic server the panel can connect to.
 */
public class TrafficServerInfo {

    public String hostAddress;

}
