package app.galaxy.camera;

import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

/**
 * Contract for an object that is disposed, reports readiness, is given a connection and
 * transfer, and processes the byte arrays that the watch sends.
 */
public interface FileTransferCallback {

	void dispose();

	boolean isReady();

	void processData(byte[] data);

	void attachTransfer(ServiceConnection connection,
						SAFileTransfer transfer);
}
