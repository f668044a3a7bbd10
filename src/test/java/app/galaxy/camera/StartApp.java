package app.galaxy.camera;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.PrefStore;

/**
 * Starts the app under Robolectric, the host: the launcher screen and the accessory service, then
 * a watch connects and sends the commands of -Dcommands (comma-separated, default 1,7,2,5);
 * -Dcamera2=true runs the Camera2 processor.
 * Prints what the watch sent and every message the app sent back, in order, then the files
 * the app wrote and the files the watch received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.class, HostCameraDevice.class, HostCaptureSession.class, HostImageReader.class,
        HostMediaRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("camera2")) {
            PrefStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("camera2", true);
            // the model for which Camera2Processor converts without RenderScript, whose bitcode is a stand-in
            ShadowBuild.setModel("LYA-L29");
            Host.addCamera2(RuntimeEnvironment.getApplication());
        }
        Host host = new Host(System.getProperty("productId", "SM-R800"));
        Robolectric.setupActivity(CameraSettingsActivity.class);
        for (String command : System.getProperty("commands", "1,7,2,5").split(",")) {
            System.out.println("watch > " + command);
            host.send(command);
            for (String message : host.received()) {
                System.out.println("app   > " + message);
            }
        }
        List<File> written = files(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), new ArrayList<>());
        files(new File(Environment.getExternalStorageDirectory(), host.app.getString(R.string.storageLocationAudio_default)), written);
        for (File file : written) {
            System.out.println("file written: " + file + " (" + file.length() + " bytes)");
        }
        for (File file : host.watchFiles()) {
            System.out.println("file on the watch: " + file.getName() + " (" + file.length() + " bytes)");
        }
    }

    private static List<File> files(File folder, List<File> found) {
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                files(child, found);
            } else {
                found.add(child);
            }
        }
        return found;
    }
}
