/*
 * Plain field holder for a login request: target server, credentials or token, name and location.
 */
package no.torsadex.data;

public class LoginPacketJson {

    public boolean login;
    public String server;
    
    public String username;
    public String password;
    public String token;
    
    public String name;
    public String location;
    
}
