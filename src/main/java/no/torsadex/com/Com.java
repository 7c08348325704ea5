/*
 * Keeps one TCP link to a controller open, either directly on the local network or through a
 * traffic server, and tracks progress in the ComStatus state machine. comStart stores the
 * listeners and controller details and starts this object's worker thread. When a controller
 * project is set, it also schedules a search for the controller's local address every 60 seconds.
 * The worker loop calls doWork, which opens, checks or drops links according to the status and
 * sends queued commands on the active link. It then waits on workLock until runNow or the timeout
 * wakes it. Tcp objects call back into tcpStatusChanged and handleTcpCmd, which promote
 * connectingTcp to activeTcp once a login reply or a matching serial arrives.
 */
package no.torsadex.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.data.ProjectController;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

public class Com implements Runnable{
	/**
	 * Set by networkChanged from the connectivity type. MOBILE and NONE block local connections
	 * and the periodic search.
	 */
	public enum NetworkState {UNKNOWN, NONE, CONNECTED, WIFI, MOBILE}
	
	/**
	 * Typical path: DISCONNECTED, CONNECTING, REMOTE or WAIT_REMOTE, ATTEMPT_LOCAL, then LOCAL.
	 * setComStatus stores NO_CONTROLLER but never reports it to the listener.
	 */
	public enum ComStatus {
		NO_CONTROLLER,
		DISCONNECTED, CONNECTING,
		WAIT_REMOTE, REMOTE,
		ATTEMPT_LOCAL, LOCAL,  
		STOPPED,
		UNDEFINED}

	/**
	 * Parses the date and time fields of a "<ctrl ...>" line after they are joined with a space.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * An incoming line whose first space-separated word is in this list is forwarded, already
	 * split on spaces, to onComProcessTCP.
	 */
	static final List<String> commandNames = Arrays.asList(
			"RSN", "SSN", "Clock", ControllerCommand.DOOR_STATUS, ControllerCommand.DOOR_EVENT,
			ControllerCommand.ALARMSTATUS, ControllerCommand.LOGOUT,
			ControllerCommand.PROJECT_UPDATE, ControllerCommand.GUI_SELECTION_MODIFIED, ControllerCommand.LOGIN,
			ControllerCommand.LOGIN_TO, ControllerCommand.SCREENSHOT, ControllerCommand.PLAY_SOUND_EVENT,
			ControllerCommand.PANEL_BRIGHTNESS, ControllerCommand.RESTORED_FINISHED);
	
	/**
	 * Receives status changes, forwarded command lines and the hosting days left when expiry is
	 * near.
	 */
	public interface OnComListener {
		public void onComStatusChanged(ComStatus newStatus);
		public void onComProcessTCP(String[] lines);
		public void notifyHostingStatus(int hostingDaysLeft);
	}
	
	/**
	 * Gets only lines that start with "WFM " or "WFSI " and are longer than 6 characters.
	 */
	public interface IncomingMessageListener {
		public void onIncomingMessage(String msg);
	}
	
	/**
	 * Null means no controller. In that case there is no local connection and no periodic search,
	 * and a remote link is promoted on "Welcome".
	 */
	private ProjectController project;
	
	private OnComListener listener;
	private String trafficServer;
	private String localIp;
	private String mac;
	private String serial;
	private String projectId;
	
	/**
	 * The confirmed link that commands are sent on. Null whenever the status is DISCONNECTED after
	 * stopTcp.
	 */
	private Tcp activeTcp;
	/**
	 * The link being tried, local or remote. It becomes activeTcp through setActiveTcp or is
	 * dropped by cancelConnecting.
	 */
	private Tcp connectingTcp;
  private UdpHandler udpHandler;
	private ScheduledExecutorService scheduler;
	private ComStatus comStatus;

	private IncomingMessageListener messageListener;

	/**
	 * Reset to UNKNOWN by each comStart. Once it leaves UNKNOWN, startConnection no longer
	 * re-checks the expiry date.
	 */
	enum HostingStatus {UNKNOWN, EXPIRES_SOON, EXPIRED};
	private HostingStatus hostingStatus;
	
	
	// network management
	private NetworkState networkState = NetworkState.NONE;
	/**
	 * Only logged and updated at the end of each doWork pass.
	 */
	private NetworkState lastNetworkState = NetworkState.UNKNOWN;
	
