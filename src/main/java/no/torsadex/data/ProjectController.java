/*
 * Holds one controller of a project as read from the web service, with its network addresses,
 * serial data, master flag and licence expiry.
 */
package no.torsadex.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class ProjectController implements Serializable {

	private static final long serialVersionUID = 6809786121746173928L;

    /**
     * Each field accepts its long JSON key as an alternate, so both "controllerId" and "id" fill
     * this one.
     */
    @Expose
    @SerializedName(alternate = { "controllerId" }, value = "id")
	public String id = "";
    @Expose
    @SerializedName(alternate = { "macAddress" }, value = "mac")
	public String mac = "";
    @Expose
    @SerializedName(alternate = { "serialNumber" }, value = "sn")
	public String sn = "";
    @Expose
    @SerializedName(alternate = { "trafficServerHostAddress" }, value = "trafficServer")
	public String trafficServer = "";
    @Expose
    @SerializedName("localIp")
	public String localIp = "";
    @Expose
    @SerializedName("publicIp")
	public String publicIp = "";
    @Expose
	public String lastReportTime = "";
    /**
     * Defaults to true, so a controller whose JSON omits the flag counts as master when Gson
     * builds it through the no-argument constructor.
     */
    @Expose
	public boolean master = true;
    
    @Expose
    @SerializedName("licenseExpireTimeLocal")
    public Date licenceExpires;

   /**
    * Private, so instances come only from reflection-based deserialization.
    */
   private ProjectController() {
		
	}
	
	/**
	 * Leaves out the master flag and licence expiry.
	 */
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ProjectController [");
        sb.append("id=").append(id);
        sb.append(", mac=").append(mac);
        sb.append(", sn=").append(sn);
        sb.append(", trafficServer=").append(trafficServer);
        sb.append(", localIp=").append(localIp);
        sb.append(", publicIp=").append(publicIp);
        sb.append(", lastReportTime=").append(lastReportTime);
        sb.append("]");
        return sb.toString();
    }
	

}
