/*
 * Runs an Android service that owns two Com channels for one project: a primary channel started
 * against the master controller's traffic server, and a dedicated server channel started when the
 * primary has no traffic server or comes up LOCAL. Callers pass a listener and project to connect,
 * and status, TCP data and hosting updates are relayed to that listener, while server-channel
 * status goes only to a Gui2Activity listener. A static instance set in onCreate lets other code
 * reach the running service, and a connectivity receiver passes network changes to both channels.
 * Incoming WFM and WFSI messages go to MessageHandler.
 */
package no.torsadex.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.activities.MessageActivity;
import no.torsadex.com.Com;
import no.torsadex.com.ControllerCommand;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.rest.response.TrafficServerInfo;
import no.torsadex.data.Message;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectController;
import no.torsadex.handlers.MessageHandler;
import no.torsadex.smartly.BuildConfig;

public class ComService extends Service implements Com.IncomingMessageListener, Com.OnComListener {

    /**
     * Returns the service set in onCreate, or null if onCreate has not run yet.
     */
    public static ComService getInstance() {
        return instance;
    }

    /**
     * Receiver of relayed events; disconnect clears it, and the traffic-server callback in
     * connectTrafficServer checks it to ignore answers that arrive after disconnect.
     */
    private Com.OnComListener listener;
    /**
     * localCom is the primary channel and serverCom the dedicated server channel; connect creates
     * each one the first time and reuses it on later connects.
     */
    private Com localCom, serverCom;
    /**
     * Project from the last successful connect; reconnect reuses it and connectTrafficServer reads
     * its id.
     */
    private Project project;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver networkReceiver;
    /**
     * Keeps onDestroy from unregistering the receiver a second time.
     */
    private boolean receiverRegistered;
    private static ComService instance;

    public boolean activeMalfunctionAlert = false;

    /**
     * Registers a receiver that forwards network changes to both com channels.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The null checks let network changes that arrive before the first connect pass
        // harmlessly.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                    // May be null when no network is active; it is passed to the channels as is.
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (localCom != null) {
                        localCom.networkChanged(ni);
                    }
                    if (serverCom != null) {
                        serverCom.networkChanged(ni);
                    }
                } catch (Exception e) {
                    Debugger.e(e, "NetworkStateReceiver");
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops both com channels, releases the wake lock and unregisters the network receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect already releases a held wake lock, so the isHeld check below normally finds
        // nothing to release.
        disconnect();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (networkReceiver != null && receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
            networkReceiver = null;
        }
    }

    /**
     * Stores the listener and project, then starts the primary channel against the master
     * controller's traffic server, or the dedicated server channel if there is none. A null
     * project returns at once, leaving the earlier listener and project in place.
     */
    public void connect(Com.OnComListener listener, final Project project) {
        if (project == null) {
            Debugger.e("com", "ComService.connect invoked without a project. Refuse to connect.");
            return;
        }
        this.listener = listener;
        this.project = project;

        // Create communication objects if not yet done earlier
        if (localCom == null) {
            localCom = new Com(this);
        }
        if (serverCom == null) {
            serverCom = new Com(this);
        }

        // Only flavors starting with SmartlyPanel keep the CPU awake while connected; a lock from
        // an earlier connect is released first so repeated connects do not leave an old lock held.
        if (BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ComService");
            wakeLock.acquire();
        }

        ProjectController master = project.getMasterController();
        // TextUtils.isEmpty treats both a null and an empty address as missing.
        if (master != null && !TextUtils.isEmpty(master.trafficServer)) {
            // The service passes itself as both the status listener and the incoming-message
            // listener.
            localCom.comStart(this, this, master.trafficServer, project.id, master);
        } else {
            Debugger.e("com", "ComService was unable to detect a traffic server, or no connection necessary.");
            connectTrafficServer();
        }
    }

