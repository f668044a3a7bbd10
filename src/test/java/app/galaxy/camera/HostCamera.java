package app.galaxy.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The host's camera device on top of Robolectric's: photo sizes of a phone, flash and zoom, a
 * focus that succeeds, a preview frame whenever one is asked for (solid NV21 of the colour Y, U, V below), and a real
 * JPEG when a picture is taken.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    static final int Y = 81;
    static final int U = 90;
    static final int V = 240;
    /**
     * False plays a phone whose cameras have no flash.
     */
    static boolean flash = true;
    @RealObject
    private Camera camera;

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!parameters.get("picture-size-values").contains("4000x3000")) {
            parameters.set("picture-size-values", "4000x3000,1920x1080,1280x960,640x480");
            parameters.set("flash-mode-values", "auto,on,off,torch");
            parameters.set("flash-mode", "auto");
            if (!flash) {
                parameters.remove("flash-mode-values");
            }
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            setParameters(parameters);
        }
        return parameters;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        if (callback != null) {
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, 0, size.width * size.height, (byte) Y);
            for (int i = size.width * size.height; i < frame.length; i += 2) {
                frame[i] = (byte) V;
                frame[i + 1] = (byte) U;
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onPreviewFrame(frame, camera));
        }
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture = picture();
        new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, camera));
    }

    /**
     * The picture the host's cameras take: a red 640x480 JPEG.
     */
    static byte[] picture() {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
