/*
 * Plain field holder pairing a server with a token and its secret.
 */
package no.torsadex.data;

public class LoginTokenPacketJson {
    
    public String server;
    
    public String token;
    public String secret;   
    
}
