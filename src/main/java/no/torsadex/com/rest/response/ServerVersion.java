/*
 * The response of getServerVersion, holding the four numeric parts of the version.
 */
package no.torsadex.com.rest.response;

/**
 * The version of the web service.
 */
public class ServerVersion {

    public int major;
    public int minor;
    public int build;
    public int revision;

    public ServerVersion(int major, int minor, int build, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build + "." + revision;
    }

}
