/*
 * Stand-in for the Samsung Accessory framework's peer agent, which no registry serves: the watch
 * app at the other end of a connection. Besides what the app reads of it (its name and the
 * watch's product id), it plays the watch for the start command and the tests: it connects to an
 * agent, sends bytes that arrive on the app's main thread, keeps in order what the app sent, and
 * holds in its folder the files transferred to it.
 */
package com.samsung.android.sdk.accessory;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final String appName;
    private final String productId;
    private final File folder;
    private final List<byte[]> received = new ArrayList<>();
    private SASocket socket;

    public SAPeerAgent(String appName, String productId, File folder) {
        this.appName = appName;
        this.productId = productId;
        this.folder = folder;
    }

    public String getAppName() {
        return appName;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Where the files sent to this peer land.
     */
    public File getFolder() {
        return folder;
    }

    public void connect(SAAgent agent) {
        agent.requestServiceConnection(this);
    }

    void onConnected(SASocket socket) {
        this.socket = socket;
    }

    public void send(int channelId, byte[] data) {
        final SASocket target = socket;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target.isConnected()) {
                target.onReceive(channelId, data);
            }
        });
    }

    /**
     * The watch goes out of reach: the connection ends from this side.
     */
    public void disconnect() {
        socket.end(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
    }

    synchronized void receive(byte[] data) {
        received.add(data);
    }

    /**
     * What the app sent since the last call, in order.
     */
    public synchronized List<byte[]> takeReceived() {
        List<byte[]> result = new ArrayList<>(received);
        received.clear();
        return result;
    }
}
