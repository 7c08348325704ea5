package no.torsadex.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.smartly.utils.DeviceProperties;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class Tcp implements Runnable {
	public static final String UTF_8 = "UTF-8";
	public static final String WINDOWS_1252 = "cp1252";
	public static final int BUFFER_SIZE = 4096;
	public static final String MARKER_START = "\u0001"; // Start of header
	public static final String MARKER_END = "\u0002"; // Start of text
	public static final int LOCAL = 0;
	public static final int REMOTE = 1;
	private static boolean portIndexUnused = true;
	private static int portIndex;
	private static final int ports[] = {3428, 3429, 3430, 3431, 3432};
	public static final int READ_TIMEOUT = 20000;
	enum Status { NONE, DO_CONNECT, CONNECTING, CONNECTED_NOT_READY, CONNECTED_READY, CLOSED, CLOSED_BY_ERROR, CONNECTION_ENDED, DO_NOT_CONNECT, NEGOTIATING_TLS };
	private Socket socket = null;
	public Status tcpStatus;
	private OutputStreamWriter writer = null;
	private Thread keepAliveThread = null;
	int echoCounter = 0;
	private Com com = null;
	public String sIpAddress;
	private boolean localConnection;
	private boolean pingKeepalive;
	private long lastReceiveTime;

	private String charset;
	public Tcp(String ipAddress, Com com, boolean localConnection, boolean pingKeepalive) {
		this.sIpAddress = ipAddress;
		this.localConnection = localConnection;
		this.pingKeepalive = pingKeepalive;
		setTcpStatus(Status.DO_CONNECT);
		this.com = com;
		lastReceiveTime = System.currentTimeMillis();
		charset = WINDOWS_1252;
	}
	
	public long getLastReceiveTime() {
		return lastReceiveTime;
	}
	
	public void setTcpStatus(Status stat) {
		tcpStatus = stat;
		if (com != null)
			com.tcpStatusChanged(this, tcpStatus);
	}

	public synchronized void start(int timeout) {
		try {
			setTcpStatus(Status.CONNECTING);
			InetAddress address =  InetAddress.getByName(sIpAddress);
			if (localConnection) {
				socket = new Socket();		
				InetSocketAddress socketAddress = new InetSocketAddress(address, 10023); 
				socket.connect(socketAddress, timeout);
			}
			else { // Remote connection, try the ports in turn.
				for (int i = 0; i < ports.length; i++) {
					if (!portIndexUnused) {
						portIndex = (portIndex + 1) % ports.length;
					}
					portIndexUnused = false;
					socket = new Socket();
					InetSocketAddress socketAddress = new InetSocketAddress(address, ports[portIndex]);
					try {
						socket.connect(socketAddress, timeout);
					} catch (IOException e) {
						Debugger.e("tcp", "Failed to connect to port " + ports[portIndex] + ": " + e);
						Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Remote Connection Failure", "Failed to connect to port " + ports[portIndex] + ": " + e, null));
					}
					if (socket.isConnected()) {
						break;
					}
				}
			}
			writer = new OutputStreamWriter(socket.getOutputStream(), charset);
			if (socket.isConnected()) {
				new Thread(this).start();
				// Start TLS negotiation on this socket.
				if (!localConnection && !Utils.isIpAddress(sIpAddress)) {
					this.sendCmd("STARTTLS");
				}
				setTcpStatus(Status.CONNECTED_NOT_READY);
			}
			else {
				Debugger.e("tcp", "Socket was not connected.");
				setTcpStatus(Status.CLOSED_BY_ERROR);
			}
		} catch (IOException e) {
			Debugger.e("tcp", "TCP failed to connect to " + sIpAddress + ". E=" + e.getMessage());
			setTcpStatus(Status.CLOSED_BY_ERROR);
		}
	}

	public synchronized void stop() {
		com = null;
		if (keepAliveThread != null) {
			Thread thr = keepAliveThread;
			keepAliveThread = null;
			thr.interrupt();
		}
		if (socket != null && socket.isConnected()) {
			final Socket closing = socket;
			writer = null;
			socket = null;
			new Thread() {

				@Override
				public void run() {
					try {
						closing.close();
					} catch (IOException e) {
						Debugger.e(e, "TCP - Could not close socket.");						
					}
				}}.start();
				
		}
	}

	public boolean isLocalConnection() {
		return localConnection;
	}

	public boolean sendCmd(String cmd) {
		boolean rVal = true;
		if (socket != null && socket.isConnected() && writer != null) {
			try {
				synchronized(writer) {
					while (tcpStatus == Status.NEGOTIATING_TLS || tcpStatus == Status.CONNECTED_NOT_READY) {
						Thread.sleep(100);
					}
					writer.write(MARKER_START);
					writer.write(cmd);
					writer.write(MARKER_END);
					writer.flush();
				}
			} catch (Exception e) {
				Debugger.e("tcp", "Tcp.sendCmd, Exception=" +  e.getMessage());
				setTcpStatus(Status.CLOSED_BY_ERROR);
				rVal = false;
			}
		}
		else {
			Debugger.e("tcp", "TCP - Could not send cmd. SocketConnected=" + (socket != null? socket.isConnected() : "<socket==null>") + " Cmd=" + cmd);
			rVal = false;
		}
		return rVal;
	}

	public void startKeepaliveThread()
	{
		if (keepAliveThread == null)
		{
			keepAliveThread = new KeepAliveThread();
			keepAliveThread.start();
		}
	}

	public class KeepAliveThread extends Thread {
		@Override
		public void run() {
			while(Thread.currentThread() == keepAliveThread && !Thread.interrupted())
			{
				long now = System.currentTimeMillis();
				if (now - lastReceiveTime > 5000)
				{
					if (pingKeepalive)
						sendCmd("<ping/>"); 
					else // Otherwise keep alive with echo commands.
					{
						sendCmd("echo \"ohce " + echoCounter++ +"\"");
					}
				}
				if (now - lastReceiveTime > Tcp.READ_TIMEOUT) {
					Debugger.e("tcp", "No data received in " + (now - lastReceiveTime) / 1000 + " seconds. Kill stale connection");
					setTcpStatus(Status.CLOSED_BY_ERROR);
				}
				try
				{
					Thread.sleep(5000);
				}	
				catch(Exception e)
				{
					Debugger.e("tcp", "TCP keepalive thread - Exception " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void run() {
		byte buf[] = new byte[Tcp.BUFFER_SIZE];
		try {
			InputStream iStream = socket.getInputStream();
			StringBuilder sb = new StringBuilder();
			int bytesRead = 0;
			while((bytesRead = iStream.read(buf)) >= 0)
			{
				lastReceiveTime = System.currentTimeMillis();
				sb.append(new String(buf, 0, bytesRead, charset));
				boolean full = true;
				int posStart = sb.indexOf(MARKER_START);
				int posEnd = -1;
				if (posStart >= 0)
					posEnd = sb.indexOf(MARKER_END, posStart);
				else
					full = false;
				do
				{
					if (full && posStart >= 0 && posEnd > posStart && posEnd <= sb.length())
					{
						String command = sb.substring(posStart + 1, posEnd).trim();
						if (localConnection||Utils.isIpAddress(sIpAddress)) {// Local connection. socket setup done
							// If not already set complete, check this one for the complete command.
							if (tcpStatus == Status.CONNECTED_NOT_READY) {
								setTcpStatus(Status.CONNECTED_READY);
								portIndexUnused = true; // reset last portIndex.
							}
						}
						if (!localConnection && command.equals("Welcome")) {
							sendCmd("unicode on");
						}
						if (command.equals("unicode on")) {
							charset = UTF_8;
							writer = new OutputStreamWriter(socket.getOutputStream(), charset);
						}
						else if (command.equals("TLS GO")) {
							setTcpStatus(Status.NEGOTIATING_TLS);
							try {
								SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
								sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
								socket = sslFactory.createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true);
								iStream = socket.getInputStream();
								writer = new OutputStreamWriter(socket.getOutputStream(), charset);
							} catch (SSLPeerUnverifiedException e) {
								Debugger.e("tcp", "Create TLS failed, possibly due to wrong clock: " + e);
								DeviceProperties.restoreLastConfirmedTLSClock();
								setTcpStatus(Status.CLOSED_BY_ERROR);
								return;
							} catch (Exception e) {
								Debugger.e("tcp", "Create TLS: " + e);
								setTcpStatus(Status.CLOSED_BY_ERROR);
								return;
							}
						}
						else if (command.equals("TLS OK")) {
							if (!(socket instanceof SSLSocket)) {
								Debugger.e("tcp", "TLS OK received without an encrypted channel");
								setTcpStatus(Status.CLOSED_BY_ERROR);
								return;
							}
							setTcpStatus(Status.CONNECTED_READY);
							portIndexUnused = true; // reset last portIndex.
							DeviceProperties.confirmTLSConnected();
						}
						else if(com != null) 
							com.handleTcpCmd(this, command);
						else
							Debugger.e("tcp", "No Com attached, cmd=" + command);
						sb.delete(0,  posEnd + 1);
						posStart = sb.indexOf(MARKER_START);
						if (posStart >= 0)
							posEnd = sb.indexOf(MARKER_END, posStart);
						else
							full = false;
					}
					else
						break;
				} while(true);
			}
			Debugger.e("tcp", "End of stream reached");
			setTcpStatus(Status.CONNECTION_ENDED);
			stop();
		} catch (SocketException e) {
			Debugger.e("tcp", "Socket exception: " + e.getMessage());
			setTcpStatus(Status.CLOSED_BY_ERROR);
		} catch (Exception e) {
			Debugger.e(e, "Tcp.run exited abnormally"); 
			setTcpStatus(Status.CLOSED_BY_ERROR);
		}
	}
}
