package app.galaxy.camera;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's recorder on top of Robolectric's, which writes no file and whose input surface is
 * not valid: its input surface is a valid one of the video's size, and stop() writes a few bytes
 * to the output path or file descriptor that the app gave it, as a device's recorder writes its
 * file.
 */
@Implements(android.media.MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
    private static final byte[] RECORDING = {0, 0, 0, 8, 'f', 't', 'y', 'p'};
    private ImageReader input;

    @Implementation
    @Override
    protected Surface getSurface() {
        if (input == null) {
            input = ImageReader.newInstance(getVideoWidth(), getVideoHeight(), ImageFormat.YUV_420_888, 2);
        }
        return input.getSurface();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            if (getOutputPath() != null) {
                try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(RECORDING);
                }
            } else {
                // the descriptor is the app's: written, not closed
                new FileOutputStream(getOutputFileDescriptor()).write(RECORDING);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (input != null) {
            input.close();
            input = null;
        }
    }
}
