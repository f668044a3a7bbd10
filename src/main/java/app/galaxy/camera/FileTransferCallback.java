package app.galaxy.camera;

import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

/**
 * Contract for an object that is disposed, reports readiness, is given a connection and
 * transfer, and sends byte arrays.
 */
public interface FileTransferCallback {

	void dispose();

	boolean isReady();

	void sendData(byte[] data);

	void attachTransfer(ServiceConnection connection,
						SAFileTransfer transfer);
}
