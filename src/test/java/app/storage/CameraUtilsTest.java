/*
 * Checks CameraUtils helpers: names for video quality ids, product names for watch model ids, and
 * the choice of camera API, which follows the boolean "camera2" setting in PrefStore.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.CamcorderProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    @Test
    public void videoTypeNamesAcrossTheThreeRangesAreUnique() {
        // Plain qualities get bare names, time-lapse ones a " TL" suffix and high-speed ones "
        // HS"; an id with no name, such as QVGA, gives "NON".
        assertEquals("1080p", CameraUtils.getVideoTypeName(CamcorderProfile.QUALITY_1080P));
        assertEquals("720p TL", CameraUtils.getVideoTypeName(CamcorderProfile.QUALITY_TIME_LAPSE_720P));
        assertEquals("2160p HS", CameraUtils.getVideoTypeName(CamcorderProfile.QUALITY_HIGH_SPEED_2160P));
        assertEquals("NON", CameraUtils.getVideoTypeName(CamcorderProfile.QUALITY_QVGA));
        Set<String> names = new HashSet<>();
        int named = 0;
        // Walks 480P through 2160P in each of the three ranges 1000 apart. Every named id is
        // counted, so a set size equal to that count shows that no two ids share a name, and each
        // name leads back to a single id.
        for (int offset = 0; offset <= 2000; offset += 1000) {
            for (int id = CamcorderProfile.QUALITY_480P + offset; id <= CamcorderProfile.QUALITY_2160P + offset; id++) {
                String name = CameraUtils.getVideoTypeName(id);
                if (!name.equals("NON")) {
                    named++;
                    names.add(name);
                }
            }
        }
        assertEquals("a name finds its profile again", named, names.size());
    }

    @Test
    public void productNamesTellTheFitModels() {
        // SM-R360 gets a name containing "Fit" and SM-R800 does not. With true as the second
        // argument, the unknown id SM-X1 comes back unchanged.
        assertTrue(CameraUtils.productName("SM-R360", false).contains("Fit"));
        assertFalse(CameraUtils.productName("SM-R800", false).contains("Fit"));
        assertEquals("SM-X1", CameraUtils.productName("SM-X1", true));
        // formatProductId gives the product name followed by the id in parentheses; an empty id
        // stays empty.
        assertEquals("Galaxy Watch (SM-R800)", CameraUtils.formatProductId("SM-R800", true));
        assertEquals("", CameraUtils.formatProductId("", true));
    }

    @Test
    public void cameraApiFollowsTheSetting() {
        // Without the setting the older camera API is used; storing true under "camera2" switches
        // to Camera2.
        assertFalse(CameraUtils.usesCamera2(RuntimeEnvironment.getApplication()));
        PrefStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("camera2", true);
        assertTrue(CameraUtils.usesCamera2(RuntimeEnvironment.getApplication()));
    }
}
