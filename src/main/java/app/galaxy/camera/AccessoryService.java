/*
 * Accepts the watch's connections as the accessory agent and feeds them to a single camera
 * processor. Each successful connection is linked back to this service, stores the peer's product
 * id in the settings and gets a file transfer whose callback only logs how each transfer ended.
 * The first connection creates a Camera2Processor or CameraProcessor, chosen by the camera2
 * setting, and any later connection while that processor exists is attached to it.
 * ServiceConnection reaches the processor through getProcessor and ends it through
 * disposeProcessor, as onDestroy also does.
 */
package app.galaxy.camera;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import app.storage.CameraUtils;
import app.storage.Logger;
import app.storage.PrefStore;

/**
 * The provider that the watch connects to. The first connection creates the processor of the
 * camera API in use; a connection that comes while it lives is handed to it.
 */
public class AccessoryService extends SAAgent {
    private FileTransferCallback processor;

    public AccessoryService() {
        // The framework creates each socket as the class given here, which the cast to
        // ServiceConnection on a new connection relies on.
        super("AccessoryService", ServiceConnection.class);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result) {
        if (result != CONNECTION_SUCCESS) {
            Logger.error("AccessoryService: connection failed " + result);
            return;
        }
        ServiceConnection connection = (ServiceConnection) socket;
        // Must be set before data arrives, since ServiceConnection's receive and connection-lost
        // callbacks go through service.
        connection.service = this;
        PrefStore.getInstance(this).putString("productId", peer.getProductId());
        SAFileTransfer transfer = new SAFileTransfer((transactionId, fileName, errorCode) ->
                Logger.debug("AccessoryService: transfer " + transactionId + " of " + fileName + " ended with " + errorCode));
        if (processor != null) {
            processor.attachTransfer(connection, transfer);
        } else if (CameraUtils.usesCamera2(this)) {
            processor = new Camera2Processor(this, connection, transfer);
        } else {
            processor = new CameraProcessor(this, connection, transfer);
        }
    }

    FileTransferCallback getProcessor() {
        return processor;
    }

    void disposeProcessor() {
        if (processor != null) {
            // The field is cleared before dispose runs, so a second call made during disposal
            // finds null and does nothing.
            FileTransferCallback disposed = processor;
            processor = null;
            disposed.dispose();
        }
    }

    @Override
    public void onDestroy() {
        disposeProcessor();
        super.onDestroy();
    }
}
