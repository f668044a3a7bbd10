/*
 * Stand-in for the Samsung Accessory framework's agent, which no registry serves: the service
 * side of a watch connection. A peer (the watch, played by SAPeerAgent) asks for a connection;
 * the agent accepts it, creates the app's socket class and hands it to
 * onServiceConnectionResponse.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE = 1;
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The framework's side: the peer asks for a connection.
     */
    public void requestServiceConnection(SAPeerAgent peer) {
        onServiceConnectionRequested(peer);
    }

    protected void onServiceConnectionRequested(SAPeerAgent peer) {
        acceptServiceConnectionRequest(peer);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
        SASocket socket;
        try {
            socket = socketClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            onServiceConnectionResponse(peer, null, CONNECTION_FAILURE);
            return;
        }
        socket.open(peer);
        onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
    }

    protected abstract void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result);
}
