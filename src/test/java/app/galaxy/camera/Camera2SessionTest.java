/*
 * Drives the app from the watch's side on a phone whose camera is reached through Camera2: each
 * test builds a Host, sends watch commands as text and checks the replies, the stored settings and
 * the files written. The shadows named in @Config replace the framework's camera and recorder
 * classes, and purchases recorded in StoreBilling are cleared after each test so premium state
 * does not carry over between tests.
 */
package app.galaxy.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;

import com.android.vending.billing.StoreBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.List;

import app.storage.PrefStore;

/**
 * Watch commands through the accessory service to the Camera2 processor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCameraDevice.class, HostCaptureSession.class, HostImageReader.class, HostMediaRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera2SessionTest {
    @After
    public void forgetPurchases() {
        StoreBilling.clearPurchases();
    }

    // Sets the phone model, turns the stored "camera2" setting on and registers the Camera2 back
    // camera, all before the Host connects a watch with the given product id.
    private static Host camera2Host() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("LYA-L29");
        PrefStore.getInstance(context).putBoolean("camera2", true);
        Host.addCamera2(context);
        return new Host("SM-R800");
    }

    @Test
    public void initOpensTheCameraThenControlsAndFullAccess() throws Exception {
        Host host = camera2Host();
        Context context = host.app;
        host.send("1");
        // The "se" reply's fields are split by ';', so the size list is comma-joined; its last
        // field reads 0 here and 1 once the purchase is confirmed below.
        assertEquals(List.of("se;;1080p,720p,480p;480p;35;0", "mdGet premium"), host.received().subList(0, 2));
        host.send("13");
        // Reading with a default of true proves that command "13" really stored false.
        assertFalse(PrefStore.getInstance(context).getBoolean("fullScreen", true));

        StoreBilling.recordPurchase("premium", "GPA.1", "watch-purchase");
        host.send("dump:watch-purchase");
        assertEquals(List.of("se;;1080p,720p,480p;480p;35;1", "mdZoom: x1.0"), host.received());
        host.send("10");
        assertEquals(List.of("mdZoom: x1.5"), host.received());
    }

    @Test
    public void aPreviewFrameGoesBackAndAPhotoIsSavedAndShown() throws Exception {
        Host host = camera2Host();
        host.send("1");
        host.received();
        assertEquals("focus modes found in any order", CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) HostCaptureSession.lastRepeating.get(CaptureRequest.CONTROL_AF_MODE));
        host.send("7");
        // received() cuts frames to their prefix, and /9j/ is the base64 start of every JPEG.
        assertTrue(host.received().get(0).startsWith("data:i;base64,/9j/"));

        host.send("2");
        List<String> photo = host.received();
        assertEquals("tr", photo.get(photo.size() - 1));
        assertTrue(photo.get(photo.size() - 2).startsWith("data:i;base64,/9j/"));
        File[] saved = Host.cameraFolder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
    }

    @Test
    public void aRecordingThatOutlivesItsConnectionIsFinishedByTheStopButton() throws Exception {
        Host host = camera2Host();
        host.send("1");
        host.send("3");
        assertTrue(host.received().contains("ti"));
        // The "ti" reply shows recording began; the service must keep the processor after the
        // watch leaves.
        host.watch.disconnect();
        assertNotNull("kept while recording", host.service.getProcessor());

        host.app.sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_BTN_STOP"));
        // pump delivers the stop broadcast, which alone must finish a non-empty .mp4 and dispose
        // the processor.
        host.pump();
        File[] saved = Host.cameraFolder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertTrue("the recorder finished its file", saved[0].length() > 0);
        assertNull("disposed once the recording ended", host.service.getProcessor());
    }
}
