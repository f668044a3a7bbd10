package app.galaxy.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.storage.PrefStore;

/**
 * Plays Android's part that Robolectric leaves to the caller: a phone with a back and a front
 * camera where the app was set up (permissions granted, intro done), the accessory service, a
 * watch connected to it, and the live view activities that the app starts (built here, since
 * startActivity only records them). -Dlog=true prints the app's log.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AccessoryService service;
    final SAPeerAgent watch;
    final List<Intent> otherStarts = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> liveViews = new ArrayList<>();

    Host(String productId) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
            for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P,
                    CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P}) {
                ShadowCamcorderProfile.addProfile(facing, quality, ShadowCamcorderProfile.createProfile(0, quality,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000, 30, 1280, 720,
                        MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
            }
        }
        // the app was set up before: its intro is done, so the processors start no billing thread
        PrefStore.getInstance(app).setFirstLaunchDone();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        service = Robolectric.setupService(AccessoryService.class);
        watch = new SAPeerAgent("Camera", productId, Files.createTempDirectory("watch").toFile());
        watch.connect(service);
        pump();
    }

    private static final int BLOB = 0x21;

    /**
     * A Camera2 back camera with zoom up to 4, focus modes listed out of order, JPEG sizes 4000x3000
     * and 1920x1080, preview sizes of 4:3.
     */
    static void addCamera2(Context context) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfiguration[] configurations = {
                new StreamConfiguration(BLOB, 4000, 3000, false),
                new StreamConfiguration(BLOB, 1920, 1080, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, 1440, 1080, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, 640, 480, false),
                new StreamConfiguration(ImageFormat.PRIVATE, 1440, 1080, false),
        };
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[0];
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configurations,
                durations, durations, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false));
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", chars);
    }

    void send(String command) {
        watch.send(ServiceConnection.CHANNEL_ID, command.getBytes());
        pump();
    }

    /**
     * The app's messages since the last call, in order; frames cut to "data:i;base64,/9j/".
     */
    List<String> received() {
        List<String> messages = new ArrayList<>();
        for (byte[] message : watch.takeReceived()) {
            String text = new String(message);
            messages.add(text.startsWith("data:") ? text.substring(0, Math.min(18, text.length())) : text);
        }
        return messages;
    }

    /**
     * Where photos and videos go unless a folder was chosen.
     */
    static File cameraFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    File[] watchFiles() {
        return watch.getFolder().listFiles();
    }

    /**
     * Runs the main thread until it is idle, letting a camera frame's time pass each round,
     * building the live views the app started and destroying those that finished.
     */
    void pump() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostCaptureSession.FRAME_MS));
            changed = false;
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(LiveViewActivity.class.getName())) {
                    liveViews.add(Robolectric.buildActivity(LiveViewActivity.class, intent).setup());
                } else if (name.equals(LiveViewActivity2.class.getName())) {
                    liveViews.add(Robolectric.buildActivity(LiveViewActivity2.class, intent).setup());
                } else {
                    otherStarts.add(intent);
                }
                changed = true;
            }
            for (ActivityController<? extends Activity> liveView : new ArrayList<>(liveViews)) {
                if (liveView.get().isFinishing()) {
                    liveView.pause().stop().destroy();
                    liveViews.remove(liveView);
                    changed = true;
                }
            }
        }
    }
}
