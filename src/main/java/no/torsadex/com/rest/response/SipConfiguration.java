package no.torsadex.com.rest.response;

/**
 * SIP account details of this client.
 */
public class SipConfiguration {

    public String username;
    public String userId;
    public String password;
    public String domain;
    public String proxy;

}