	// thread object
	private final Object stateLock = new Object();
	/**
	 * stateLock guards started. workLock is the monitor the worker waits on and runNow notifies.
	 */
	private final Object workLock = new Object();
	private boolean started = false;
	
	private final Queue<ControllerCommand> commandQueue = new LinkedBlockingQueue<ControllerCommand>(); 

	/**
	 * Starts at 3000 ms for the first wait. doWork resets it to 20000 on every pass and lowers it
	 * to 10000 or 2000 when it is retrying.
	 */
	private long waitTimeout = 3000;
	public boolean attemptRecover;
	
	/**
	 * Reads the current network so networkState is correct before comStart. project is still null
	 * here, so no search runs, and runNow only notifies.
	 */
	public Com(Context context) {
		ConnectivityManager connectivityManager
      = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    networkChanged(activeNetworkInfo);
		attemptRecover = true;
	}

	protected void setComStatus(ComStatus comStatus) {
		Debugger.debug("com", "set Com status " + comStatus + ", was " + this.comStatus+", listener="+listener);
		this.comStatus = comStatus;
		if ( listener != null && this.comStatus != ComStatus.NO_CONTROLLER)
			listener.onComStatusChanged(this.comStatus);
	}
	
	public ComStatus getComStatus() {
		return comStatus;
	}
	
	/**
	 * Every call wakes the worker. A Wi-Fi connection also starts a search when a controller
	 * project is set.
	 */
	public void networkChanged(NetworkInfo networkInfo) {
		Debugger.debug("com", "Network type changed, new type=" + (networkInfo != null ? networkInfo.getTypeName():"null"));
		
		if ( networkInfo != null && networkInfo.isConnected()) {
			if ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkState = NetworkState.WIFI;
				if ( project != null)
					searchForController();
				
			} else if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				networkState = NetworkState.MOBILE;
			else
				networkState = NetworkState.CONNECTED;
		} else
			networkState = NetworkState.NONE;

		Debugger.debug("com", "Network - changed - State=" + networkState);

