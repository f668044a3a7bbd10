package app.galaxy.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.android.vending.billing.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import app.storage.PrefStore;

/**
 * Watch commands through the accessory service to the Camera2 processor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCameraDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera2SessionTest {
    @Test
    public void initOpensTheCameraThenControlsAndFullAccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("LYA-L29");
        PrefStore.getInstance(context).putBoolean("camera2", true);
        Host.addCamera2(context);
        Host host = new Host("SM-R800");
        host.send("1");
        assertEquals(List.of("se;;1080p,720p,480p;480p;35;0", "mdGet premium"), host.received());
        host.send("13");
        assertFalse(PrefStore.getInstance(context).getBoolean("fullScreen", true));

        StoreBilling.recordPurchase("premium", "GPA.1", "watch-purchase");
        host.send("dump:watch-purchase");
        assertEquals(List.of("se;;1080p,720p,480p;480p;35;1", "mdZoom: x1.0"), host.received());
        host.send("10");
        assertEquals(List.of("mdZoom: x1.5"), host.received());
        StoreBilling.clearPurchases();
    }
}