    public void disconnect() {
        // Cleared first so nothing is relayed to the old listener once the channels stop; the
        // channels are stopped but kept for the next connect.
        listener = null;
        if (localCom != null) {
            localCom.comStop();
        }
        if (serverCom != null) {
            serverCom.comStop();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Disconnect and reconnect using same project as originally asked to connect to
     */
    public void reconnect() {
        // Saved before disconnect clears the field, so the same listener is handed back to
        // connect; if no project was ever set, connect refuses and the service stays disconnected.
        Com.OnComListener listener = this.listener;
        this.disconnect();
        this.connect(listener, project);
    }

    @Override
    public void onComStatusChanged(Com.ComStatus comStatus) {
        // Either connected state reports device status through the web service before the channels
        // are adjusted.
        if (comStatus == Com.ComStatus.REMOTE || comStatus == Com.ComStatus.LOCAL) {
            Global.getWebServiceCom().sendReportDeviceStatus();
        }
        // Once the primary channel reaches the server remotely the dedicated channel is stopped;
        // when the primary is only LOCAL the dedicated channel is started so server commands still
        // have a route.
        if (comStatus == Com.ComStatus.REMOTE) {
            serverCom.comStop();
        } else if (comStatus == Com.ComStatus.LOCAL) {
            connectTrafficServer();
        }
        if (listener != null) {
            listener.onComStatusChanged(comStatus);
        }
    }

    @Override
    public void onComProcessTCP(String[] data) {
        if (listener != null) {
            listener.onComProcessTCP(data);
        }
    }

    @Override
    public void notifyHostingStatus(int connects) {
        if (listener != null) {
            listener.notifyHostingStatus(connects);
        }
    }

    @Override
    public void onIncomingMessage(String message) {
        // Routes by prefix and strips it with its trailing space: "WFM abc" passes "abc" to
        // processMessage, "WFSI abc" passes "abc" to processScheduledEvent, and anything else is
        // ignored.
        if (message.startsWith("WFM ")) {
            MessageHandler.getInstance().processMessage(message.substring(4));
        } else if (message.startsWith("WFSI ")) {
            MessageHandler.getInstance().processScheduledEvent(message.substring(5));
        }
    }

    /**
     * Launches MessageActivity to present the given message.
     * @param message to be displayed
     */
    public void displayMessage(Message message) {
        if (message != null) {
            new StringBuilder("Launch activity to display ").append(message);
            Intent i = new Intent(this, MessageActivity.class);
            // The message is turned into JSON through MessageHandler so the activity can rebuild
            // it from the intent.
            i.putExtra("", MessageHandler.getInstance().messageToJson(message));
            i.addFlags(411566084);
            startActivity(i);
        }
    }

    /**
     * Goes only over the primary channel, which connect creates, so connect must have run first.
     */
    public void sendCommand(ControllerCommand command) {
        localCom.sendTcpCommand(command);
    }

    /**
     * Sends a command to the server over the dedicated server channel if it is connected,
     * otherwise over the normal channel if that one is remote.
     * @return false if neither channel could be used
     */
    public boolean sendServerCommand(ControllerCommand command) {
        // The dedicated channel is preferred; a primary channel that is only LOCAL is not used for
        // server commands.
        if (serverCom != null  && serverCom.getComStatus() == Com.ComStatus.REMOTE) {
            serverCom.sendTcpCommand(command);
        } else if (localCom != null && localCom.getComStatus() == Com.ComStatus.REMOTE) {
            localCom.sendTcpCommand(command);
        } else {
            Debugger.e("com", "Failed to send server command: " + command);
            return false;
        }
        return true;
    }

    /**
     * Only the primary channel counts; the server channel's state is ignored.
     */
    public boolean isConnected() {
        return localCom != null &&
               (localCom.getComStatus() == Com.ComStatus.LOCAL || localCom.getComStatus() == Com.ComStatus.REMOTE);
    }

    public boolean isLocalConnection() {
        return localCom != null &&
                localCom.isLocalConnection();
    }

    /**
     * Unlike isConnected this does not check localCom for null, so connect must have run first.
     */
    public Com.ComStatus getComStatus() {
        return localCom.getComStatus();
    }

    /**
     * Starts the dedicated server channel, through the proxy if one is set, otherwise through
     * the first traffic server returned by the web service.
     */
    private void connectTrafficServer() {
        final String cachedTrafficServer = Utils.getProxy();
        if (cachedTrafficServer != null) {
            // The server channel gets no master controller and reports to a fresh
            // ServerComListener rather than to the service itself.
            serverCom.comStart(new ServerComListener(), this, cachedTrafficServer, project.id, null);
        } else {
            Global.getWebServiceCom().sendGetTrafficServer(new TorsadexWebServiceCom.ResultListener() {
                @Override
                public void onSuccess(@NonNull Object results) {
                    // An answer that comes after disconnect starts nothing
                    if (listener == null) {
                        return;
                    }
                    // Unchecked cast; the web service result is treated as a list of
                    // TrafficServerInfo.
                    List<TrafficServerInfo> trafficServers = (List<TrafficServerInfo>)results;
                    // Hosts with an empty address are skipped and only the first usable one is
                    // started; if none has an address the server channel stays unstarted.
                    for (TrafficServerInfo host : trafficServers) {
                        if (!TextUtils.isEmpty(host.hostAddress)) {
                            serverCom.comStart(new ServerComListener(), ComService.this, host.hostAddress, project.id, null);
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * Inner class to handle status changes of the com channel to the server
     */
    class ServerComListener implements Com.OnComListener {

        @Override
        public void onComStatusChanged(Com.ComStatus comStatus) {
            // The instanceof test also fails for a null listener, so only a Gui2Activity listener
            // hears server-channel status.
            if (listener != null && listener instanceof Gui2Activity) {
                ((Gui2Activity)listener).onServerChannelComStatusChange(comStatus);
            }
        }

        @Override
        public void onComProcessTCP(String[] data) {
            // TCP data from the server channel takes the same path as data from the primary
            // channel.
            ComService.this.onComProcessTCP(data);
        }

        @Override
        public void notifyHostingStatus(int connects) {
            // no notification currently
        }
    }
}
