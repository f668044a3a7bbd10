package app.galaxy.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The host's Camera2 capture session on top of Robolectric's, which answers no capture: each
 * request draws into its target surfaces (see HostImageReader) and is answered with a result
 * whose focus, exposure and white balance have settled; a repeating request does so every
 * FRAME_MS of the main looper's clock until it is stopped. Stopping and aborting with nothing in
 * flight do nothing, as on a phone. A null handler means the calling thread's looper.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {
    static final long FRAME_MS = 33;
    /**
     * The last repeating request of any session: what the app asks of the camera in preview.
     */
    static CaptureRequest lastRepeating;
    @RealObject
    private CameraCaptureSession session;
    private Handler repeatingHandler;
    private Runnable repeating;
    private int lastSequenceId;
    private long frameNumber;
    private boolean closed;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        final int sequenceId = ++lastSequenceId;
        handlerOrMine(handler).post(() -> {
            if (!closed) {
                answer(request, callback, sequenceId);
                if (callback != null) {
                    callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                }
            }
        });
        return sequenceId;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        lastRepeating = request;
        final int sequenceId = ++lastSequenceId;
        repeatingHandler = handlerOrMine(handler);
        repeating = new Runnable() {
            @Override
            public void run() {
                answer(request, callback, sequenceId);
                repeatingHandler.postDelayed(this, FRAME_MS);
            }
        };
        repeatingHandler.post(repeating);
        return sequenceId;
    }

    @Implementation
    protected void stopRepeating() {
        if (repeating != null) {
            repeatingHandler.removeCallbacks(repeating);
            repeating = null;
        }
    }

    @Implementation
    protected void abortCaptures() {
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        closed = true;
        super.close();
    }

    private static Handler handlerOrMine(Handler handler) {
        return handler == null ? new Handler(Looper.myLooper()) : handler;
    }

    private void answer(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int sequenceId) {
        frameNumber++;
        for (Surface surface : request.getTargets()) {
            HostImageReader.fill(surface);
        }
        if (callback != null) {
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                    .setSequenceId(sequenceId)
                    .build();
            callback.onCaptureCompleted(session, request, result);
        }
    }
}