		runNow();
	}
	

	
	/**
	 * The listeners and settings are replaced even on a second call. The thread, the scheduler and
	 * updateListenerProperties only run when the object was not started.
	 */
	public void comStart(OnComListener comListener, IncomingMessageListener messageListener, String trafficServer, String projectId, ProjectController controller) {
		this.listener = comListener;
		this.messageListener = messageListener;
		this.trafficServer = trafficServer;
		this.project = controller;
		this.projectId = projectId;
		
		synchronized(stateLock) {
			if ( started) {
				Debugger.e("com", "startCom, already started - RUNNING");
			
				return;
			}
			
			Debugger.debug("com", "startCom this=" + this);
			
			started = true; 
			hostingStatus = HostingStatus.UNKNOWN;
			
			
			Debugger.debug("com", "COM start " + networkState);

			// Copies the stored address, MAC and serial. These are later overwritten by searches
			// and by a confirmed local connection.
			if ( project != null) {
				localIp = project.localIp;
				mac = project.mac;
				serial = project.sn;
				setComStatus(ComStatus.DISCONNECTED);
			}
			Debugger.debug("com", "Controller mac=" + mac +", serial=" + serial);
			
			// stopTcp drops any leftover links and always sets DISCONNECTED. This gives the first
			// doWork pass a status to switch on, which then starts a connection.
			stopTcp();
			
			new Thread(this).start();
			
			if ( project != null) { 
				if ( scheduler == null)
					scheduler = Executors.newScheduledThreadPool(1);
				
				// Runs immediately and then every 60 seconds. A search happens only on a
				// non-mobile network while there is no local active link.
				scheduler.scheduleAtFixedRate(new Runnable() {
					
					@Override
					public void run() {
						if ( networkState != NetworkState.MOBILE && networkState != NetworkState.NONE &&
								(activeTcp == null || activeTcp.isLocalConnection() == false))
							searchForController();
					}
				}, 0, 60, TimeUnit.SECONDS);
			}
		}
		
		updateListenerProperties();
	}
	
	/**
	 * The listener is cleared first, so the DISCONNECTED set by stopTcp is not reported. runNow
	 * wakes the worker so it sees started is false and exits.
	 */
	public void comStop() {
		listener = null;
		
		synchronized (stateLock) {
			started = false;
			stopTcp();
			runNow();
			
			if ( scheduler != null) {
				scheduler.shutdown();
				scheduler = null;
			}
		}
	}
	
	public boolean isRunning() {
		return started;
	}
	
	public boolean isLocalConnection() {
		return comStatus == ComStatus.LOCAL;
	}
	

	/**
	 * Asks the web service for the controller details and, on success, takes the returned address
	 * and serial. On failure it falls back to a local network search for the controller's MAC.
	 * Needs project to be non-null.
	 */
	private void searchForController() {
			Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Searching for Untiy Controller", project.toString(), null));

			Global.getWebServiceCom().sendGetControllerDetails(new TorsadexWebServiceCom.ResultListener() {
				
				@Override
				public void onSuccess(@NonNull Object result) {
					ProjectController controller = (ProjectController) result;
					Debugger.debug("udp", "Requested controller details from Unity, got "+controller.id);
					updateLocalIpMacSerial(controller.localIp, controller.sn);
				}

				@Override
				public void onFailure(Throwable throwable, int statusCode, String message) {
					Debugger.e(throwable, "Requested controller details from Unity Status=failed " + message);
					
          // Created once and reused. stop is called before each new search so only the latest
          // search reports.
          if ( udpHandler == null) {
            udpHandler = new UdpHandler(new UdpHandler.UdpCallbackInterface() {
              @Override
              public void foundController(String controllerMac, String localIp, String serialNum, String deviceType, boolean tlsSupported) {
                Debugger.debug("udp", "Found matching controller at " + localIp + ", serial " + serialNum);
                updateLocalIpMacSerial(localIp, serialNum);
              }
            });
          }

          if ( mac != null) {
            udpHandler.stop();
            udpHandler.startSearchForMAC(mac, 3000);
          } else Debugger.e("udp", "Abort local network search, no MAC for controller");
				}
			},
			project.id);
		}

	/**
	 * On CONNECTED_READY only a remote connecting link sends a login. For example, with MAC "AB"
	 * and project id "7" it sends
	 * "<tokenId>…</tokenId><secret>…</secret><mac>AB</mac><projectId>7</projectId><dev>WEB</dev><devType>ANDROID</devType>".
	 * A local link sends nothing and waits for "<connect sn=".
	 */
	protected void tcpStatusChanged(Tcp tcp, Tcp.Status tcpStatus) {
		if ( tcpStatus == Tcp.Status.CONNECTED_READY) {
			Debugger.debug("com", "tcp "+tcp+" - " +(tcp.isLocalConnection() ? "LOCAL" :"REMOTE")+ " Connected - Send Login, connecting=" + connectingTcp);
			if ( tcp == connectingTcp && tcp.isLocalConnection() == false) {
				String sCmd="";
				
				if ( project != null && TextUtils.isEmpty(project.mac) == false)
					sCmd += String.format("<mac>%s</mac>", project.mac);
				if ( !TextUtils.isEmpty(projectId))
					sCmd += String.format("<projectId>%s</projectId>", projectId);
				
				 
					/* Login=tid,sec,dev,typ */
				sCmd = String.format("<tokenId>%s</tokenId><secret>%s</secret>%s<dev>WEB</dev><devType>ANDROID</devType>",
						Global.getUser().token,
						Global.getUser().secret,
						sCmd);
				tcp.sendCmd(sCmd);
			}

		} else if ( tcpStatus == Tcp.Status.CLOSED_BY_ERROR || tcpStatus == Tcp.Status.CONNECTION_ENDED) {
			Debugger.debug("com", "Tcp " + tcp + " reports status " + tcpStatus +", active=" + activeTcp + ", connecting=" + connectingTcp);
			
			// Failure of the active link drops both links and returns to DISCONNECTED.
			if ( tcp == activeTcp){
				stopTcp();
			} else if ( tcp == connectingTcp) {
				// status change for connecting Tcp
				if ( tcp.isLocalConnection()) {
					// Forgetting the address stops doWork from retrying it until a search supplies
					// one again.
					localIp = null;
				}

				if ( comStatus == ComStatus.ATTEMPT_LOCAL) {
					// problem with attempt connection, we still have remote connection
					if ( activeTcp != null)
						setComStatus(ComStatus.REMOTE);
				}
				// A failed local attempt with no remote link, or any failed remote attempt, ends
				// in DISCONNECTED.
				if ( activeTcp == null)
					setComStatus(ComStatus.DISCONNECTED);
				
				cancelConnecting();
				
			} else 
				tcp.stop();
			
			// Only an error wakes the worker at once. A normally ended link is handled at the next
			// timeout or wake-up.
			if ( tcpStatus == Tcp.Status.CLOSED_BY_ERROR) {
				// run main loop and try to recover 
				runNow();
			}
		} else 
			Debugger.debug("com", describeTcp(tcp)+" tcp "+tcp+" reports status " + tcpStatus);
	}
	
	/**
	 * Handles only lines from activeTcp or connectingTcp. A line from any other link stops that
	 * link.
	 */
	protected void handleTcpCmd(Tcp tcp, String cmd) {
		Debugger.debug("com","Received " + describeTcp(tcp) + " " +( tcp.isLocalConnection() ? "local":"remote")+ " TCP command '" + cmd + "'");

		if ( tcp == activeTcp || tcp == connectingTcp) {
			// HEADER and Version lines are forwarded whole, as a one-element array, and are not
			// split on spaces.
			if ( cmd.startsWith("HEADER") || cmd.startsWith("Version")) {
				// Telegram HEADER and version
				String[] cmdList = new String[] {cmd};
				if ( listener != null)
					listener.onComProcessTCP(cmdList);
				return;
			}
			
			String[] cmdList = cmd.split(" ");
			// For a local link, the line must contain sn=" followed by the stored serial. Remote
			// "<connect sn=" lines are ignored.
			if ( cmd.startsWith("<connect sn=")) {
				if ( tcp.isLocalConnection()) {
					if ( cmd.contains("sn=\"" + project.sn)) {
						Debugger.debug("com", "Local connection established, setting activeTcp, save local IP " + tcp.sIpAddress);
						
						// The confirmed address is saved with the user data so the next start can
						// connect locally at once.
						project.localIp = tcp.sIpAddress;
						Global.getUser().writeToFile();
						
						setActiveTcp(tcp);
						setComStatus(ComStatus.LOCAL);
						activeTcp.startKeepaliveThread();
					} else {
						// incorrect serial number. This is not our controller - abort local connection
						Debugger.e("com", "handleTcpCmd - tcpLOCAL - INCORRECT Serial, should be="+project.sn);
						localIp = null;
						tcp.stop();
						// Wrong controller: look up the address again and wake the worker to
						// reconnect.
						searchForController();
						runNow();
					}
				} 
				
			} else if ( tcp.isLocalConnection() == false && cmd.startsWith("Welcome")) {
				// With a project set, a remote link waits for "ahc connected" or a "<ctrl" line
				// instead.
				if ( project == null) {
					setActiveTcp(tcp);
					setComStatus(ComStatus.REMOTE);
					activeTcp.startKeepaliveThread();
				}
				
			} else if ( tcp.isLocalConnection() == false && cmd.startsWith("<ctrl ") && cmd.endsWith(">")) {
				// Sent by the traffic server with the connection status for the controller:
				// <ctrl lastConnected connectInterval date time>
				
				
				if ( cmdList.length > 4) {
					Debugger.debug("com", "Remote connection last connected=" + cmdList[1]+", connect interval="+cmdList[2]);
					
					int lastConnected = Integer.parseInt(cmdList[1]);
					int connectInterval = Integer.parseInt(cmdList[2]);
					
					if ( connectInterval > 0 && lastConnected > 0 && lastConnected < connectInterval &&
							connectInterval - lastConnected + 2 > 0) {

						setActiveTcp(tcp);
						setComStatus(ComStatus.WAIT_REMOTE);
						return;
					} 
					
					// Only logs. For example, "<ctrl 200 60 ...>" gives 200 - 120 = 80, which is
					// above 60, so the time since the controller's last contact is printed when
					// the com scope is on.
					if ( lastConnected - 2 * 60 > connectInterval && connectInterval > 0 && lastConnected > 0 && Debugger.scopeEnabled("com")) {
						String sDate    = cmdList[3];
						String sTime    = cmdList[4].replace(">", "");
						try {
							Date date = dateFormat.parse(sDate +" " + sTime);
							long lastContactTime = date.getTime();
							Debugger.debug("com", "ms since last contact with controller: " + (System.currentTimeMillis()-lastContactTime)+", date "+date);
							
						} catch(ParseException e) {
							Debugger.e(e, "Com unable to parse date " + sDate + " " +sTime);
						}	
					}
				}
				
			} else if (tcp.isLocalConnection() == false && cmd.equals("ahc connected")) {
				setActiveTcp(tcp);
				setComStatus(ComStatus.REMOTE);
				activeTcp.startKeepaliveThread();

		  } else if ( cmdList.length > 0 && commandNames.contains(cmdList[0])) {
				Debugger.debug("com", "Forward command to listener "+ listener);
				
				if ( listener != null)
					listener.onComProcessTCP(cmdList);
				
			} else if ( cmd.startsWith("remote_") || cmd.startsWith("ctime") || cmd.startsWith("DS2") || (cmd.startsWith("<remote=") && cmd.endsWith(">")) || cmd.startsWith("end")){
				// known command, ignored
				
		  } else if ( cmd.startsWith("WFM ") || cmd.startsWith("WFSI ")) {
		    // Forward message to the message listener
		    if ( messageListener != null && cmd.length() > 6)
          messageListener.onIncomingMessage(cmd);
		    else Debugger.e("com", "handleTcpCmd, couldn't forward message. Listener=" + messageListener + ", command " + cmd);
		  }  else if ( cmd.startsWith("ohce") || cmd.startsWith("\"ohce") || cmd.equals("<pong>")){
				// do nothing, this is sign of life
				
			}  else  {
				Debugger.e("com", "handleTcpCmd - Cmd not handled Cmd='" + cmd +"'");
			}
		} else {
			Debugger.e("com", "TCP command from unknown Tcp object " + tcp);
			tcp.stop();
		}

	}
	
	/**
	 * Commands are dropped when there is no active link. Otherwise they are queued and sent in
	 * order by doWork, but only in the REMOTE, WAIT_REMOTE, ATTEMPT_LOCAL and LOCAL states.
	 */
	public void sendTcpCommand(ControllerCommand cmd) {
		if ( activeTcp == null || cmd == null) {
			Debugger.e("com", "Could not send command, activeTcp=" + activeTcp + ", cmd=" + cmd);
			return;
		}
			
		Debugger.debug("com", "queue command " + cmd);
		
		commandQueue.add(cmd);
		
		runNow();
	}
	
	
	public void updateLocalIpMacSerial(String sLocalIp, String sSerial) {
		// sLocalIp must not be null. The serial is only saved together with a new address. The loop
		// is always woken.
		if ( !sLocalIp.equals(localIp)) {
			Debugger.debug("com", "New local ip="+sLocalIp+", old="+localIp +". Serial="+sSerial +", old serial="+serial);
			
			localIp = sLocalIp;
			serial = sSerial;
			project.localIp = localIp;
			project.sn = serial;
			Global.getUser().writeToFile();
		}
		runNow();
	}	
	
	/**
	 * Stops the previous active link when it is a different one. If the new link was the
	 * connecting one, connectingTcp is cleared so cancelConnecting cannot stop it.
	 */
	private synchronized void setActiveTcp(Tcp tcp) {
		Debugger.debug("com", "Set new activeTcp, current="+activeTcp + ", new=" + tcp+", connecting=" + connectingTcp+", local=" + tcp.isLocalConnection());
		
		if ( activeTcp !=  null && activeTcp != tcp) {
			activeTcp.stop();
		}
		
		if ( connectingTcp != null && connectingTcp == tcp)
			connectingTcp = null;
		
		activeTcp = tcp;
	}
	
	@Override
	public void run() {
		// Runs until comStop clears started. The flag is checked only after each pass and wait.
		while(started) {
			doWork();
			
			synchronized (workLock) {
				try {
					// A command queued while doWork ran goes out at once, not at the timeout
					if (activeTcp == null || commandQueue.isEmpty())
						workLock.wait(waitTimeout);
				} catch (InterruptedException e) {
					Debugger.debug("com", "InterrupedExeption. " + e.getMessage());
				}
			}
		}
	}
	
	public void runNow() {
		synchronized (workLock) {
			// notify only wakes a waiting loop. A call made while doWork is running is lost, and
			// the next pass comes at the timeout, unless a command is waiting to be sent.
			workLock.notify();
		}
	}
	
	/**
	 * Synchronized on this, like setActiveTcp, stopTcp and cancelConnecting, so link changes from
	 * Tcp callbacks do not interleave with a pass.
	 */
	private synchronized void doWork() {
		Debugger.debug("com", "doWork NS="+networkState+", LNS="+lastNetworkState+", status="+comStatus+" activeTcp="+activeTcp);
		waitTimeout = 20000;
		
		switch ( comStatus) {
		case DISCONNECTED: {
			cancelConnecting();

			if (isLocalConnection() && attemptRecover) {

				// attempt to find local controller
				searchForController();

				// set value below, so we won't search again immediately afterwards
				attemptRecover = false;
				new Timer().schedule(
								new TimerTask() {
									@Override
									public void run() {
										attemptRecover = true;
									}
								},
						2 * 60000				// prevent another search for 2 minutes
				);


			}

			// A local attempt is made first when it is allowed. A remote attempt starts only if
			// that did not create connectingTcp. startConnection(false) may itself mark hosting
			// expired and set DISCONNECTED.
			if ( networkState != NetworkState.NONE) {
				setComStatus(ComStatus.CONNECTING);
			
				if ( Global.getUser().isDemoUser() == false && 
						project != null && 
						localIp != null &&
						networkState != NetworkState.MOBILE)
					startConnection(true);
			
				if ( hostingStatus != HostingStatus.EXPIRED) {
					setComStatus(ComStatus.CONNECTING);
					
					if ( connectingTcp == null)
						startConnection(false);
				} else
					// hosting expired, no remote connection
					setComStatus(ComStatus.DISCONNECTED);
			}

			// No attempt was started, so retry sooner, after 10000 ms, and try to recover the
			// network.
			if ( connectingTcp == null) {
				waitTimeout = 10000;
				SmartlyPanelNetworkUtil.recoverNetworkOperation();
			}
		}
		break;
		
		case CONNECTING:
			
			// Gives up when the network is gone, the link reports an error, or nothing has been
			// received for 20000 ms. After that it retries from DISCONNECTED 2000 ms later.
			if ( networkState == NetworkState.NONE ||				//no internet connection
					connectingTcp != null && connectingTcp.tcpStatus == Tcp.Status.CLOSED_BY_ERROR ||       // Tcp signal error
					(	connectingTcp != null			&&
						System.currentTimeMillis()-connectingTcp.getLastReceiveTime() > 20000 )) {			// or no reply from server in 20 seconds

				Debugger.debug("com", "Connection error, stop connection. networkState="+networkState+", Tcp status "+(connectingTcp != null ? connectingTcp.tcpStatus : "null"));
				
				setComStatus(ComStatus.DISCONNECTED);
				cancelConnecting();
				waitTimeout = 2000;
			}
			
			break;
		
		case WAIT_REMOTE:
		case REMOTE:
			if ( Global.getUser().isDemoUser() == false && 
					project != null && 
					localIp != null &&
					networkState != NetworkState.MOBILE) {
				
				// Starts a local attempt while the remote link stays active. The remote link is
				// replaced only when setActiveTcp receives a local link with the matching serial.
				if ( activeTcp != null && activeTcp.isLocalConnection()==false) {
					// we have remote connection and network is ok, attempt to connect locally
					setComStatus(ComStatus.ATTEMPT_LOCAL);
					startConnection(true);
				}
			}
			// no break, continue
		case ATTEMPT_LOCAL:
			
		// Shared by every state that has an active link, including REMOTE and WAIT_REMOTE through
		// fall-through.
		case LOCAL:
			if ( networkState == NetworkState.NONE ||	//no internet connection
				 activeTcp != null && activeTcp.tcpStatus == Tcp.Status.CLOSED_BY_ERROR ) {			// Tcp signal error

				Debugger.debug("com", "Connection error, stop connection. networkState="+networkState+", Tcp status "+(activeTcp != null ? activeTcp.tcpStatus : "null"));
				
				stopTcp();
			} else {
				if ( activeTcp == null) {
					Debugger.e("com", "State is connected but activeTcp is null");
					stopTcp();
				}
				// Drains the queue in order, stopping when it is empty or the active link is gone.
				while (activeTcp != null) {
					ControllerCommand cmd = commandQueue.poll();
					
					if ( cmd != null) {
						Debugger.debug("com", "Send command " + cmd);
						
						activeTcp.sendCmd(cmd.toString());
					} else
						break;
				}
			}
			break;
		default:
			break; 
		}
		
		lastNetworkState = networkState;
	}

	/**
	 * A local attempt needs a non-empty numeric IP address, and any other value is discarded. The
	 * remote path warns once per comStart when 10 or fewer days are left, and only when the
	 * listener is a ComService and a subscription URL exists.
	 */
	private void startConnection(boolean local) {
		if ( local && (localIp != null && localIp.length() !=0)) {
			Debugger.debug("com", "Start local connection to " + localIp);
			if ( Utils.isIpAddress(localIp)) {
				connectingTcp = new Tcp(localIp, this, true, false);			// start local connection
				connectingTcp.start(10000);
			} else {
				Debugger.debug("com",  "Unable to open local connection to " + localIp +" local="+localIp);
				localIp = null;
			}
		} else if ( local == false) {
			
			int hostingDaysLeft = Integer.MAX_VALUE;
			
			if ( project != null && project.licenceExpires != null)
				hostingDaysLeft = (int) ((project.licenceExpires.getTime() - System.currentTimeMillis()) / 86400000L);	// ms per day

			// check for hosting expiration
			if (  listener instanceof ComService && hostingStatus == HostingStatus.UNKNOWN) {
				if ( hostingDaysLeft <= 10 && TextUtils.isEmpty(Global.getContext().getString(R.string.subscription_url)) == false) {
					// don't display warning if no subscription url is defined
					Debugger.debug("com", "Display warning, " + hostingDaysLeft+ " left");
					if ( listener != null) listener.notifyHostingStatus(hostingDaysLeft);
					
					if ( hostingDaysLeft <= 0) {
						// hosting expired

						Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Hosting Expired", "Hosting days left: "+hostingDaysLeft, null));
						hostingStatus = HostingStatus.EXPIRED;
						setComStatus(ComStatus.DISCONNECTED);
						return;
					} else
						hostingStatus = HostingStatus.EXPIRES_SOON;
				} 
			}

		
			// start remote connection
			if ( TextUtils.isEmpty(trafficServer) == false) { 
				Debugger.debug("com", "Start remote connection to " + trafficServer);
				connectingTcp = new Tcp(trafficServer, this, false, project != null ? false:true);
				connectingTcp.start(10000);
			}	else {
				Debugger.e("com", "No Traffic Server defined");
        Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Traffic Server", "No traffic server is defined.", null));
      }
		}
	}
	
	/**
	 * Always sets DISCONNECTED first, even when no link is open.
	 */
	private synchronized void stopTcp() {
		setComStatus(ComStatus.DISCONNECTED);
		
		Debugger.debug("com", "stopTcp, active="+activeTcp +", connecting=" + connectingTcp);
		
		if ( activeTcp != null) {
			activeTcp.stop();
			activeTcp = null;
		}
		
		if ( connectingTcp != null)
			cancelConnecting();
	}

	private synchronized void cancelConnecting() {
		Debugger.debug("com", "Cancel connecting Tcp " +connectingTcp);
		
		if ( connectingTcp != null) {
			connectingTcp.stop();
			connectingTcp = null;
		}
	}
	
	/**
	 * Labels a link for log lines only.
	 */
	private String describeTcp(Tcp tcp) {
		if ( tcp == activeTcp)
			return "active";
		else if ( tcp == connectingTcp)
			return "connecting";
		
		return "unknown";
	}

	/**
	 * Passes the controller to the listener if it is a Gui2Activity
	 */
	public void updateListenerProperties(){
		if (listener instanceof Gui2Activity)
			((Gui2Activity) listener).comUpdate(project);
	}
	
}
