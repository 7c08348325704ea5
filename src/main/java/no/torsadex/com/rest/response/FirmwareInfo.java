/*
 * The response of getLatestSoftwareVersion. Apart from the public status, the fields are private
 * and have no setters, so only deserialization fills them and code reads them through the getters.
 * The boolean getters report whether an update should be made, whether it is forced and whether it
 * is a platform update.
 */
package no.torsadex.com.rest.response;

/**
 * The latest firmware or app version available for this panel.
 */
public class FirmwareInfo {

    /**
     * 8 = no update available.
     */
    public int status;

    private String version;
    private String firmwareLocation;
    private long fileSize;
    private boolean shouldUpdate;
    private boolean forceUpdate;
    private boolean platformUpdate;

    public FirmwareInfo() {
    }

    public String getVersion() {
        return version;
    }

    public String getFirmwareLocation() {
        return firmwareLocation;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean shouldUpdate() {
        return shouldUpdate;
    }

    public boolean forceUpdate() {
        return forceUpdate;
    }

    public boolean isPlatformUpdate() {
        return platformUpdate;
    }

}
