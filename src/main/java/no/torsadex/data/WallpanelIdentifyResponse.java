/*
 * Builds a wall panel's identity reply: the constructor records a MAC address, an IPv4 address and
 * the local time, and getResponseString puts them in one tag-like string. debugMessage has an
 * empty body, so its messages are discarded.
 */
package no.torsadex.data;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

public class WallpanelIdentifyResponse {

	public String mac;
	public String ip;
	public String time;

	public WallpanelIdentifyResponse() {
		setIpAndMAC();
		time = getTime();
	}

	public void setIpAndMAC() {
		try {
			// Each non-loopback IPv4 address overwrites the previous one, so the last one found
			// sets both ip and mac, and that mac belongs to that address's interface.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							mac = byteToHexString(intf.getHardwareAddress());

							ip = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			debugMessage("Could not get IP address: " + e.getMessage() + ".");
		}
	}

	public String byteToHexString(final byte[] bytes) {

		final StringBuilder ret = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			ret.append(String.format("%02x", bytes[i]));
		}
		// The bytes are written as upper-case hex and joined with colons, for example
		// 0A:1B:2C:3D:4E:5F. Anything that is not exactly six bytes fails the pattern and returns
		// null.
		String hex = ret.toString().toUpperCase();
		
		String res = "";
		for (int i = 0; i < hex.length(); i+=2) {
			res = res + hex.substring(i, i+2);
			if (i+2<hex.length()) {
				res = res + ":";
			}
		}
		
		if (res.matches("([0-9A-F]{2}:){5}([0-9A-F]{2})")) {
			return res;
		}
		else return null;
	}

	public String getTime() {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		// Date.toString renders the time in the device's default time zone.
		return date.toString();
	}

	public String getResponseString() {
		String res = "<wallpanel mac=" + mac + " ip=" + ip + " time='" + time + "'>";
		debugMessage("Should id with this: " + res);
		return res;
	}

	public void debugMessage(String msg) {
	}
}
