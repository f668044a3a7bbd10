/*
 * Stand-in for the Samsung Accessory framework's file transfer, which no registry serves: send
 * copies the file into the peer's folder (the watch's side) and reports the result to the
 * listener.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SAFileTransfer {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FATAL = 1;

    public interface EventListener {
        void onTransferCompleted(int transactionId, String fileName, int errorCode);
    }

    private final EventListener listener;
    private int lastTransactionId;

    public SAFileTransfer(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the transaction id that the report names.
     */
    public int send(SAPeerAgent peer, String path) {
        final int transactionId = ++lastTransactionId;
        final File source = new File(path);
        int error = ERROR_NONE;
        try {
            Files.copy(source.toPath(), new File(peer.getFolder(), source.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            error = ERROR_FATAL;
        }
        listener.onTransferCompleted(transactionId, path, error);
        return transactionId;
    }
}
