/*
 * Abstract base for preference screens: it opens the shared PrefStore in onCreate, closes it in
 * onDestroy, and offers helpers for permissions, battery-optimization exemption, overlay
 * permission, settings reset and a support mail. Two flags gate prompts: permissionReady is
 * cleared when permissions are requested and set again one second after a denial or an OK result
 * for request 101, and batteryPromptReady is cleared when the battery check starts and set one
 * second after an OK result for request 104. The battery check runs on a worker thread and ends in
 * the overlay-permission prompt on the UI thread, either directly or when the 104 result returns.
 */
package app.galaxy.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

import app.galaxy.billing.BillingManager;
import app.storage.CameraUtils;
import app.storage.Logger;
import app.storage.PrefStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SettingsActivity extends PreferenceActivity {
	public PrefStore prefs;
	boolean permissionReady = true;
	boolean batteryPromptReady = true;

	/**
	 * The positive button resolves uriId through getString and launches it via openUriById; the
	 * negative button only logs.
	 */
	private void showOpenUriDialog(int messageId, final int uriId) {
		Logger.log("AlertDialogUri: " + getString(uriId));
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId);
		builder.setNegativeButton(R.string.later, (dialog, which) -> Logger.log("Later"));
		builder.setPositiveButton(R.string.open, (dialog, which) -> openUriOnConfirm(uriId, dialog, which));
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	void showToast(int resId) {
		final String text = getString(resId);
		Logger.log("showToast: " + text);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void openUriOnConfirm(int uriId, DialogInterface dialog, int which) {
		openUriById(uriId);
	}

	void startBatteryCheck() {
		batteryPromptReady = false;
		// Package lookups run on a new thread; batteryPromptReady becomes true again only through
		// onActivityResult for request 104 with RESULT_OK.
		new Thread(() -> checkBatteryOptimization()).start();
	}

	/**
	 * Runs off the UI thread. Its dialogs are posted to the UI thread, so the worker ends.
	 */
	private void checkBatteryOptimization() {
		// Without a PowerManager the exemption state can't be checked, so the user is pointed at
		// the settings page through a dialog instead.
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			runOnUiThread(() -> showOpenUriDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri));
			return;
		}
		PackageManager pm = getPackageManager();
		// This app is checked first, then the listed companion packages; only the first one that
		// is installed, holds the exemption permission and is still optimized gets a prompt, and
		// the return ends the scan.
		for (String packageName : new String[] {getPackageName(),
				"com.samsung.android.app.watchmanager",
				"com.samsung.accessory",
				"com.samsung.android.geargplugin",
				"com.samsung.android.gearpplugin",
				"com.samsung.android.gearrplugin"
		}) {
			if (isPackageInstalled(packageName)
					&& pm.checkPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
					packageName) == PackageManager.PERMISSION_GRANTED
					&& !powerManager.isIgnoringBatteryOptimizations(packageName)) {
				try {
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					// The answer comes back as request 104, where onActivityResult runs the
					// overlay check.
					startActivityForResult(intent, 104);
				} catch (ActivityNotFoundException | NullPointerException e) {
					Logger.logError("galaxyCamera", e);
					// If no activity handles the request, the manual-settings dialog is shown
					// instead, and the overlay check is not reached on this path.
					runOnUiThread(() -> showOpenUriDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri));
				}
				return;
			}
		}
		// No package needs an exemption, so the overlay check runs straight away on the UI thread.
		runOnUiThread(() -> recheckOverlayPermission());
	}

	void checkOverlayPermission() {
		// Prompts only on Android 11 (R) and later, only while overlays are not yet allowed, and
		// only if the activity is still alive, since the worker thread may post after it is
		// destroyed; the dialog can't be cancelled, so OK is the only way out.
		if (!isDestroyed()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& !Settings.canDrawOverlays(this)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.liveViewAutoStart_api30);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", (dialog, which) -> openOverlaySettings(dialog, which));
			builder.show();
		}
	}

	private void openOverlaySettings(DialogInterface dialog, int which) {
		Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
		// Request 102 has no case in onActivityResult, so returning from the overlay settings
		// triggers nothing further.
		startActivityForResult(myIntent, 102);
	}

	private void recheckOverlayPermission() {
		checkOverlayPermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request 101 is handled, and a result arriving while permissionReady is already true
		// is ignored; if every permission was granted, the flag is not set here.
		if (requestCode == 101) {
			if (permissionReady) {
				return;
			}
			// a denied permission re-enables the permission request after a short delay
			for (int permissionResult : grantResults) {
				if (permissionResult == PackageManager.PERMISSION_DENIED) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							permissionReady = true;
						}
					}, 1000);
					return;
				}
			}
		}
	}

	/**
	 * Clears permissionReady even when nothing is missing. It returns true only if every given
	 * permission is already granted, which includes an empty argument list. Otherwise it requests
	 * just the missing ones under code 101 and returns false, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	boolean requestPermissionsIfNeeded(String... permissions) {
		permissionReady = false;
		final List<String> missingPermissions = new ArrayList<>();
		for (String permission : permissions) {
			final int result = checkSelfPermission(permission);
			if (result == PackageManager.PERMISSION_DENIED) {
				missingPermissions.add(permission);
			}
		}
		if (!missingPermissions.isEmpty()) {
			requestPermissions(missingPermissions.toArray(new String[0]), 101);
			return false;
		}
		return true;
	}

	boolean isPackageInstalledById(int packageNameId) {
		return isPackageInstalled(getString(packageNameId));
	}

	/**
	 * Returns true for any package the PackageManager can find and false when the lookup throws
	 * NameNotFoundException.
	 */
	boolean isPackageInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns true at once, before the user answers; settings are reset only when OK is pressed.
	 */
	boolean confirmResetSettings() {
		Logger.log("Fun.resetSettings(...)");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(R.string.checkResetSettingsMessage)
			.setPositiveButton("OK", (dialog, which) -> resetSettingsToDefaults(dialog, which))
			.setNegativeButton("Cancel", (dialog, which) -> {});
		builder.show();
		return true;
	}

	private void resetSettingsToDefaults(DialogInterface dialog, int which) {
		// Camera2 keys hold ints and legacy keys hold strings; only the set for the API currently
		// in use is reset, and the other set is left as it was.
		if (CameraUtils.usesCamera2(this)) {
			prefs.putInt("exposure2", 0);
			prefs.putInt("flashMode2", 0);
			prefs.putInt("sceneMode2", 0);
			prefs.putInt("whiteBalance2", 0);
			prefs.putInt("colorEffect2", 0);
		}
		else {
			prefs.putInt("exposure", 0);
			prefs.putString("flashMode", "auto");
			prefs.putString("sceneMode", "auto");
			prefs.putString("whiteBalance", "auto");
			prefs.putString("colorEffect", "none");
		}

		// An empty string stands for the default location, and the preference summary is updated
		// to match.
		if (!prefs.getString("storageLocation").isEmpty()) {
			prefs.putString("storageLocation", "");
			findPreference("storageLocation").setSummary(getString(R.string.storageLocation_default));
		}

		if (!prefs.getString("storageLocationAudio").isEmpty()) {
			prefs.putString("storageLocationAudio", "");
			final Preference preference = findPreference("storageLocationAudio");
			if (preference != null) {
				preference.setSummary(getString(R.string.storageLocationAudio_default));
			}
		}
	}

	/**
	 * Returns true at once; Cancel does nothing, and only OK builds and opens the mail.
	 */
	boolean confirmMailReport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.checkMailReportMessage).setPositiveButton("OK", (dialog, which) -> sendMailReport(dialog, which)).setNegativeButton("Cancel", (dialog, which) -> ignoreMailReport(dialog, which));
		builder.show();
		return true;
	}

	private void sendMailReport(DialogInterface dialog, int which) {
		// If the app's own package lookup fails, the version falls back to an empty string.
		String appVer;
		try {
			appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVer = "";
		}
		final String productId = CameraUtils.formatProductId(prefs.getString("productId"),
				true);
		final String deviceId = CameraUtils.getDeviceId(false)
				+ " (" + Build.MODEL + ")";
		// The subject prefix is two bullets for a premium subscription, one bullet for premium, "-
		// " for a valid trial, and nothing otherwise. It is followed by the app name, version,
		// device id with model, OS release, product id and the user id with "GPA." and ".SUB"
		// removed (so "GPA.1234" becomes "1234"), all separated by bullets.
		final String uriString = "mailto:"
				+ "support@mail.example"
				+ "?subject="
				+ (BillingManager.isPremiumSub(this) ? "\u2022\u2022 " :
				BillingManager.isPremium(this) ? "\u2022 " : BillingManager.isTrialValid(this, null) ? "- " : "")
				+ getResources().getString(R.string.app_name)
				+ " \u2022 "
				+ appVer
				+ " \u2022 "
				+ deviceId
				+ " \u2022 "
				+ Build.VERSION.RELEASE
				+ " \u2022 "
				+ productId
				+ " \u2022 "
				+ prefs.getString("userId").replace("GPA.",
				"").replace(".SUB", "");
		openUri(uriString);
	}

	private void ignoreMailReport(DialogInterface dialog, int which) {

	}

	boolean openUriById(int id) {
		return openUri(getString(id));
	}

	/**
	 * Returns false instead of throwing when no app can view the URI or a NullPointerException
	 * occurs, so callers can react to the failure.
	 */
	boolean openUri(String uriString) {
		Logger.log("openUri(" + uriString + ")");
		Intent intent = new Intent(
				Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uriString));
		try {
			startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException | NullPointerException e) {
			Logger.logError("galaxyCamera", e);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For 101 an OK result sets permissionReady after one second. For 104 the overlay check
		// runs whatever the result, and batteryPromptReady is set after one second only on OK.
		switch (requestCode) {
			case 101:
				if (resultCode == RESULT_OK) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							permissionReady = true;
						}
					}, 1000);
				}
				break;
			case 104:
				checkOverlayPermission();
				if (resultCode == RESULT_OK) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							batteryPromptReady = true;
						}
					}, 1000);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prefs are opened here and closed and nulled in onDestroy, so helpers that use prefs work
		// only between these two calls.
		prefs = PrefStore.getInstance(this);
		prefs.open();
	}

	@Override
	protected void onDestroy() {
		if (prefs != null) {
			prefs.close();
			prefs = null;
		}
		super.onDestroy();
	}
}
