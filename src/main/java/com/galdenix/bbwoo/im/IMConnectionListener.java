/*
 * Mirrors the Smack connection lifecycle into OFConnection.status and posts an
 * IMConnStatusChangeEvent for each change. Its code is 0 for a plain connect or close, 1 for
 * reconnect results and ordinary errors, and 2 for a stream conflict. A successful connect or
 * reconnect triggers login. Authentication then initialises the service's listeners, starts server
 * pings, sends online presence, posts the event and flushes delayed stanzas, in that order. A
 * failed ping closes and reopens the connection.
 */
package com.galdenix.bbwoo.im;

import android.util.Log;

import com.galdenix.bbwoo.event.IMConnStatusChangeEvent;
import com.galdenix.bbwoo.util.CommonLib;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class IMConnectionListener implements ConnectionListener{

    /**
     * A weak reference lets the service be collected; once it is, authenticated skips
     * initListeners.
     */
    private WeakReference<IMService> serviceReference;

    private final static String TAG = "IMConnectionListener";

    /**
     * Runs when a ping fails: the old connection is closed before a new one is opened.
     */
    private PingFailedListener reconnectTask = () -> {
        OFConnection.getInstance().closeConnection();
        OFConnection.getInstance().openConnection();
    };

    IMConnectionListener(IMService service){
        this.serviceReference = new WeakReference<>(service);
    }

    @Override
    public void connected(XMPPConnection connection) {
        Log.i(TAG, "IM connection is connected.");
        // The status is set before posting, so subscribers reading OFConnection.status see the new
        // value.
        OFConnection.getInstance().status = OFConnection.Status.CONNECTED;
        EventBus.getDefault().post(new IMConnStatusChangeEvent(OFConnection.Status.CONNECTED, 0));
        OFConnection.getInstance().login();
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {

        Log.i(TAG, "IM connection is authenticated.");

        OFConnection.getInstance().status = OFConnection.Status.AUTHENTICATED;

        // The service's listeners are set up only after authentication and before presence is
        // sent.
        if(serviceReference != null && serviceReference.get() != null) {
            serviceReference.get().initListeners();
        }

        initPingServer();
        OFConnection.getInstance().sendOnlinePresence();

        EventBus.getDefault().post(new IMConnStatusChangeEvent(OFConnection.Status.AUTHENTICATED, 0));
        // Delayed stanzas go out last, after presence has been sent and subscribers have been told
        // the connection is authenticated.
        OFConnection.getInstance().sendDelayStanzas();
    }

    @Override
    public void connectionClosed() {
        Log.i(TAG, "IM connection is closed.");
        OFConnection.getInstance().status = OFConnection.Status.DISCONNECTED;

        EventBus.getDefault().post(new IMConnStatusChangeEvent(OFConnection.Status.DISCONNECTED, 0));

    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.i(TAG, "IM connection closed on error: " + e.getMessage());
        OFConnection.getInstance().status = OFConnection.Status.DISCONNECTED;
        int code = 0;

        // Conflict is detected from the error text; for example, a "stream:error (conflict)"
        // message gives code 1 and the event carries 2, while any other error gives 0 and the
        // event carries 1.
        if(!CommonLib.empty(e.getMessage()) && e.getMessage().contains("stream:error (conflict)")){
            code = 1;
        }

        if (code == 1) {
            // On a conflict, automatic reconnection is turned off, so Smack does not reconnect by
            // itself.
            ReconnectionManager.getInstanceFor(OFConnection.getInstance().getConnection()).disableAutomaticReconnection();
        }
        EventBus.getDefault().post(new IMConnStatusChangeEvent(OFConnection.Status.DISCONNECTED, 1 + code));

    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
        Log.i(TAG, "IM connection reconnect successfully.");
        OFConnection.getInstance().status = OFConnection.Status.CONNECTED;
        // Code 1 marks this connect as a reconnection rather than a first connect.
        EventBus.getDefault().post(new IMConnStatusChangeEvent(OFConnection.Status.CONNECTED, 1));
        OFConnection.getInstance().login();
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.i(TAG, "IM connection reconnect failed.");
        OFConnection.getInstance().status = OFConnection.Status.DISCONNECTED;
        EventBus.getDefault().post(new IMConnStatusChangeEvent(OFConnection.Status.DISCONNECTED, 1));
    }

    private void initPingServer(){
        PingManager pingManager=PingManager.getInstanceFor(OFConnection.getInstance().getConnection());
        // The interval is in seconds, and the explicit ping waits up to 10000 ms; with true as its
        // first argument a failure notifies registered ping-failed listeners.
        pingManager.setPingInterval(10);
        //If this ping to server failed, we will manually try to reconnect to the server.
        try {
            pingManager.pingMyServer(true, 10000L);
        }catch(Exception e){
            Log.e(TAG, "XMPP server is not connected, can not ping.");
        }
        // reconnectTask is registered again on every authentication.
        pingManager.registerPingFailedListener(reconnectTask);
    }

}
