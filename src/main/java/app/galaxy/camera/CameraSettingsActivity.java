/*
 * Settings screen that opens first. It wires the storage, reset and report preferences, shows
 * where images and audio are stored, starts the intro on first launch and runs BillingManager on a
 * background thread so the premium settings are refreshed. A folder picked for either location
 * returns through onActivityResult, which keeps lasting access to it, saves it and updates that
 * summary.
 */
package app.galaxy.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.galaxy.billing.BillingManager;
import app.storage.CameraStorage;
import app.storage.CameraUtils.CaptureType;
import app.storage.Logger;

/**
 * The launcher: the settings that the processors read. On first launch it shows the intro. It
 * asks the store what the user bought each time it is created, so a purchase reaches the settings.
 */
public class CameraSettingsActivity extends SettingsActivity implements BillingManager.BillingListener {
    /**
     * Request codes tell onActivityResult which location a picked folder belongs to; any other
     * code goes to the superclass.
     */
    private static final int PICK_FOLDER = 105;
    private static final int PICK_FOLDER_AUDIO = 106;
    /**
     * The permissions asked for in onResume.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private CameraStorage storage;
    private BillingManager billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        storage = new CameraStorage(this);
        findPreference("storageLocation").setOnPreferenceClickListener(preference -> pickFolder(PICK_FOLDER));
        findPreference("storageLocationAudio").setOnPreferenceClickListener(preference -> pickFolder(PICK_FOLDER_AUDIO));
        findPreference("resetSettings").setOnPreferenceClickListener(preference -> confirmResetSettings());
        findPreference("mailReport").setOnPreferenceClickListener(preference -> confirmMailReport());
        showStorageSummary(CaptureType.image);
        showStorageSummary(CaptureType.audio);
        if (prefs.isFirstLaunch()) {
            startActivity(new Intent(this, IntroActivity.class));
        }
        // BillingManager's constructor queries the store and writes the settings before it
        // returns, so it runs off the main thread; onReady is then called on that thread.
        new Thread(() -> billing = BillingManager.getInstance(this)).start();
    }

    @Override
    protected void onDestroy() {
        // Still null when the billing thread has not finished.
        if (billing != null) {
            billing.dispose();
            billing = null;
        }
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onReady() {
        Logger.debug("CameraSettingsActivity: billing ready");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The battery check starts only if permissionReady is set, requestPermissionsIfNeeded
        // returns true and batteryPromptReady is set; with permissionReady false no permission
        // request is made.
        if (permissionReady && requestPermissionsIfNeeded(PERMISSIONS) && batteryPromptReady) {
            startBatteryCheck();
        }
    }

    private boolean pickFolder(int requestCode) {
        // Returning true marks the click as handled.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
        return true;
    }

    private void showStorageSummary(CaptureType type) {
        final boolean audio = type == CaptureType.audio;
        // The chosen folder's path is shown only while the stored URI can still be read; otherwise
        // the type's default text is shown.
        findPreference(audio ? "storageLocationAudio" : "storageLocation").setSummary(
                storage.canReadUri(Uri.parse(storage.getStorageLocation(type)))
                        ? storage.getStorageFile(type).getPath()
                        : getString(audio ? R.string.storageLocationAudio_default : R.string.storageLocation_default));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_FOLDER && requestCode != PICK_FOLDER_AUDIO) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled pick or a result without a URI leaves the stored location unchanged.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            final CaptureType type = requestCode == PICK_FOLDER_AUDIO ? CaptureType.audio : CaptureType.image;
            final Uri uri = data.getData();
            // Without a persistable grant, access to the picked tree would end with the process
            // and the stored URI could no longer be read.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            storage.setStorageLocation(uri.toString(), type);
            showStorageSummary(type);
        }
    }
}
