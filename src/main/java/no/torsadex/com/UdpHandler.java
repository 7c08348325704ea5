/*
 * Finds controllers on the local network over UDP. startSearchForMAC stops any earlier probe and
 * starts a UdpProbe thread. The probe binds port 9777, sends "query_ctrl" through sendQueryCtrl,
 * and parses each reply into MAC, serial, IP, device type and a TLS flag for the callback. The
 * probe is held in a static field, so stop() and the main-looper timeout act on whichever probe is
 * current across all handlers. Without a MAC every reply is reported; with one, the probe ends
 * after the first matching reply.
 */
package no.torsadex.com;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import no.torsadex.Debugger;

public class UdpHandler {
	public Boolean udpListenerRunning = false;
	public int timeOut = 0;
	private long probeStartTime = 0;
	/**
	 * Static, so shared by every UdpHandler; a search started in one replaces the probe that
	 * another would stop.
	 */
	private static UdpProbe probe;
	private UdpCallbackInterface callback = null;
	
	public UdpHandler(UdpCallbackInterface callback)
	{
		this.callback = callback;
	}
	
	public void startSearchForMAC(String findMAC, int timeout)
	{
		stop();
		if(findMAC == null)
		{
			probe = new UdpProbe();
		}
		else
		{
			probe = new UdpProbe(findMAC, timeout);
		}
		probe.startAsThread();
		timeOut = timeout;
		// A timeout of 0 schedules no stop, and setSoTimeout(0) lets receive block until stop()
		// closes the socket.
		if (timeOut > 0) {
			// Captured so that the delayed stop only acts if no newer search has replaced the
			// probe; a second search started within the timeout keeps running.
			final UdpProbe started = probe;
			Handler stopDiscoveryHandler = new Handler(Looper.getMainLooper());
			stopDiscoveryHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (probe == started)
						stop();
				}
			}, timeOut);
		}
	}
	
	public void stop()
	{
		if(probe != null)
		{
			probe.running = false;
			if (probe.thread != null) {
				Thread thr = probe.thread;
				probe.thread = null;
				thr.interrupt();
			}			
			// Closing the socket makes a blocked receive throw, which ends the probe loop; the
			// interrupt alone does not wake it.
			if(probe.socket != null)
				probe.socket.close();
		}
	}

    public interface UdpCallbackInterface 
    {
    	void foundController(String mac, String ip, String serial, String deviceType, boolean TLSsupported);
    }
    
    public class UdpProbe implements Runnable {
        boolean running = true;
        public Thread thread = null;
        public DatagramSocket socket = null;

    	private int macCount = 0;
    	private String targetMac;
    	private int timeout = 0;
    	
    	public UdpProbe()
    	{
    	}
    	
    	public UdpProbe(String mac, int timeout)
    	{
    		targetMac = mac;
    		this.timeout = timeout;
    	}
    	
        public void startAsThread() {
            thread = new Thread(this, "UdpProbe");
            thread.start();
        }

        @Override
        public void run() 
        {
			try {
				probeStartTime = System.currentTimeMillis();
				
				if(socket != null)
					socket.close();
				// If an earlier probe still holds this port, binding throws, and this probe only
				// logs and exits.
				socket = new DatagramSocket(9777);
				socket.setBroadcast(false);
				socket.setSoTimeout(timeout);

				byte packetData[] = new byte[2048];
				DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
				udpListenerRunning = true;
				
				sendQueryCtrl();
				while (running && Thread.currentThread() == thread && !Thread.interrupted()) 
				{
					try
					{
						socket.receive(packet);
					}
					catch(IOException ioEx)
					{
						Debugger.e("udp", "UDP read failed, finish.");
						break;
					}
					int len = packet.getLength();
					String sData = new String(packetData, 0, len);
					String mac = "";
					String serialNumber = "";
					String ipAddress = "";
					String deviceType = "";
					String[] parts = sData.split(" ");
					if (parts.length < 5) {
						continue;
					}
					// Defaults to 10; a fourth field such as "v12" gives 12.
					int version = 10;
					if (parts.length > 4 && parts[3].startsWith("v")) {
						version = Integer.parseInt(parts[3].substring(1));
					}
					// From version 11 on, the text after "!" in the fifth field is the device
					// type, and len is walked back to the last 'Z' byte so that the MAC is read
					// just before it.
					if (version >= 11) {
						if (parts.length >= 5) {
							int prefixPos = parts[4].indexOf("!");
							if (prefixPos != -1) {
								deviceType = parts[4].substring(prefixPos+1);
							}
						}
						while(packetData[--len] != 'Z' && len > 0);
					}
					if(len > 15)
					{
						// The six raw bytes before len form the MAC; len then drops by 7 to the
						// byte just before them.
						mac = toHexByte(packetData[len-6]) + ":" + 
								toHexByte(packetData[len-5]) + ":" + 
								toHexByte(packetData[len-4]) + ":" + 
								toHexByte(packetData[len-3]) + ":" + 
								toHexByte(packetData[len-2]) + ":" + 
								toHexByte(packetData[len-1]);
						len -= 7;
					}

					// Walks back to the NUL byte ending the text part; only the bytes before it
					// are parsed.
					while(packetData[len] != '\0' && len > 0)
						len--;
					String data = new String(packetData, 0, len);
					int atSign = data.indexOf("@");
					int secondAtSign = data.indexOf("@", atSign + 1);
					if (atSign > 0 && secondAtSign > atSign && secondAtSign < len) {
						serialNumber = data.substring(atSign + 1, secondAtSign);
						ipAddress = data.substring(secondAtSign + 1);
					}
					
					boolean TLSsupported = false;
					if(data.length() > 0 && data.startsWith("1")) {
						TLSsupported = true;
					}

					if (targetMac == null)
					{
						if(callback != null)
							callback.foundController(mac, ipAddress, serialNumber, deviceType, TLSsupported);
					}
					else
					{
						// Case is ignored because toHexByte yields lowercase; a short IP or serial
						// is not taken as a match.
						if (targetMac.equalsIgnoreCase(mac) && ipAddress.length() > 5 && serialNumber.length() > 3) {
							if(callback != null)
								callback.foundController(mac, ipAddress, serialNumber, deviceType, TLSsupported);
							running = false; // Find only one at the time.
						}
					}
				}
			} 
        	catch (Exception ex) 
			{
				Debugger.e(ex, "UDP - UdpProbe - Exception=" + ex.getMessage());
			} 
        	finally 
			{
				if(socket != null)
					socket.close();
			}
			udpListenerRunning = false;
		}
        
        private String toHexByte(int data)
        {
            // Signed bytes are widened, so -85 gives "ffffffab" and is cut to "ab"; a value of 5
            // is padded to "05".
            String res = Integer.toHexString(data);
            if(res.length() > 2)
                res = res.substring(res.length() - 2);
            else if(res.length() == 1)
                res = "0" + res;
            return res;
        }
    }
    
    //////////////////////////////////////////////////////////
	// Send the standard UDP broadcast message
	public void sendQueryCtrl() {
		DatagramSocket s = null;
		try {
			// A separate ephemeral socket sends the query, so the socket on port 9777 only
			// receives.
			s = new DatagramSocket();
			s.setBroadcast(true);
			
			// The LAN broadcast, or the "host:port" of the system property controllerSearchAddress
			String[] target = System.getProperty("controllerSearchAddress", "255.255.255.255:9777").split(":");
			InetAddress inAddr = InetAddress.getByName(target[0]);
			String sData = "query_ctrl";
			int len = sData.length();
			byte buff[] = sData.getBytes();
	
			DatagramPacket dp = new DatagramPacket(buff, len, inAddr, Integer.parseInt(target[1]));
			s.send(dp);
		} catch (Exception e) {
			Debugger.e("udp", "UDP - UDPSender - SendQueryCtrl, Exception=" + e.getMessage());
		} finally {
			if (s != null)
				s.close();
		}
	}
}
