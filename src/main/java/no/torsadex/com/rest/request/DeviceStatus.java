/*
 * Its public fields form the body of createToken, putStatus and postStatus. Fields left unset keep
 * the Java defaults: null, 0 or false.
 */
package no.torsadex.com.rest.request;

/**
 * Device information sent when a token is created and when the panel reports its status.
 */
public class DeviceStatus {

    public String clientStoreApplicationId;
    public String deviceName;
    public String deviceId;
    public String deviceModel;
    public String deviceOsVersion;
    public String deviceType;
    public String clientType;
    public String clientVersion;
    public String currentGui;
    public int batteryPercent;
    public boolean isCharging;
    public String currentWifiNetwork;
    public String localIp;

    public DeviceStatus() {
    }

}
