package app.galaxy.camera;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SASocket;

import app.storage.Logger;

import java.io.IOException;

/**
 * One connection to the watch. What the watch sends goes to the processor's processData; the
 * processor's messages, frames and sound go back on the app's channel. When the connection is
 * lost the processor is disposed, unless it is recording: then disposal waits for disconnect(),
 * which the processor calls once the recording is finished.
 */
public class ServiceConnection extends SASocket {
    static final int CHANNEL_ID = 104;
    AccessoryService service;

    @Override
    public void onReceive(int channelId, byte[] data) {
        FileTransferCallback processor = service.getProcessor();
        if (processor != null) {
            processor.processData(data);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        Logger.debug("ServiceConnection.onServiceConnectionLost(" + reason + ")");
        FileTransferCallback processor = service.getProcessor();
        if (processor != null && processor.isReady()) {
            service.disposeProcessor();
        }
    }

    /**
     * The processor calls this from inside its own work, so it is disposed once that has returned.
     */
    public void disconnect() {
        new Handler(Looper.getMainLooper()).post(service::disposeProcessor);
    }

    public void sendMessage(String message) {
        sendMessage(message.getBytes());
    }

    public void sendMessage(byte[] data) {
        try {
            send(CHANNEL_ID, data);
        } catch (IOException e) {
            Logger.logException("ServiceConnection.sendMessage", e);
        }
    }
}
