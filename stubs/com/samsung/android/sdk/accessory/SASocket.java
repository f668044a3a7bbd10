/*
 * Stand-in for the Samsung Accessory framework's socket, which no registry serves: one
 * connection between the app and a peer. What the app sends goes to the peer in order; what the
 * peer sends arrives in onReceive. Closing it from either side ends it, and the app hears of
 * that in onServiceConnectionLost.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 1;
    public static final int CONNECTION_LOST_LOCAL_CLOSE = 2;
    private SAPeerAgent peer;
    private boolean connected;

    void open(SAPeerAgent peer) {
        this.peer = peer;
        connected = true;
        peer.onConnected(this);
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        peer.receive(data);
    }

    public boolean isConnected() {
        return connected;
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return peer;
    }

    public void close() {
        end(CONNECTION_LOST_LOCAL_CLOSE);
    }

    void end(int reason) {
        if (connected) {
            connected = false;
            onServiceConnectionLost(reason);
        }
    }

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
