package app.galaxy.camera;

import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

/**
 * Contract for an object that reports connection and readiness, is given a connection and
 * transfer, and sends byte arrays.
 */
public interface FileTransferCallback {

	void onConnected();

	boolean isReady();

	void sendData(byte[] data);

	void attachTransfer(ServiceConnection connection,
						SAFileTransfer transfer);
}
