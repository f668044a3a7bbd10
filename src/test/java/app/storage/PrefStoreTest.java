/*
 * Checks PrefStore, the settings store obtained from the application context. The tests cover
 * lists stored as comma-joined strings, reads of unset keys, reads of a value under the wrong
 * type, and the first-launch flag.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {
    private final PrefStore prefs = PrefStore.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void storedListReadsBackAsOneFieldOfTheSettingsMessage() {
        // putStringList joins the items with commas, so getString returns "1080p,720p".
        prefs.putStringList("videoTypeList0", List.of("1080p", "720p"));
        assertEquals("1080p,720p", prefs.getString("videoTypeList0"));
        // The joined value holds no ';', so "se1080p,720p;1080p" splits into two fields, and
        // length minus one is 1.
        assertEquals(1, ("se" + prefs.getString("videoTypeList0") + ";1080p").split(";").length - 1);
    }

    @Test
    public void unsetValuesAndValuesOfAnotherType() {
        // An unset string reads as "", and the other getters return the default they are given.
        assertEquals("", prefs.getString("photoSize0"));
        assertEquals("auto", prefs.getStringOrDefault("flashMode", "auto"));
        assertTrue(prefs.getBoolean("fullScreen", true));
        assertFalse(prefs.getBoolean("locationTags"));
        prefs.putString("flashMode2", "auto");
        // A string read back as an int throws ClassCastException instead of returning the default.
        assertThrows(ClassCastException.class, () -> prefs.getInt("flashMode2", 0));
    }

    @Test
    public void firstLaunchLastsUntilTheIntroIsDone() {
        assertTrue(prefs.isFirstLaunch());
        // The flag survives a new getInstance call, so it is stored, not held per object.
        prefs.setFirstLaunchDone();
        assertFalse(PrefStore.getInstance(RuntimeEnvironment.getApplication()).isFirstLaunch());
    }
}
