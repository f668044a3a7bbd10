/*
 * Drives the settings activity through its confirm dialogs, preference clicks, activity results
 * and permission requests, then checks the stored preferences, the preference summaries and the
 * intents the activity started. Tests write preferences through prefs before creating the activity
 * and read them back afterwards. confirm() presses the positive button of the newest dialog, and
 * nextStart() searches the intents the activity has started.
 */
package app.galaxy.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ImageView;

import com.android.vending.billing.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.galaxy.billing.BillingManager;
import app.storage.CameraUtils;
import app.storage.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application context the activity runs in, so values written here before
     * setup are the ones the activity reads.
     */
    private final PrefStore prefs = PrefStore.getInstance(context);

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted to the main looper by the click finish before the test reads
        // preferences or intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next start of that action or activity class that the activity recorded.
     */
    private static Intent nextStart(Activity activity, String actionOrClass) {
        // Each call consumes one recorded intent, so intents skipped here are gone for later
        // calls, and the method returns null once the queue is empty.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            // Matches either the action or, for explicit intents, the component's class name, and
            // the null check keeps implicit intents from failing here.
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void resetSettingsClearsWhatItNamesForTheCameraApiInUse() {
        prefs.putInt("exposure", 3);
        prefs.putString("flashMode", "on");
        prefs.putString("colorEffect", "mono");
        prefs.putInt("exposure2", 2);
        prefs.putString("storageLocation", "content://" + "com.android.externalstorage.documents/tree/primary%3AX");
        CameraSettingsActivity activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        // With camera2 unset, the reset sets exposure, flashMode and colorEffect to 0, auto and
        // none and empties the storage location, but leaves exposure2 at 2.
        assertTrue(activity.confirmResetSettings());
        confirm();
        assertEquals(0, prefs.getInt("exposure", -1));
        assertEquals("auto", prefs.getString("flashMode"));
        assertEquals("none", prefs.getString("colorEffect"));
        assertEquals(2, prefs.getInt("exposure2", -1));
        assertEquals("", prefs.getString("storageLocation"));
        // An empty storage location is summarised as the default DCIM/Camera folder.
        assertEquals("DCIM/Camera", activity.findPreference("storageLocation").getSummary());

        // Once camera2 is true, the next reset zeroes exposure2 as well.
        prefs.putBoolean("camera2", true);
        activity.confirmResetSettings();
        confirm();
        assertEquals(0, prefs.getInt("exposure2", -1));
    }

    @Test
    public void mailReportSubjectCarriesTheMarkerAndTheFields() throws Exception {
        prefs.putString("productId", "SM-R800");
        CameraSettingsActivity activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        activity.confirmMailReport();
        confirm();
        // The report is an ACTION_VIEW mailto intent whose subject joins fields with bullet
        // separators. The expected string is rebuilt from the same CameraUtils device id and Build
        // values, and with no purchase the last field is empty.
        String unpaid = nextStart(activity, Intent.ACTION_VIEW).getData().toString();
        assertEquals("mailto:support@mail.example?subject=Watch Camera \u2022 1.0 \u2022 "
                + CameraUtils.getDeviceId(false) + " (" + Build.MODEL + ") \u2022 " + Build.VERSION.RELEASE
                + " \u2022 Galaxy Watch (SM-R800) \u2022 ", unpaid);

        // The purchase is picked up asynchronously after a new settings activity starts, so the
        // loop polls isPremiumSub for up to 200 × 10 ms, about two seconds.
        StoreBilling.recordPurchase("premium_sub", "GPA.3344-5566.SUB", "store-purchase");
        activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        for (int i = 0; i < 200 && !BillingManager.isPremiumSub(context); i++) {
            Thread.sleep(10);
        }
        // The store is cleared before the report, yet the subject below still shows the
        // subscription, so the report relies on the state found before the clear.
        StoreBilling.clearPurchases();
        activity.confirmMailReport();
        confirm();
        String subscribed = nextStart(activity, Intent.ACTION_VIEW).getData().toString();
        assertTrue(subscribed.startsWith("mailto:support@mail.example?subject=\u2022\u2022 Watch Camera"));
        // A subscriber's subject gains two leading bullets and ends with the order id without its
        // GPA. prefix and .SUB suffix, here 3344-5566.
        assertTrue(subscribed.endsWith(" \u2022 3344-5566"));
    }

    @Test
    public void aChosenFolderIsStoredAndSummarised() {
        CameraSettingsActivity activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        // The click listener is called directly, and it starts an ACTION_OPEN_DOCUMENT_TREE picker
        // that nextStart() fetches so a result can be delivered to it.
        activity.findPreference("storageLocationAudio").getOnPreferenceClickListener()
                .onPreferenceClick(activity.findPreference("storageLocationAudio"));
        Intent pick = nextStart(activity, Intent.ACTION_OPEN_DOCUMENT_TREE);
        File folder = new File(Environment.getExternalStorageDirectory(), "Sounds");
        // Created on external storage so that primary:Sounds in the tree URI refers to a real
        // directory.
        folder.mkdirs();
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Sounds");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs.getString("storageLocationAudio"));
        // The preference stores the URI string while the summary shows the file path it resolves
        // to, and the video location keeps its default summary.
        assertEquals(folder.getPath(), activity.findPreference("storageLocationAudio").getSummary());
        assertEquals("DCIM/Camera", activity.findPreference("storageLocation").getSummary());

        activity.findPreference("storageLocation").getOnPreferenceClickListener()
                .onPreferenceClick(activity.findPreference("storageLocation"));
        // Nothing after primary: selects the volume root, which is summarised as the external
        // storage directory itself.
        Uri root = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        shadowOf(activity).receiveResult(nextStart(activity, Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                new Intent().setData(root));
        assertEquals(root.toString(), prefs.getString("storageLocation"));
        String volume = Environment.getExternalStorageDirectory().getPath();
        assertEquals(volume, activity.findPreference("storageLocation").getSummary());
        // A fresh activity reads the stored URI back and shows the same summary.
        CameraSettingsActivity again = Robolectric.setupActivity(CameraSettingsActivity.class);
        assertEquals(volume, again.findPreference("storageLocation").getSummary());
    }

    @Test
    public void missingPermissionsAreAskedForThenTheBatteryAndOverlayPrompts() throws Exception {
        CameraSettingsActivity activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        // On a start with nothing granted, the activity requests six permissions at once under
        // request code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With all six granted, the battery prompt is started for a result only later, so
        // batteryPromptReady is still false right after setup and the loop polls for up to 100 ×
        // 10 ms.
        ActivityController<CameraSettingsActivity> granted = Robolectric.buildActivity(CameraSettingsActivity.class).setup();
        assertFalse(granted.get().batteryPromptReady);
        ShadowActivity.IntentForResult battery = null;
        for (int i = 0; i < 100 && battery == null; i++) {
            Thread.sleep(10);
            battery = shadowOf(granted.get()).getNextStartedActivityForResult();
        }
        assertEquals(104, battery.requestCode);
        // Answering the battery prompt with RESULT_OK leads to a dialog showing the auto-start
        // message.
        shadowOf(granted.get()).receiveResult(battery.intent, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.liveViewAutoStart_api30),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theIntroShowsItsPagesAndEndsTheFirstLaunch() {
        CameraSettingsActivity launcher = Robolectric.setupActivity(CameraSettingsActivity.class);
        // On a first launch the launcher starts the intro.
        assertTrue(nextStart(launcher, IntroActivity.class.getName()) != null);
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        int[] pages = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3};
        // Each Next click advances one page, and the first-launch flag stays set until the click
        // on the last page clears it and finishes the intro.
        for (int page : pages) {
            ImageView image = intro.findViewById(R.id.imageView);
            assertEquals(page, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertTrue(prefs.isFirstLaunch());
            intro.findViewById(R.id.nextButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(prefs.isFirstLaunch());
        assertTrue(intro.isFinishing());
        CameraSettingsActivity again = Robolectric.setupActivity(CameraSettingsActivity.class);
        // With the flag cleared, a later launcher start no longer opens the intro.
        assertEquals(null, nextStart(again, IntroActivity.class.getName()));
    }
}
