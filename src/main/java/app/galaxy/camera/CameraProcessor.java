/*
 * Runs an android.hardware.Camera for a remote peer reached through the accessory connection.
 * Commands arrive in processData as decimal strings or short text lines, change camera, recorder
 * or preference state, and are answered with text messages that start with a two-letter
 * MessageTag, plus JPEG preview frames sent as base64 text. Frames come from a one-shot preview
 * callback on an offscreen SurfaceTexture, go through YuvToBitmapTask into previewBitmap, and get
 * HUD, focus or recording overlays from overlayBitmap drawn over them before they are sent.
 * cameraState gates most steps: frames are dropped in wait and saved, commands 2 and 3 need ready,
 * and switching camera or control mode is refused during record. A broadcast receiver keeps in
 * step with LiveViewActivity; on SDK R and later the camera, recorder and sound player wait for it
 * to open, and INTENT_ACTION_LIVEVIEW_PREPARED resumes the waiting call.
 */
package app.galaxy.camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import app.storage.CameraStorage;
import app.storage.CameraUtils;
import app.storage.Logger;
import app.storage.PrefStore;
import app.galaxy.billing.BillingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The overridden methods at the end (processData, isReady, dispose, getContext, attachTransfer,
 * onReady) are the entry points from outside; every other method is private and reached from them,
 * from the broadcast receiver, or from camera, sensor and handler callbacks.
 */
public class CameraProcessor implements FileTransferCallback, BillingManager.BillingListener {
    /**
     * Uses seen below: ready means preview runs and capture commands are accepted; wait and saved
     * make onPreviewFrame drop frames; prepare_take_media covers the gap between a capture command
     * and the capture; record_try marks an audio recording waiting for the live view; record
     * blocks camera switching.
     */
    private enum CameraState {ready, wait, saved, record, prepare_take_media, error, record_try}

    /**
     * Declaration order is the order command 9 cycles through, and outside premium that cycle is
     * cut at index 2, leaving zoom and flash.
     */
    private enum ControlMode {zoom, flash, exposure, wb, effect, scene}

    /**
     * toString of each constant is passed to Camera.Parameters as the flash mode, so the names
     * must match the camera's flash strings; ordinal order is the order cycleFlashMode steps
     * through.
     */
    private enum FlashMode {auto, on, off, torch}

    /**
     * Constant names are compared with getSupportedSceneModes and stored under the sceneMode
     * preference, so they must stay equal to the camera's scene strings.
     */
    private enum SceneMode {auto, action, night, hdr}

    /**
     * The camera's strings use hyphens, so '_' is swapped for '-' before every compare or set,
     * e.g. warm_fluorescent becomes warm-fluorescent; the preference keeps the underscore form so
     * valueOf can read it back.
     */
    private enum WhiteBalance {auto, incandescent, fluorescent, warm_fluorescent, daylight, cloudy_daylight, twilight, shade}

    /**
     * Names are passed unchanged to setColorEffect and matched against getSupportedColorEffects;
     * ordinal order is the cycle order.
     */
    private enum ColorEffect {none, mono, negative, solarize, sepia, posterize, whiteboard, blackboard, aqua}

    /**
     * Two-letter prefixes of outgoing messages: se carries the settings list, md the mode line, ti
     * starts the timer, pp marks pause, pv is sent when preview resumes or a capture is refused,
     * tr follows a shown picture or finished recording, er and ip carry text, fs precedes a file
     * transfer, and da starts image data.
     */
    private enum MessageTag {da, tr, pv, ti, pp, se, md, er, ip, fs}

    private Context context;
    /**
     * Wherever checked it is treated like premium, and in sendSettingsInfo it also adds the facing
     * and flash prefix.
     */
    private final boolean widgetMode = false;
    private SAFileTransfer fileTransfer;
    private ServiceConnection accessoryConnection;
    private CameraStorage fileStorage;
    private PrefStore prefStore;
    private Handler mainHandler;
    private SoundPlayer soundPlayer;
    private BillingManager licenseChecker;
    private BroadcastReceiver receiver;
    private boolean soundEnabled;
    private LocationTracker locationHelper;
    private OrientationListener orientationListener;
    private Camera camera;
    /**
     * Preview and sent frames use 16-bit RGB_565, half the memory of ARGB_8888; only the overlay
     * needs alpha.
     */
    private static final Bitmap.Config rgb565Config = Bitmap.Config.RGB_565;
    /**
     * Holds the latest converted frame at view size; drawHud paints straight into it, so the HUD
     * stays until the next frame overwrites it.
     */
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    /**
     * Transparent ARGB layer cleared and redrawn by each HUD, focus or recording draw, then drawn
     * over a frame bitmap.
     */
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    /**
     * Copy of a frame taken while recording, so finishRecording can send the last picture without
     * the recording text.
     */
    private Bitmap lastFrameBitmap;
    /**
     * Both dimensions size every bitmap made in init and every layout calculation; command 0 swaps
     * in the alternate pair before init runs.
     */
    private int viewWidth = 360;
    private int viewHeight = 360;
    private int alternateWidth = 218;
    private int alternateHeight = 434;
    /**
     * Camera preview size; configurePhotoSizes resets it to 0, and onPreviewFrame then reads it
     * from the parameters on the first frame if no size was chosen.
     */
    private int rawPreviewWidth;
    private int rawPreviewHeight;
    /**
     * Size the frame is scaled to before YuvToBitmapTask places it in the view; recomputed for
     * every frame from orientation and fullScreen.
     */
    private int fittedWidth;
    private int fittedHeight;
    /**
     * Created once on the first frame and reused; init clears it so a fresh listener is bound
     * after reinitialising.
     */
    private YuvToBitmapTask.BitmapCallback previewFrameListener;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Tracks LiveViewActivity through the receiver; on SDK R and later camera, recorder and sound
     * starts are put off while it is false.
     */
    private boolean liveViewOpen;
    private CameraState cameraState = CameraState.wait;
    private ControlMode controlMode = ControlMode.zoom;
    private FlashMode flashMode = FlashMode.auto;
    private SceneMode sceneMode = SceneMode.auto;
    private WhiteBalance whiteBalanceMode = WhiteBalance.auto;
    private ColorEffect colorEffectMode = ColorEffect.none;
    private Paint circlePaint;
    private Paint textPaint;
    private Paint hudPaint;
    private MediaRecorder mediaRecorder;
    private int zoomLevel;
    private int maxZoom;
    /**
     * Indexed by facing (0 back, 1 front); holds the id of a wider camera found among ids 2 and
     * up, and 0 means none was found.
     */
    private int[] cameraIdsByFacing = new int[2];
    /**
     * Either CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1), which is why command 8 can flip it
     * with XOR 1.
     */
    private int cameraFacing;
    private boolean useWideCamera;
    private int cameraCount;
    /**
     * Mounting angle of the camera in use; OrientationListener combines it with device tilt for
     * EXIF and recorder rotation.
     */
    private int sensorOrientation;
    /**
     * Playback speed-up for time-lapse; the capture rate is the profile frame rate divided by it.
     */
    private int timeLapseSpeed = 4;
    private int cameraId;
    /**
     * Offscreen texture that lets the preview, and with it the preview callbacks, run without a
     * visible view.
     */
    private SurfaceTexture previewTexture;
    private boolean photoMode = true;
    /**
     * When non-null the capture went to a media store entry and outputFile is the file resolved
     * from it; when null outputFile was written directly and must be scanned by hand.
     */
    private Uri outputUri;
    private File outputFile;
    private boolean fullScreen;
    /**
     * Stored in the camera's index units; the HUD shows index/10 as EV, so 3 reads +0.3 EV.
     */
    private int exposureCompensation;
    private int minExposureCompensation;
    private int maxExposureCompensation;
    /**
     * Counts failed recorder starts in takeMedia: at 0 it retries with sound, at 1 without sound,
     * at 2 it gives up and goes back to 0.
     */
    private int recordRetryCount;
    private boolean recordPaused;
    /**
     * elapsedRealtime at recording start; pauseVideo turns it into the elapsed time while paused
     * and back into a shifted start on resume.
     */
    private long recordStartTime;
    private boolean premium;
    private boolean zoomSupported;
    private boolean flashSupported;
    private boolean exposureSupported;
    private boolean sceneSupported;
    private boolean whiteBalanceSupported;
    private boolean effectSupported;
    private boolean timeLapse;
    private CameraUtils.CaptureType captureType;
    /**
     * Set by requestPreviewFrame and cleared by drawPreview, so each request sends one frame.
     */
    private boolean previewRequested;
    /**
     * When false drawHud does nothing; set false two seconds after a refresh and true again by
     * mode changes.
     */
    private boolean hudRedrawEnabled = true;
    /**
     * Makes drawHud post the clear timer once per refresh instead of once per frame.
     */
    private boolean hudRefreshNeeded = true;
    /**
     * Wall-clock time of the last JPEG sent, or 0 after an overlay frame; command 7 compares it
     * with a 400 ms window.
     */
    private long lastShutterTime;
    /**
     * Built on the first showPicture and kept, so later pictures reuse the first picture's sample
     * size.
     */
    private BitmapFactory.Options bitmapOptions;
    private FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread with one;
     * the receiver, toasts and HUD timer all post through it.
     */
    CameraProcessor(Context context, ServiceConnection accessoryConnection, SAFileTransfer fileTransfer) {
        Logger.debug("CameraProcessor()");
        this.context = context;
        this.fileStorage = new CameraStorage(context);
        this.prefStore = PrefStore.getInstance(context);
        this.accessoryConnection = accessoryConnection;
        this.fileTransfer = fileTransfer;
        this.locationHelper = null;
        // Starts location updates now when allowed, so a fix may exist by the first capture.
        startLocationIfAllowed();
        orientationListener = new OrientationListener();
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
        // Every receiver action and toast is posted here, so they run in order on this thread.
        mainHandler = new Handler();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    // Posting moves the work off the receive call onto the handler thread, in
                    // order with other posted work.
                    mainHandler.post(() -> {
                        Logger.debug("Camera.mReceiver onReceive(" + intent.getAction() + ")");
                        // Live-view events are handled this way only with an open camera outside
                        // wait; otherwise only PREPARED is handled, below, to open the camera.
                        if (camera != null && cameraState != CameraState.wait) {
                            if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_PREPARED")) {
                                liveViewOpen = true;
                                // The preview is not handed to the activity while recording, since
                                // the recorder holds the camera.
                                if (LiveViewActivity.current != null && mediaRecorder == null)
                                    LiveViewActivity.current.showPreview(camera);
                                // A newly shown live view is told the current record or pause
                                // state.
                                if (cameraState == CameraState.record)
                                    if (recordPaused)
                                        CameraProcessor.this.context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_PAUSE"));
                                    else
                                        CameraProcessor.this.context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_RECORD"));
                                // takeMedia returned early for video because the live view was
                                // closed; now that it is open the capture resumes, then the live
                                // view is asked to close if it was hidden.
                                if (cameraState == CameraState.prepare_take_media && !photoMode) {
                                    takeMedia(true);
                                    stopLiveView(true);
                                }
                                // Same resume path for audio: startAudioRecording set record_try
                                // and waited for the live view.
                                if (cameraState == CameraState.record_try && captureType == CameraUtils.CaptureType.audio) {
                                    startAudioRecording();
                                    stopLiveView(true);
                                }
                                // Sound was asked for while the live view was closed, so the
                                // player is created now.
                                if (soundEnabled && soundPlayer == null)
                                    setSoundEnabled(true);
                            } else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_CLOSED")) {
                                liveViewOpen = false;
                                // A hidden close leaves things as they are; a visible close stops
                                // any recording and moves the preview back to the offscreen
                                // texture so frames keep flowing.
                                if (!intent.getBooleanExtra("hidden", false)) {
                                    if (cameraState == CameraState.record) {
                                        setCameraState(CameraState.wait);
                                        stopVideo();
                                    }
                                    // The preview is stopped before its target changes and
                                    // restarted after, keeping the one-shot callbacks alive; a
                                    // failure is only logged.
                                    try {
                                        camera.stopPreview();
                                        camera.setPreviewTexture(previewTexture);
                                        camera.startPreview();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.logException("Set preview texture failed", e);
                                    }
                                }
                            } else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_BTN_STOP"))
                                processData("5".getBytes());
                            else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_BTN_PAUSE") || intent.getAction().equals("INTENT_ACTION_LIVEVIEW_BTN_RESUME"))
                                processData("4".getBytes());

                        } else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_PREPARED")) {
                            // PREPARED with no camera: openCamera had returned early to start the
                            // live view, so the camera is opened now, the hidden view is closed,
                            // and the peer gets settings and mode.
                            liveViewOpen = true;
                            if (camera == null) {
                                if (openCamera()) {
                                    if (LiveViewActivity.current != null)
                                        LiveViewActivity.current.showPreview(camera);
                                    stopLiveView(true);
                                    sendSettingsInfo();
                                    sendModeStatus();
                                    logMemoryUsage();
                                }
                            }
                        }

                    });
                }
            }
        };
        // The receiver gets only these five live-view actions, and it is unregistered in dispose.
        IntentFilter filter = new IntentFilter("INTENT_ACTION_LIVEVIEW_PREPARED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_CLOSED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_STOP");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_PAUSE");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_RESUME");
        this.context.registerReceiver(receiver, filter);
        // Billing is set up on a background thread on first launch only; otherwise premium comes
        // from BillingManager's static checks.
        if (prefStore.isFirstLaunch())
            (new Thread(() -> initBilling())).start();
    }

    /**
     * Arms one callback; the next frame is converted and, unless the state is wait or saved, sent
     * with the HUD.
     */
    private void requestPreviewFrame() {
        previewRequested = true;
        setOneShotPreview();
    }

    /**
     * Sorts accelerometer readings into four orientations by the stronger axis. An axis must
     * exceed twice the other and 4.5 m/s², so near-diagonal or flat readings keep the last result.
     * Example: x=6, y=1 gives index 2 and 90°.
     */
    private class OrientationListener implements SensorEventListener {
        /**
         * Index 2 (90°) is the start value until the sensor reports.
         */
        private int orientationIndex = 2;
        private int displayRotation = 0;
        private int rotationDegrees = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                // Example of the hold: x=5, y=3 fails both twice-the-other tests, so nothing
                // changes.
                if (Math.abs(x) > Math.abs(2.0f * y)) {
                    if (x > 4.5f) {
                        orientationIndex = 2;
                        rotationDegrees = 90;
                    } else if (x < -4.5f) {
                        orientationIndex = 3;
                        rotationDegrees = 270;
                    }
                } else if (Math.abs(y) > Math.abs(2.0f * x)) {
                    if (y > 4.5f) {
                        orientationIndex = 0;
                        rotationDegrees = 0;
                    } else if (y < -4.5f) {
                        orientationIndex = 1;
                        rotationDegrees = 180;
                    }
                }
                // Front cameras add tilt, back cameras subtract it. Example: back camera with
                // sensorOrientation 90 held at 90° gives (90-90+360)%360 = 0; front at 270 gives
                // (270+90)%360 = 0.
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    displayRotation = (sensorOrientation + rotationDegrees) % 360;
                else
                    displayRotation = (sensorOrientation - rotationDegrees + 360) % 360;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Writes the JPEG, tags orientation and GPS, then, for media store output, copies the tagged
     * file into the entry. Failures return early, leaving outputFile as it was set.
     */
    private void savePhoto(byte[] data) {
        try {
            // An empty Uri from newMediaUri means no media store entry, so the JPEG goes to a file
            // from createOutputFile; otherwise it is staged in a cache temp file.
            outputUri = fileStorage.newMediaUri(CameraUtils.CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal());
            if (outputUri.toString().isEmpty()) {
                outputUri = null;
                outputFile = fileStorage.createOutputFile(CameraUtils.CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal());
            } else {
                outputFile = File.createTempFile("tempFile", "jpg", context.getCacheDir());
            }

            // createOutputFile may return null, and then nothing is saved and showPicture returns
            // early.
            if (outputFile == null)
                return;

            // Opened in append mode. A write error stops here; a full disk is also told.
            try (FileOutputStream fos = new FileOutputStream(outputFile, true)) {
                fos.write(data);
            } catch (IOException e) {
                if (e.getMessage().contains("No space left on device")) {
                    showToast(R.string.no_space_left_on_device);
                }
                return;
            }
            // Maps displayRotation to EXIF orientation codes: 0→1 (normal), 90→6, 180→3, 270→8;
            // other values leave the tag unset.
            ExifInterface exif = new ExifInterface(outputFile.getCanonicalPath());
            switch (orientationListener.displayRotation) {
                case 0:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                    break;
                case 90:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                    break;
                case 180:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
                    break;
                case 270:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
                    break;
            }
            // The call may create the tracker here, and then getLastLocation can still be null,
            // which writeGpsExif skips.
            if (startLocationIfAllowed())
                writeGpsExif(locationHelper.getLastLocation(), exif);

            // Attributes are saved before the copy so the media store entry gets the tagged bytes.
            exif.saveAttributes();
            // Direct-file output is done here; showPicture scans it into the media store.
            if (outputUri == null)
                return;

            // copy the temporary file into the media store entry
            try (InputStream in = new FileInputStream(outputFile);
                 OutputStream out = context.getContentResolver().openOutputStream(outputUri)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                if (e.getMessage().contains("No space left on device")) {
                    showToast(R.string.no_space_left_on_device);
                }
                return;
            }
            // outputFile is pointed at the entry's own file, so showPicture, copyToWatch and
            // deleteFile act on the stored copy.
            outputFile = fileStorage.uriToFile(outputUri, false);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logException("onPictureTaken.IOException", e);
        }
    }

    /**
     * Starts an audio-only recording with the current camera id's QUALITY_HIGH audio settings, to
     * a media store entry or a direct file like photos.
     */
    private void startAudioRecording() {
        Logger.debug("Camera.recordAudio()");
        captureType = CameraUtils.CaptureType.audio;
        // On SDK R and later the live view must be open; record_try lets the receiver call this
        // again on PREPARED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !liveViewOpen) {
            setCameraState(CameraState.record_try);
            startLiveView(true);
            return;
        }
        setCameraState(CameraState.record);
        // Only the audio fields of this profile are used; fileFormat also picks the output
        // extension through newMediaUri.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);

        mediaRecorder = new MediaRecorder();
        // No video source is set, so the recorder writes audio alone; sources must be set before
        // the output format.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
        mediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
        mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
        mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
        mediaRecorder.setAudioChannels(camcorderProfile.audioChannels);

        try {

            outputUri = fileStorage.newMediaUri(captureType, camcorderProfile.fileFormat);
            ParcelFileDescriptor outputFd = null;
            if (outputUri.toString().isEmpty()) {
                outputUri = null;
                outputFile = fileStorage.createOutputFile(captureType, camcorderProfile.fileFormat);
                if (outputFile != null)
                    mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            } else {
                // The descriptor from the content resolver lets the recorder write directly into
                // the media store entry. The recorder takes its own copy in prepare, so ours is
                // closed then.
                outputFd = context.getContentResolver().openFileDescriptor(outputUri, "rw");
                mediaRecorder.setOutputFile(outputFd.getFileDescriptor());
            }
            // An IOException here is only logged; start below then throws IllegalStateException,
            // which takes the fallback path.
            mediaRecorder.prepare();
            if (outputFd != null)
                outputFd.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logException(e.getLocalizedMessage(), e);
        }
        try {
            mediaRecorder.start();
            // Timer base reported by sendCameraStatus; see pauseVideo for how pauses shift it.
            recordStartTime = SystemClock.elapsedRealtime();
            sendMessage(MessageTag.ti.toString());
            context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_RECORD"));
        } catch (IllegalStateException e) {
            // A failed start (or prepare) gives the recorder up and goes back to ready.
            Logger.logException("galaxyCamera", e);
            mediaRecorder.release();
            mediaRecorder = null;
            setCameraState(CameraState.ready);
            showToast(R.string.recorder_not_accessible);
            return;
        }
        // Reached only after a successful start, so a later pause toggle begins from recording.
        recordPaused = false;
    }

    /**
     * Stops preview and clears the callback before release so no frame arrives for a released
     * camera; camera is nulled in finally even when release throws.
     */
    private void releaseCamera() {
        if (camera == null) {
            Logger.debug("Camera.releaseCamera(null)");
            return;
        }
        Logger.debug("Camera.releaseCamera()");

        try {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        } catch (Exception e) {
            Logger.logException(e.getMessage(), e);
        } finally {
            camera = null;
        }
        Logger.debug("Camera.released");
    }

    /**
     * Resends settings, mode and state to a peer that reconnects, then asks for a fresh frame.
     */
    private void sendCameraStatus() {
        sendSettingsInfo();
        sendModeStatus();
        switch (cameraState) {
            case record:
                // Sends whole seconds elapsed. Example: running, started 125,400 ms ago → 125;
                // while paused recordStartTime already holds elapsed ms, so it is just divided.
                if (recordPaused)
                    sendMessage(MessageTag.ti.toString() + captureType.ordinal() + ";" + recordStartTime / 1000L);
                else
                    sendMessage(MessageTag.ti.toString() + captureType.ordinal() + ";" + (SystemClock.elapsedRealtime() - recordStartTime) / 1000L);
                // pp after ti makes the peer show the paused state.
                if (recordPaused)
                    sendMessage(MessageTag.pp.toString());
                drawRecordingOverlay();
                break;
            default:
                sendMessage(MessageTag.pv.toString());
        }
        requestPreviewFrame();
    }

    /**
     * Rounds to one decimal, halves up: 1.25 → 12.5 → 13 → 1.3; -0.25 → -2.5 → -2 → -0.2.
     */
    private static double roundToOneDecimal(double value) {
        double scale = 10;
        return Math.round(value * scale) / scale;
    }

    /**
     * True only when the locationTags preference is set and fine location is granted; the tracker
     * is created once and kept until dispose.
     */
    private boolean startLocationIfAllowed() {
        if (!prefStore.getBoolean("locationTags"))
            return false;
        int permCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (permCheck != PackageManager.PERMISSION_GRANTED)
            return false;
        // A tracker already running is reused, so repeated calls do not restart updates.
        if (locationHelper == null) {
            locationHelper = new LocationTracker(context);
            locationHelper.startUpdates();
            Logger.debug("Camera.saveLocation: new LocationHandler(context)");
        }
        return true;
    }

    /**
     * Adds a directly written file to the media store index, or drops it after a delete; the
     * completion callback does nothing.
     */
    private void scanMediaFile(String fileName) {
        MediaScannerConnection.scanFile(context,
                new String[]{fileName}, null,
                (path, uri) -> {
                });
    }

    /**
     * Draws the small (radius 30) focus circle on a copy so previewBitmap stays clean; takeMedia
     * calls it, so after the large circle from the capture command the peer sees it shrink.
     */
    private void drawFocusIndicator() {
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        overlayCanvas.drawCircle(viewWidth / 2, viewHeight / 2, 30, circlePaint);
        // The copy must be mutable for the Canvas below to draw on it.
        Bitmap bmp = previewBitmap.copy(rgb565Config, true);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        sendBitmapPreview(bmp);
    }

    /**
     * Large (radius 70) circle sent as soon as a capture command is accepted, before focusing.
     */
    private void drawFocusIndicatorLarge() {
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        overlayCanvas.drawCircle(viewWidth / 2, viewHeight / 2, 70, circlePaint);
        Bitmap bmp = previewBitmap.copy(rgb565Config, true);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        sendBitmapPreview(bmp);
    }

    /**
     * Stacks one line per supported setting near the view centre, each with a black shadow offset
     * by 2 px, yellow when not at default. startX centres the mean line width: widths 150, 130,
     * 110 in 360 px give 130 and startX 115.
     */
    private void drawHud() {
        if (!hudRedrawEnabled)
            return;
        // Line pitch is text size plus 6, i.e. 30 px with the 24 px hudPaint.
        float yStep = hudPaint.getTextSize() + 6;
        String flashString = "";
        String exposureString = "";
        String wbString = "";
        String effectString = "";
        String sceneString = "";
        float textWidth = 0;
        int numRows = 0;
        if (flashSupported) {
            flashString = context.getString(R.string.flash) + ": " + flashMode;
            textWidth += hudPaint.measureText(flashString);
            numRows++;
        }
        if (exposureSupported) {
            // Shows the index as tenths of an EV with a plus sign for positive values, e.g. 5 →
            // +0.5 EV.
            exposureString = context.getString(R.string.exposure) + ": " + (exposureCompensation > 0 ? "+" : "") + roundToOneDecimal((double) exposureCompensation / 10) + " EV";
            textWidth += hudPaint.measureText(exposureString);
            numRows++;
        }
        if (whiteBalanceSupported) {
            // Long white-balance names are shortened so the lines fit the small view.
            wbString = ("WB: " + whiteBalanceMode.toString()).replace("warm_fluorescent", "warm").replace("cloudy_daylight", "cloudy");
            textWidth += hudPaint.measureText(wbString);
            numRows++;
        }
        if (effectSupported) {
            effectString = context.getString(R.string.effect) + ": " + colorEffectMode;
            textWidth += hudPaint.measureText(effectString);
            numRows++;
        }
        if (sceneSupported) {
            sceneString = context.getString(R.string.scene) + ": " + sceneMode;
            textWidth += hudPaint.measureText(sceneString);
            numRows++;
        }
        float startX = (viewWidth - (textWidth / numRows)) / 2;
        // Centres the block vertically, +7 baseline offset. Example: three rows, yStep 30, height
        // 360 → (360-60)/2+7 = 157.
        float startY = (viewHeight - ((numRows - 1) * yStep)) / 2 + 7;
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (flashSupported) {
            hudPaint.setColor(Color.BLACK);
            overlayCanvas.drawText(flashString, startX + 2, startY + 2, hudPaint);
            hudPaint.setColor((flashMode == FlashMode.auto || flashMode == FlashMode.off) ? Color.WHITE : Color.YELLOW);
            overlayCanvas.drawText(flashString, startX, startY, hudPaint);
            startY += yStep;
        }
        if (exposureSupported) {
            hudPaint.setColor(Color.BLACK);
            overlayCanvas.drawText(exposureString, startX + 2, startY + 2, hudPaint);
            hudPaint.setColor(exposureCompensation == 0 ? Color.WHITE : Color.YELLOW);
            overlayCanvas.drawText(exposureString, startX, startY, hudPaint);
            startY += yStep;
        }
        if (whiteBalanceSupported) {
            hudPaint.setColor(Color.BLACK);
            overlayCanvas.drawText(wbString, startX + 2, startY + 2, hudPaint);
            hudPaint.setColor(whiteBalanceMode == WhiteBalance.auto ? Color.WHITE : Color.YELLOW);
            overlayCanvas.drawText(wbString, startX, startY, hudPaint);
            startY += yStep;
        }
        if (effectSupported) {
            hudPaint.setColor(Color.BLACK);
            overlayCanvas.drawText(effectString, startX + 2, startY + 2, hudPaint);
            hudPaint.setColor(colorEffectMode == ColorEffect.none ? Color.WHITE : Color.YELLOW);
            overlayCanvas.drawText(effectString, startX, startY, hudPaint);
            startY += yStep;
        }
        if (sceneSupported) {
            hudPaint.setColor(Color.BLACK);
            overlayCanvas.drawText(sceneString, startX + 2, startY + 2, hudPaint);
            hudPaint.setColor(sceneMode == SceneMode.auto ? Color.WHITE : Color.YELLOW);
            overlayCanvas.drawText(sceneString, startX, startY, hudPaint);
        }
        // Drawn straight into previewBitmap, unlike the focus indicators, so the HUD stays in the
        // frame that is sent next.
        Canvas canvas = new Canvas(previewBitmap);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        // One clear timer per refresh: after two seconds hudRedrawEnabled goes false until a mode
        // change sets both flags again.
        if (hudRefreshNeeded) {
            hudRefreshNeeded = false;
            // hide the HUD again after two seconds
            mainHandler.postDelayed(() -> clearHudRedraw(), 2000L);
        }

    }

    /**
     * Centred two-line text (textPaint is centre-aligned) with a 2 px black shadow; the time-lapse
     * line is one text height plus 3 px lower.
     */
    private void drawRecordingOverlay() {
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        textPaint.setColor(Color.BLACK);
        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;
        overlayCanvas.drawText("Video recording", centerX + 2, centerY + 2, textPaint);
        textPaint.setColor(Color.WHITE);
        overlayCanvas.drawText("Video recording", centerX, centerY, textPaint);
        if (timeLapse) {
            String timeLapseString = "Time-lapse: " + timeLapseSpeed + "x";
            float lineY = centerY + (textPaint.getTextSize() + 3);
            textPaint.setColor(Color.BLACK);
            overlayCanvas.drawText(timeLapseString, centerX + 2, lineY + 2, textPaint);
            textPaint.setColor(Color.WHITE);
            overlayCanvas.drawText(timeLapseString, centerX, lineY, textPaint);
        }
        // Copied before the overlay is drawn in, so this saved frame has no recording text.
        lastFrameBitmap = previewBitmap.copy(rgb565Config, false);
        Bitmap bmp = previewBitmap.copy(rgb565Config, true);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        sendBitmapPreview(bmp);
    }

    /**
     * JPEG at quality 50 to keep messages small; NO_WRAP keeps base64 on one line, and the da tag
     * with ta:i;base64, gives data:i;base64,.
     */
    private void sendJpegPreview(Bitmap bitmap) {
        if (bitmap == null)
            return;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteStream);
        byte[] byteArray = byteStream.toByteArray();
        // Calls the connection directly, bypassing sendMessage's debug log for these large
        // messages.
        accessoryConnection.sendMessage(MessageTag.da + "ta:i;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP));
        lastShutterTime = System.currentTimeMillis();
    }

    /**
     * Sends se followed by six ';'-separated fields: photo size list, chosen photo size, video
     * type list, chosen video type, SDK level and 1 or 0 for premium.
     */
    private void sendSettingsInfo() {
        String photoSizeList = prefStore.getString("photoSizeList" + cameraId);
        String photoSize = prefStore.getString("photoSize" + cameraId);
        String videoTypeList = buildVideoTypeList(cameraId);
        String videoType = prefStore.getString("videoType" + cameraId);
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        String val = photoSizeList + ";" + photoSize + ";" + videoTypeList + ";" + videoType + ";" + sdkVersion + ";" + (premium ? "1" : "0");
        // For a widget peer, facing and stored flash mode go in front of the fields.
        if (widgetMode) {
            boolean widgetConnected = accessoryConnection.getConnectedPeerAgent().getAppName().equals("CameraWidget");
            if (widgetConnected)
                val = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "back" : "front") + ";" + prefStore.getStringOrDefault("flashMode", FlashMode.auto.toString()) + ";" + val;
        }
        sendMessage(MessageTag.se + val);
    }

    /**
     * Sends the md line for the current control mode. Zoom shows 1 + level/10: level 20 → x3.0,
     * and the wide camera's level -5 → x0.5.
     */
    private void sendModeInfo() {
        String val = "";
        switch (controlMode) {
            case zoom:
                val = context.getString(R.string.zoom) + ": " + "x" + roundToOneDecimal(1 + (double) zoomLevel / 10);
                break;
            case exposure:
                val = "(+/-)" + " : " + (exposureCompensation > 0 ? "+" : "") + roundToOneDecimal((double) exposureCompensation / 10) + " EV";
                break;
            case flash:
                val = context.getString(R.string.flash) + ": " + flashMode;
                break;
            case scene:
                val = context.getString(R.string.scene) + ": " + sceneMode;
                break;
            case wb:
                val = "WB: " + whiteBalanceMode.toString().replace("warm_fluorescent", "warm").replace("cloudy_daylight", "cloudy");
                break;
            case effect:
                val = context.getString(R.string.effect) + ": " + colorEffectMode;
                break;
        }
        Logger.debug("Camera.sendModeInfo: " + val);
        sendMessage(MessageTag.md + val);
    }

    /**
     * Outside premium and widget mode the peer gets the premium title in place of the mode line.
     */
    private void sendModeStatus() {
        if (premium || widgetMode) {
            // -5 is the marker that makes the zoom line read x0.5 while the wide camera is open.
            if (useWideCamera)
                zoomLevel = -5;
            sendModeInfo();
        } else
            sendMessage(MessageTag.md + context.getString(R.string.get_premium_title));
    }

    private void sendMessage(String message) {
        Logger.debug("Camera.sendMessage: " + message);
        accessoryConnection.sendMessage(message);
    }

    /**
     * Resets lastShutterTime to 0 so the next command 7 asks for a fresh frame instead of
     * resending this overlay frame.
     */
    private void sendBitmapPreview(Bitmap bmp) {
        sendJpegPreview(bmp);
        lastShutterTime = 0;
    }

    /**
     * Resends the current frame with HUD at once, then arms a callback without previewRequested,
     * so the next frame only updates previewBitmap.
     */
    private void sendPreviewFrame() {
        drawHud();
        sendJpegPreview(previewBitmap.copy(Bitmap.Config.RGB_565, false));
        setOneShotPreview();
    }

    private void setCameraState(CameraState state) {
        Logger.debug("Camera.setCameraState: " + cameraState + " -> " + state);
        cameraState = state;
    }

    /**
     * Tags crash reports with the stored photo size and video type for the current camera id.
     */
    private void setCrashlyticsKeys() {
        Logger.debug("Camera.setCrashlyticsKeys()");
        crashReporter.setCustomKey("Cam Photo" + cameraId, prefStore.getString("photoSize" + cameraId));
        crashReporter.setCustomKey("Cam Video" + cameraId, prefStore.getString("videoType" + cameraId));
    }

    /**
     * Clamps to the camera's range, e.g. 15 with max 12 becomes 12, then applies and stores it;
     * applyParameters reapplies the stored value for premium.
     */
    private void setExposure(int newValue) {
        if (newValue < minExposureCompensation)
            newValue = minExposureCompensation;
        else if (newValue > maxExposureCompensation)
            newValue = maxExposureCompensation;
        Camera.Parameters parameters = camera.getParameters();
        exposureCompensation = newValue;
        parameters.setExposureCompensation(exposureCompensation);
        camera.setParameters(parameters);
        prefStore.putInt("exposure", exposureCompensation);
    }

    /**
     * Ignored with no camera, for the front camera, or for a mode the camera lacks; the preference
     * and field change only on success.
     */
    private void setFlashMode(FlashMode newFlashMode) {
        if (camera == null)
            return;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return;
        String flashMode = newFlashMode.toString();
        Camera.Parameters parameters = camera.getParameters();
        if (flashSupported && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
            prefStore.putString("flashMode", flashMode);
            this.flashMode = newFlashMode;
        }
    }

    /**
     * Read per frame by onPreviewFrame, switching between fitting and filling the view, and kept
     * in preferences.
     */
    private void setFullScreen(boolean value) {
        Logger.debug("Camera.setFullScreen: " + value);
        fullScreen = value;
        prefStore.putBoolean("fullScreen", fullScreen);
    }

    /**
     * Exceptions from a released or failing camera are logged, so a request at the wrong moment
     * does not stop processing.
     */
    private void setOneShotPreview() {
        try {
            if (camera != null)
                camera.setOneShotPreviewCallback(previewCallback);
        } catch (Exception exception) {
            Logger.logException("CameraProcessor.setOneShotPreviewThread ERROR: " + exception.toString(), exception);
        }
    }

    /**
     * Clamps to 0..maxZoom before applying; in/out commands step by 10.
     */
    private void setZoom(int newZoom) {
        if (newZoom < 0) {
            newZoom = 0;
        } else if (newZoom > maxZoom)
            newZoom = maxZoom;
        Camera.Parameters parameters = camera.getParameters();
        zoomLevel = newZoom;
        parameters.setZoom(zoomLevel);
        camera.setParameters(parameters);
    }

    /**
     * Focuses, then onAutoFocusDone captures. When getParameters fails with the empty-parameters
     * message, focus modes stay null and the capture runs unfocused; other failures are rethrown.
     */
    private void autoFocus() {
        Logger.debug("Camera.autoFocus()");
        if (camera != null) {
            // The lambda is made once and reused for every focus request.
            if (autoFocusCallback == null)
                autoFocusCallback = (success, focusCamera) -> onAutoFocusDone(success, focusCamera);
            List<String> focusModes = null;
            try {
                focusModes = camera.getParameters().getSupportedFocusModes();
            } catch (RuntimeException e) {
                Logger.logException("galaxyCamera", e);
                if (!e.getMessage().contains("getParameters failed (empty parameters)"))
                    throw e;
            }
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    Logger.logException("galaxyCamera", e);
                    // An autoFocus failure with that message is absorbed: focus is cancelled and
                    // the capture goes ahead.
                    if (!e.getMessage().contains("autoFocus failed"))
                        throw e;
                    camera.cancelAutoFocus();
                    takeMedia(true);
                }
            } else
                takeMedia(true);
        }
    }

    /**
     * Builds a video MediaRecorder on the unlocked camera; the argument decides whether an audio
     * source is added. Sources come before setProfile, since the profile sets the output format
     * and encoders.
     */
    private void setupMediaRecorder(boolean unlocked) {
        Logger.debug("Camera.setupMediaRecorder(" + unlocked + ")");
        CamcorderProfile camcorderProfile;
        mediaRecorder = new MediaRecorder();
        // takeMedia must unlock the camera before this, or setCamera cannot hand it to the
        // recorder.
        mediaRecorder.setCamera(camera);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Rotation from the sensor listener becomes the file's orientation hint, so playback
        // matches device tilt.
        mediaRecorder.setOrientationHint(orientationListener.displayRotation);
        // The last known position goes in the file when location tagging is allowed and a fix
        // exists.
        if (startLocationIfAllowed()) {
            Location lastLocation = locationHelper.getLastLocation();
            if (lastLocation != null)
                mediaRecorder.setLocation((float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
        }
        // Premium looks for the profile named by the stored video type; otherwise QUALITY_480P is
        // used.
        if (premium || widgetMode) {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            try {
                String videoType = prefStore.getString("videoType" + cameraId);
                boolean profileNotFound = true;
                timeLapse = false;
                int typeIdx = 0;
                // profiles are searched in the normal, time-lapse and high-speed ranges
                for (int i = 0; i < 3 && profileNotFound; i++) {
                    // Each pass scans one range from its 2160P constant down to 480P; the
                    // time-lapse and high-speed constants sit 1000 and 2000 above the normal ones,
                    // so typeIdx moves the window.
                    for (int quality = CamcorderProfile.QUALITY_2160P + typeIdx; quality >= CamcorderProfile.QUALITY_480P + typeIdx; quality--) {
                        if (CamcorderProfile.hasProfile(cameraId, quality) && videoType.equals(CameraUtils.getVideoTypeName(quality))) {
                            camcorderProfile = CamcorderProfile.get(cameraId, quality);
                            // Time-lapse captures at frame rate divided by speed: 30 fps at speed
                            // 4 captures 7.5 fps and plays back 4× faster; no audio is added.
                            if (quality >= CamcorderProfile.QUALITY_TIME_LAPSE_480P &&
                                    quality <= CamcorderProfile.QUALITY_TIME_LAPSE_2160P) {
                                timeLapse = true;
                                timeLapseSpeed = prefStore.getInt("timeLapseSpeedInt", 4);
                                mediaRecorder.setCaptureRate((double) camcorderProfile.videoFrameRate / timeLapseSpeed);
                            } else {
                                if (unlocked)
                                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                            }
                            mediaRecorder.setProfile(camcorderProfile);
                            profileNotFound = false;
                            break;
                        }
                    }
                    typeIdx += 1000;
                }
                // No matching profile: fall back to QUALITY_HIGH, with audio when asked and not
                // time-lapse.
                if (profileNotFound) {
                    if (unlocked && !timeLapse)
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    mediaRecorder.setProfile(camcorderProfile);
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                Logger.logException(ex.getMessage(), ex);
            }
        } else {
            // Non-premium recording uses 480P with audio when asked, the same type
            // buildVideoTypeList picks for non-premium.
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            try {
                if (unlocked)
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mediaRecorder.setProfile(camcorderProfile);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                Logger.logException(ex.getMessage(), ex);
            }

        }
        // Output as in startAudioRecording: media store entry via descriptor, or a direct file
        // when newMediaUri returns an empty Uri.
        try {
            outputUri = fileStorage.newMediaUri(CameraUtils.CaptureType.video, camcorderProfile.fileFormat);
            ParcelFileDescriptor outputFd = null;
            if (outputUri.toString().isEmpty()) {
                outputUri = null;
                outputFile = fileStorage.createOutputFile(CameraUtils.CaptureType.video, camcorderProfile.fileFormat);
                if (outputFile != null)
                    mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            } else {
                outputFd = context.getContentResolver().openFileDescriptor(outputUri, "rw");
                mediaRecorder.setOutputFile(outputFd.getFileDescriptor());
            }
            mediaRecorder.prepare();
            if (outputFd != null)
                outputFd.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Available heap in MB is the VM limit minus used memory (allocated minus free); under 20 MB
     * the peer gets a warning and Crashlytics a non-fatal record.
     */
    private void logMemoryUsage() {
        Runtime info = Runtime.getRuntime();
        long maxMemory = info.maxMemory() / 1024 / 1024; // maxMemory is the upper limit the vm will attempt to use.
        long allocatedMemory = info.totalMemory() / 1024 / 1024; // Note that this may be less than MaxMemory
        long freeMemory = info.freeMemory() / 1024 / 1024;
        long availableMemory = maxMemory - (allocatedMemory - freeMemory); // Note that this is the true memory available
        Logger.debug("Memory: " + availableMemory + " (" + maxMemory + ", " + allocatedMemory + ", " + freeMemory + ")");
        if (availableMemory < 20) {
            sendMessage(MessageTag.ip + context.getString(R.string.no_memory_left_on_device));
            crashReporter.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * The error text also goes to the peer as er before the toast.
     */
    private void showToast(final int textId) {
        // Toast needs a Looper thread, so it is shown on the main thread.
        sendMessage(MessageTag.er + context.getString(textId));
        mainHandler.post(() -> Toast.makeText(context, Html.fromHtml(context.getString(textId)), Toast.LENGTH_LONG).show());
    }

    /**
     * Sends a reduced copy of the capture to the connected peer: decoded down, recompressed at
     * quality 85 into the external cache, orientation tag copied, then fs and a file transfer.
     */
    private void copyToWatch(File f) {
        if (f == null)
            return;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outputFile.getAbsolutePath(), bmOptions);
        bmOptions.inJustDecodeBounds = false;
        // Sample size is a third of the fit-to-view ratio, by the smaller side. Example: 4000x3000
        // into 360x360 → min(11/3, 8/3) = 2; results of 0 or 1 decode at full size.
        bmOptions.inSampleSize = Math.min(bmOptions.outWidth / viewWidth / 3, bmOptions.outHeight / viewHeight / 3);
        Bitmap picture = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
        if (picture == null) {
            Logger.error("copy2Watch(picture == null)");
            return;
        }
        try {
            File watchFile = new File(getContext().getExternalCacheDir(), f.getName());
            try (FileOutputStream out = new FileOutputStream(watchFile)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 85, out);
                picture.recycle();
                out.flush();
                ExifInterface oldExif = new ExifInterface(f.getAbsolutePath());
                ExifInterface newExif = new ExifInterface(watchFile.getAbsolutePath());
                // The recompressed JPEG has no EXIF, so the orientation tag is copied over for the
                // peer to rotate it.
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                newExif.saveAttributes();
                sendMessage(MessageTag.fs.toString());
                fileTransfer.send(accessoryConnection.getConnectedPeerAgent(), watchFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a recording on the peer side: last frame, tr, and the stop broadcast to the live view.
     */
    private void finishRecording() {
        // Null when no frame was captured while recording, and then no frame is sent.
        if (lastFrameBitmap != null) {
            Bitmap bmp = lastFrameBitmap.copy(rgb565Config, true);
            sendBitmapPreview(bmp);
        }
        sendMessage(MessageTag.tr.toString());
        context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_STOP"));
        if (!accessoryConnection.isConnected())
            accessoryConnection.disconnect();
    }

    private void reportGearCamNum() {
        crashReporter.recordException(new Exception("Gear Cam Num"));
    }

    /**
     * Removes the last capture: a direct file is deleted and rescanned so the index drops it; a
     * media store entry is deleted through DocumentsContract. Both references are cleared either
     * way.
     */
    private void deleteFile() {
        Logger.debug("Camera.deleteFile()");
        if (outputUri == null) {
            if (outputFile == null)
                return;
            String fileName = outputFile.getAbsolutePath();
            if (outputFile.delete())
                scanMediaFile(fileName);

        } else {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
            } catch (IllegalArgumentException | FileNotFoundException e) {
                Logger.logException("galaxyCamera", e);
                e.printStackTrace();
            }
        }
        outputUri = null;
        outputFile = null;
    }

    /**
     * Shows the saved capture: state goes to saved so frames stop, the file is decoded small,
     * rotated by EXIF, centred on a black view-size bitmap and sent with tr.
     */
    private void showPicture() {
        if (outputFile ==null)
            return;
        // Direct files are scanned here; media store entries are already indexed.
        if (outputUri == null)
            scanMediaFile(outputFile.getAbsolutePath());
        setCameraState(CameraState.saved);
        if (bitmapOptions == null) {
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(outputFile.getAbsolutePath(), bitmapOptions);
            bitmapOptions.inJustDecodeBounds = false;
            // Sample size by the larger ratio: 4000x3000 into 360x360 → max(11, 8) = 11; the
            // decoder may round it down to a power of two.
            bitmapOptions.inSampleSize = Math.max(bitmapOptions.outWidth / viewWidth, bitmapOptions.outHeight / viewHeight);
        }
        Bitmap picture = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), bitmapOptions);
        if (picture == null) {
            Logger.error("showPicture(picture == null) " + outputFile.getAbsolutePath());
            return;
        }
        // Fits the long side to the view: 1000x750 becomes 360x270, and a portrait picture gets
        // full view height instead.
        int newWidth = viewWidth;
        int newHeight = (viewWidth * picture.getHeight()) / picture.getWidth();
        if (picture.getWidth() < picture.getHeight()) {
            newWidth = (viewHeight * picture.getWidth()) / picture.getHeight();
            newHeight = viewHeight;
        }
        Bitmap scaledPicture = Bitmap.createScaledBitmap(picture, newWidth, newHeight, false);
        scaledPicture.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        // savePhoto stores rotation only as a tag, so the pixels are turned here by it; the flip
        // cases mirror after rotating, and any failure leaves the picture unrotated.
        try {
            ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            Matrix matrix = new Matrix();
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270);
                    matrix.postScale(-1, 1);
            }
            scaledPicture = Bitmap.createBitmap(scaledPicture, 0, 0, scaledPicture.getWidth(), scaledPicture.getHeight(), matrix, true);
        } catch (Exception ex) {
            Logger.logException(ex.getMessage(), ex);
        }
        // Centres in the view: a 360x270 picture gets shiftY (360-270)/2 = 45; after a 90° turn to
        // 270x360 the shift moves to x.
        int shiftX = (viewWidth - scaledPicture.getWidth()) / 2;
        int shiftY = (viewHeight - scaledPicture.getHeight()) / 2;
        Bitmap bmp = Bitmap.createBitmap(viewWidth, viewHeight, rgb565Config);
        bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(scaledPicture, shiftX, shiftY, null);
        // The frame goes first, then tr, which returns lastShutterTime to 0 through
        // sendBitmapPreview.
        sendBitmapPreview(bmp);
        sendMessage(MessageTag.tr.toString());
    }

    /**
     * Launches LiveViewActivity; the hidden extra is the argument. NEW_TASK is needed to start
     * from a non-activity context, and CLEAR_TASK replaces any running instance.
     */
    private void startLiveView(boolean launch) {
        Logger.debug("Camera.startLiveView(" + launch + ")");
        Intent intent = new Intent(context, LiveViewActivity.class);
        intent.putExtra("hidden", launch);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the stored video type list for this camera, rebuilding it unless premium already has
     * both list and type stored. Each call stores the chosen type and list and returns the list as
     * PrefStore reads it back.
     */
    private String buildVideoTypeList(int cameraId) {
        String videoTypeListKey = "videoTypeList" + cameraId;
        String videoTypeKey = "videoType" + cameraId;
        String videoTypeList = prefStore.getString(videoTypeListKey);
        String videoType = prefStore.getString(videoTypeKey);
        // The rebuild is skipped only when premium already has both list and type stored.
        if ((premium || widgetMode) && !videoTypeList.isEmpty() && !videoType.isEmpty())
            return videoTypeList;
        String videoTypeNew = "";
        List<String> videoTypes = new ArrayList<>();
        // With no stored type the default is the highest normal-range quality whose name is not
        // NON.
        if (videoType.isEmpty())
            for (int quality = CamcorderProfile.QUALITY_2160P; quality >= CamcorderProfile.QUALITY_480P; quality--) {
                if (CamcorderProfile.hasProfile(cameraId, quality)) {
                    String type = CameraUtils.getVideoTypeName(quality);
                    if (!type.equals("NON")) {
                        videoTypeNew = type;
                        break;
                    }
                }
            }
        int typeIdx = 0;
        for (int i = 0; i < 3; i++) {
            for (int quality = CamcorderProfile.QUALITY_2160P + typeIdx; quality >= CamcorderProfile.QUALITY_480P + typeIdx; quality--) {
                if (CamcorderProfile.hasProfile(cameraId, quality)) {
                    String type = CameraUtils.getVideoTypeName(quality);
                    if (!type.equals("NON")) {
                        videoTypes.add(type);
                        // Outside premium the default is overwritten with the last normal entry
                        // under 2160P, which the descending scan makes the lowest, e.g. 480P;
                        // time-lapse and high-speed constants are above 2160P, so they never
                        // match.
                        if ((!premium && !widgetMode) && quality < CamcorderProfile.QUALITY_2160P)
                            videoTypeNew = type;
                    }
                }
            }
            typeIdx += 1000;
        }
        prefStore.putString(videoTypeKey, videoTypeNew);
        prefStore.putStringList(videoTypeListKey, videoTypes);
        return prefStore.getString(videoTypeListKey);
    }

    /**
     * Asks the live view to close; with hidden true the extra limits that to a view opened hidden.
     */
    private void stopLiveView(boolean hidden) {
        Logger.debug("Camera.stopLiveView(" + hidden + ")");
        Intent stopIntent = new Intent(LiveViewActivity.ACTION_STOP_LIVE_VIEW);
        stopIntent.putExtra("onlyIfHidden", hidden);
        context.sendBroadcast(stopIntent);
    }

    /**
     * Checks permissions, creates the frame bitmaps at the current view size, sets up paints and
     * the preview callback, then opens the camera. A missing permission shows a toast, opens the
     * launch activity and returns false.
     */
    private boolean init() {
        Logger.debug("Camera.init()");
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
                continue;
            showToast(R.string.permissions_not_granted);
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            return false;
        }
        // Bitmaps are sized from viewWidth and viewHeight as they are now, so command 0 must
        // change them before this runs.
        previewBitmap = Bitmap.createBitmap(viewWidth, viewHeight, rgb565Config);
        previewBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        previewCanvas = new Canvas(previewBitmap);

        // ARGB_8888 so the cleared overlay stays transparent when drawn over a frame.
        overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        overlayBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        overlayCanvas = new Canvas(overlayBitmap);

        // Full screen (fill the view) is the default when nothing is stored.
        fullScreen = prefStore.getBoolean("fullScreen", true);
        previewFrameListener = null;
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setColor(Color.YELLOW);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeWidth(2f);
        }
        if (textPaint == null) { //used for recording overlay
            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(30f);
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        }
        if (hudPaint == null) {
            hudPaint = new Paint();
            hudPaint.setColor(Color.WHITE);
            hudPaint.setAntiAlias(true);
            hudPaint.setStyle(Paint.Style.FILL);
            hudPaint.setTextAlign(Paint.Align.LEFT);
            hudPaint.setTextSize(24f);
            hudPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }

        // Each frame is scaled on a YuvToBitmapTask and comes back through drawPreview; a new
        // one-shot callback is armed by requestPreviewFrame or sendPreviewFrame.
        previewCallback = new Camera.PreviewCallback() {
            // Copies the converted frame into previewBitmap and sends it only if a frame was
            // requested.
            private void drawPreview(Bitmap bitmap) {
                previewCanvas.drawBitmap(bitmap, 0, 0, null);
                // During recording each frame is also kept for finishRecording.
                if (cameraState == CameraState.record)
                    lastFrameBitmap = previewBitmap.copy(rgb565Config, false);
                if (previewRequested) {
                    previewRequested = false;
                    // The request is cleared first, so a frame arriving in wait or saved still
                    // uses it up and is not sent.
                    if (cameraState == CameraState.wait || cameraState == CameraState.saved)
                        return;
                    drawHud();
                    sendJpegPreview(previewBitmap);
                }
            }

            // Frames in wait or saved are ignored, so nothing overwrites a picture being shown or
            // taken.
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                try {
                    if (cameraState == CameraState.wait || cameraState == CameraState.saved)
                        return;
                    // Preview size is read from the camera once after each configurePhotoSizes
                    // reset.
                    if (rawPreviewWidth == 0) {
                        Camera.Parameters parameters = c.getParameters();
                        rawPreviewWidth = parameters.getPreviewSize().width;
                        rawPreviewHeight = parameters.getPreviewSize().height;
                    }
                    // Fits the landscape preview to the view: 640x480 with width 360 gives
                    // 360x270. Index 0 (upright) uses viewHeight, so with a 218x434 view it gives
                    // 434x325; portrait sizes fit by height.
                    if (rawPreviewWidth > rawPreviewHeight) {
                        if (orientationListener.orientationIndex == 0) {
                            fittedWidth = viewHeight;
                            fittedHeight = viewHeight * rawPreviewHeight / rawPreviewWidth;
                        } else {
                            fittedWidth = viewWidth;
                            fittedHeight = viewWidth * rawPreviewHeight / rawPreviewWidth;
                        }
                    } else {
                        fittedWidth = viewHeight * rawPreviewWidth / rawPreviewHeight;
                        fittedHeight = viewHeight;
                    }
                    // Full screen scales the short side to the view so the frame fills and crops:
                    // 360x270 becomes 480x360.
                    if (fullScreen) {
                        if (fittedWidth > fittedHeight) {
                            fittedWidth = fittedWidth * viewHeight / fittedHeight;
                            fittedHeight = viewHeight;
                        } else {
                            fittedHeight = fittedHeight * viewWidth / fittedWidth;
                            fittedWidth = viewWidth;
                        }
                    }
                    // The task gets raw and fitted sizes, view size, rotation and facing; its own
                    // work is not shown here.
                    YuvToBitmapTask yuvTask = new YuvToBitmapTask(data, fittedWidth, fittedHeight, rawPreviewWidth, rawPreviewHeight, viewWidth, viewHeight, orientationListener.displayRotation, cameraFacing);
                    // The listener is made once and reused by every task.
                    if (previewFrameListener == null)
                        previewFrameListener = bitmap -> drawPreview(bitmap);
                    yuvTask.setCallback(previewFrameListener);
                    yuvTask.execute();
                } catch (Exception ex) {
                    // A failed frame is logged and another is asked for so the stream keeps going.
                    Logger.logException(ex.getMessage(), ex);
                    requestPreviewFrame();
                }
            }
        };
        return openCamera();
    }

    /**
     * Stops and frees the recorder, relocks the camera for the app, resolves the output and ends
     * in saved before finishRecording tells the peer. A failing stop sets error, but cleanup still
     * runs and the state still ends at saved.
     */
    private void stopVideo() {
        Logger.debug("Camera.stopVideo()");
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException error) {
                Logger.logException("galaxyCamera", error);
                setCameraState(CameraState.error);
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // The camera was unlocked for the recorder in takeMedia; lock returns it so its
            // parameters can be set again.
            if (camera != null)
                camera.lock();
            if (outputUri == null) {
                if (outputFile != null)
                    scanMediaFile(outputFile.getAbsolutePath());
            } else {
                outputFile = fileStorage.uriToFile(outputUri, false);
            }
            setCameraState(CameraState.saved);
            finishRecording();
        }

    }

    /**
     * Builds labelled size lists for sizes of at least 0.9 MP and sets the picture size, then
     * picks a preview size with the same aspect ratio. Labels look like "4:3 (12.2 M) 4032x3024",
     * and the peer sends one back to choose a size.
     */
    private void configurePhotoSizes(Camera.Parameters parameters) {
        String photoSize;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes == null)
            return;

        // Defaults: the first listed size, or for non-premium defSize, which starts at the middle
        // entry and moves to the last 16:9 size found.
        Camera.Size mainSize = sizes.get(0);
        Camera.Size defSize = sizes.get(sizes.size() / 2);
        // Outside premium no stored size is honoured.
        if (premium || widgetMode)
            photoSize = prefStore.getString("photoSize" + cameraId);
        else
            photoSize = "";

        List<String> photoSizeList = new ArrayList<>();
        List<String> photoSize1by1List = new ArrayList<>();
        List<String> photoSize16by9List = new ArrayList<>();
        List<String> photoSize4by3List = new ArrayList<>();

        for (Camera.Size size : sizes) {
            if (size.width * size.height < 900000)
                continue;
            String val;
            // Ratio above 1.55 counts as 16:9 (1.78 yes, 1.33 no), so 16:10 sizes land in 16:9
            // too.
            if (size.width == size.height)
                val = "1:1 (";
            else if (1F * size.width / size.height > 1.55)
                val = "16:9 (";
            else
                val = "4:3 (";
            // Megapixels to one decimal: 4032x3024 = 12,192,768 → 121.93 + 0.5 → 122 → 12.2.
            val = val + (int) (0.5 + ((float) size.width * size.height) / 100000) / 10F + " M) " + size.width + "x" + size.height;
            // The size whose label matches the stored choice becomes the picture size.
            if (photoSize.equals(val))
                mainSize = size;
            if (size.width == size.height)
                photoSize1by1List.add(val);
            else if (1F * size.width / size.height > 1.55) {
                photoSize16by9List.add(val);
                defSize = size;
            } else
                photoSize4by3List.add(val);
        }
        // Each non-empty ratio group gives its first entry, and for the back camera one more from
        // around the middle: five 4:3 sizes add index min(5/2+1, 4) = 3.
        if (premium || widgetMode) {
            if (photoSize4by3List.size() > 0) {
                photoSizeList.add(photoSize4by3List.get(0));
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && photoSize4by3List.size() > 1)
                    photoSizeList.add(photoSize4by3List.get(Math.min(photoSize4by3List.size() / 2 + 1, photoSize4by3List.size() - 1)));
            }
            if (photoSize16by9List.size() > 0) {
                photoSizeList.add(photoSize16by9List.get(0));
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && photoSize16by9List.size() > 1)
                    photoSizeList.add(photoSize16by9List.get(photoSize16by9List.size() / 2));
            }
            if (photoSize1by1List.size() > 0) {
                photoSizeList.add(photoSize1by1List.get(0));
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && photoSize1by1List.size() > 1)
                    photoSizeList.add(photoSize1by1List.get(photoSize1by1List.size() / 2));
            }
            // With no stored choice the first offered label is stored as the default.
            if (photoSize.isEmpty())
                prefStore.putString("photoSize" + cameraId, photoSizeList.get(0));
            prefStore.putStringList("photoSizeList" + cameraId, photoSizeList);
        } else
            mainSize = defSize;
        parameters.setPictureSize(mainSize.width, mainSize.height);
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Cleared so onPreviewFrame rereads the size if no preview size matches below.
        rawPreviewHeight = rawPreviewWidth = 0;
        int aspect;
        // 11, 169 and 43 are just tags for the 1:1, 16:9 and 4:3 groups used in the compare.
        if (mainSize.width == mainSize.height)
            aspect = 11;
        else if (1F * mainSize.width / mainSize.height > 1.55)
            aspect = 169;
        else
            aspect = 43;
        // pick the last preview size with the picture's aspect ratio that covers the view
        for (Camera.Size size : previewSizes) {
            // Sizes smaller than the view in both dimensions are skipped; each later match
            // overwrites the earlier one.
            if (size.width < viewWidth && size.height < viewHeight)
                continue;
            int aspectRes;
            if (size.width == size.height)
                aspectRes = 11;
            else if (1F * size.width / size.height > 1.55)
                aspectRes = 169;
            else
                aspectRes = 43;
            if (aspect == aspectRes) {
                rawPreviewWidth = size.width;
                rawPreviewHeight = size.height;
            }
        }
        // With no match the camera keeps its current preview size.
        if (rawPreviewWidth > 0)
            parameters.setPreviewSize(rawPreviewWidth, rawPreviewHeight);
    }

    /**
     * Opens the camera for the chosen facing and configures it, returning true on success. On SDK
     * R and later, or with liveViewAutoStart set, it launches the live view first and returns
     * false; the receiver calls it again on PREPARED.
     */
    private boolean openCamera() {
        boolean autoStartLiveView;

        Logger.debug("Camera.subInit()");
        // Any open camera is released first, since opening another id while holding one can fail.
        releaseCamera();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            autoStartLiveView = true;
        }else{
            autoStartLiveView = prefStore.getBoolean("liveViewAutoStart");
        }
        if (autoStartLiveView && !liveViewOpen) {
            // The view is launched hidden unless liveViewAutoStart is set.
            startLiveView(!prefStore.getBoolean("liveViewAutoStart"));
            return false;
        }
        cameraCount = Camera.getNumberOfCameras();        // check number cameras
        // With more than two cameras each id is opened briefly to read its view angle, marking a
        // wider camera per facing and logging details.
        if (cameraCount > 2) {
            cameraFacing = premium || widgetMode ? prefStore.getInt("cameraFacingInt", 0) : Camera.CameraInfo.CAMERA_FACING_BACK;
            int[] facings = new int[cameraCount];
            float[] viewAngles = new float[cameraCount];
            Camera.CameraInfo info = new Camera.CameraInfo();
            List<String> debugInfo = new ArrayList<String>();
            debugInfo.add("Cam Num: " + cameraCount);
            for (int i = 0; i < cameraCount; i++) {
                cameraId = i;
                Camera.getCameraInfo(cameraId, info);
                facings[i] = info.facing;
                StringBuilder infoStr = new StringBuilder();
                infoStr.append("id:").append(i).append(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? " | back" : " | front");
                try {
                    // Any camera that cannot be opened ends the whole call with error state and a
                    // toast.
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    crashReporter.setCustomKey("Cam Num", cameraCount);
                    Logger.logException("Camera is not accessible", e);
                    setCameraState(CameraState.error);
                    showToast(R.string.camera_not_accessible);
                    return false;
                }
                Camera.Parameters cameraParameters = camera.getParameters();
                viewAngles[i] = cameraParameters.getHorizontalViewAngle();
                infoStr.append(" | angle: ").append(viewAngles[i]);
                if (cameraParameters.isZoomSupported())
                    infoStr.append(" | Zoom num:").append(cameraParameters.getZoomRatios().size()).append(", max:").append(cameraParameters.getMaxZoom());
                else
                    infoStr.append(" | Zoom:false");
                infoStr.append(" | Focal length: ").append(cameraParameters.getFocalLength());
                debugInfo.add(infoStr.toString());
                StringBuilder focusStr = new StringBuilder("Focus: { ");
                for (String f : cameraParameters.getSupportedFocusModes())
                    focusStr.append(f).append(" ");
                focusStr.append("}");
                debugInfo.add(focusStr.toString());
                // Each probed camera is released before the next id is opened.
                releaseCamera();
            }
            for (String s : debugInfo)
                Logger.debug(s);
            StringBuilder cams = new StringBuilder(" {");
            for (int i = 2; i < cameraCount; i++) {
                cams.append(i);
                // Ids 2 and up are compared with the camera whose id equals their facing, i.e. id
                // 0 for back and 1 for front. Example: id 2 facing back at 100° against id 0 at
                // 70° → cameraIdsByFacing[0] = 2.
                if (viewAngles[facings[i]] < viewAngles[i]) {
                    cams.append(":wide");
                    cameraIdsByFacing[facings[i]] = i;
                }
                cams.append((i < cameraCount - 1) ? ", " : "");
            }
            cams.append("}");
            String camNum = cameraCount + cams.toString();
            crashReporter.setCustomKey("Cam Num", camNum);
            Logger.debug("cams:" + camNum);
            if (widgetMode && (cameraCount > 4 || CameraUtils.deviceName(false).contains("Galaxy S20")))
                reportGearCamNum();
        }
        // Reset on every open: wait state, zoom 0, photo mode, not paused, zoom control.
        setCameraState(CameraState.wait);
        zoomLevel = 0;
        photoMode = true;
        recordPaused = false;
        controlMode = ControlMode.zoom;
        releaseCamera();
        // Outside premium the back camera is always used, whatever the preference says.
        cameraFacing = premium || widgetMode ? prefStore.getInt("cameraFacingInt", 0) : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // With the wide camera wanted the scan starts at its id; otherwise at 0, opening the first
        // id with the wanted facing.
        for (int i = (useWideCamera ? cameraIdsByFacing[cameraFacing] : 0); i < cameraCount; i++) {
            cameraId = i;
            Camera.getCameraInfo(i, info);
            // Set for every inspected id, so it ends as the mounting angle of the id actually
            // opened.
            sensorOrientation = info.orientation;
            if (info.facing == cameraFacing) {
                try {
                    camera = Camera.open(i);
                    // Camera errors from now on go to onCameraError, which sets error and releases
                    // the camera.
                    camera.setErrorCallback((error, camera) -> onCameraError(error, camera));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Logger.logException("Camera is not accessible", e);
                    setCameraState(CameraState.error);
                    showToast(R.string.camera_not_accessible);
                    return false;
                }
                if (camera == null) {
                    Logger.error("mCamera is null");
                    return false;
                }
                // An offscreen texture lets the preview, and so the preview callbacks, run with no
                // visible view. The last camera's texture is released first.
                if (previewTexture != null)
                    previewTexture.release();
                // Texture name 0 is enough; the texture only receives frames and is never drawn.
                previewTexture = new SurfaceTexture(0);
                try {
                    camera.setPreviewTexture(previewTexture);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logException("Set preview texture failed", ex);
                    return false;
                }
                // Stored settings and sizes go on one Parameters object and are applied with a
                // single setParameters before preview starts.
                Camera.Parameters parameters = camera.getParameters();
                applyParameters(parameters);
                configurePhotoSizes(parameters);
                setCrashlyticsKeys();
                camera.setParameters(parameters);
                // Starts preview, sets ready and asks for the first frame.
                startPreview();
                try {
                    // reconnect after preview start; a failure here is only logged and the camera
                    // is still reported open.
                    camera.reconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logException("galaxyCamera", e);
                }
                return true;
            }
        }
        // No camera with the wanted facing was found in the scanned range.
        return false;
    }

    /**
     * Records which controls the camera supports and restores stored choices for premium (flash
     * also for widget mode). A stored value the camera lacks is skipped and the field keeps its
     * previous value.
     */
    private void applyParameters(Camera.Parameters parameters) {
        List<String> modes;

        modes = parameters.getSupportedSceneModes();
        // A list with only one entry counts as unsupported, since there is nothing to cycle to;
        // flash needs only a non-null list.
        sceneSupported = modes != null && modes.size() > 1;
        if (premium && sceneSupported) {
            String modePref = prefStore.getStringOrDefault("sceneMode", SceneMode.auto.toString());
            if (modes.contains(modePref)) {
                sceneMode = SceneMode.valueOf(modePref);
                parameters.setSceneMode(modePref);
            }
        }

        modes = parameters.getSupportedFlashModes();
        flashSupported = modes != null;
        if (flashSupported) {
            String modePref = (premium || widgetMode) ? prefStore.getStringOrDefault("flashMode", FlashMode.auto.toString()) : FlashMode.auto.toString();
            if (modes.contains(modePref)) {
                flashMode = FlashMode.valueOf(modePref);
                parameters.setFlashMode(modePref);
            }
        }

        modes = parameters.getSupportedWhiteBalance();
        whiteBalanceSupported = modes != null && modes.size() > 1;
        if (premium && whiteBalanceSupported) {
            String modePref = prefStore.getStringOrDefault("whiteBalance", WhiteBalance.auto.toString());
            // The underscore name is turned into the camera's hyphen form for both check and set.
            if (modes.contains(modePref.replace('_', '-'))) {
                whiteBalanceMode = WhiteBalance.valueOf(modePref);
                parameters.setWhiteBalance(modePref.replace('_', '-'));
            }
        }

        modes = parameters.getSupportedColorEffects();
        effectSupported = modes != null && modes.size() > 1;
        if (premium && effectSupported) {
            String modePref = prefStore.getStringOrDefault("colorEffect", ColorEffect.none.toString());
            if (modes.contains(modePref)) {
                colorEffectMode = ColorEffect.valueOf(modePref);
                parameters.setColorEffect(modePref);
            }
        }

        // Continuous picture focus is preferred; processData runs autoFocus only when the mode is
        // auto.
        modes = parameters.getSupportedFocusModes();
        if (modes != null) {
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // zoomLevel was reset to 0 by openCamera, so the new camera starts unzoomed.
        zoomSupported = parameters.isZoomSupported();
        if (zoomSupported) {
            maxZoom = parameters.getMaxZoom();
            parameters.setZoom(zoomLevel);
        }

        minExposureCompensation = parameters.getMinExposureCompensation();
        maxExposureCompensation = parameters.getMaxExposureCompensation();
        // Both limits are 0 on cameras without exposure compensation, which marks it unsupported.
        exposureSupported = minExposureCompensation != maxExposureCompensation;
        if (premium && exposureSupported) {
            int val = prefStore.getInt("exposure", 0);
            if (val >= minExposureCompensation && val <= maxExposureCompensation) {
                exposureCompensation = val;
                parameters.setExposureCompensation(exposureCompensation);
            }
        }
    }

    /**
     * Captures a photo, or starts video recording with up to two retries. The argument only
     * decides whether setupMediaRecorder adds an audio source.
     */
    private void takeMedia(boolean withSound) {
        drawFocusIndicator();
        if (photoMode) {
            Logger.debug("Camera.takeMedia: photo");
            // wait makes onPreviewFrame drop frames while the picture is taken; showPicture then
            // moves on to saved.
            setCameraState(CameraState.wait);
            camera.takePicture(null, null, (data, camera) -> onPictureTaken(data, camera));
        } else {                            // record
            Logger.debug("Camera.takeMedia: video");
            // On SDK R and later the recording waits for the live view, and the receiver calls
            // this again on PREPARED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !liveViewOpen) {
                startLiveView(true);
                return;
            }
            captureType = CameraUtils.CaptureType.video;
            setCameraState(CameraState.record);
            // Hands the camera to the recorder; stopVideo and the failure path below lock it
            // again.
            camera.unlock();
            setupMediaRecorder(withSound);
            try {
                mediaRecorder.start();
                recordStartTime = SystemClock.elapsedRealtime();
                sendMessage(MessageTag.ti.toString());
                context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_RECORD"));

            } catch (IllegalStateException e) {
                Logger.logException("galaxyCamera", e);
                // The failed recorder is freed and the camera relocked before the retry, which
                // builds a new recorder from scratch.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                camera.lock();
                // retry with sound, then without sound, before giving up
                if (recordRetryCount == 0) {
                    recordRetryCount++;
                    takeMedia(true);
                } else if (recordRetryCount == 1) {
                    recordRetryCount++;
                    takeMedia(false);
                } else {
                    recordRetryCount = 0;
                    setCameraState(CameraState.error);
                    showToast(R.string.recorder_not_accessible);
                    accessoryConnection.close();
                }
                return;
            }
            recordPaused = false;
            drawRecordingOverlay();
        }
    }

    /**
     * Captures whatever the focus result; the cancel clears the focus lock first.
     */
    private void onAutoFocusDone(boolean success, Camera camera) {
        camera.cancelAutoFocus();
        takeMedia(true);
    }

    /**
     * Steps through ColorEffect by ordinal in the given direction, wrapping at both ends, until
     * one the camera supports is applied and stored. Example: from aqua going +1 wraps to none.
     * Back at the start, nothing is applied and the old effect is kept.
     */
    private void cycleColorEffect(int direction) {
        Camera.Parameters parameters = camera.getParameters();
        int startIdx = colorEffectMode.ordinal();
        int nextIdx = startIdx + direction;
        String nextMode;
        while (nextIdx != startIdx) {
            if (nextIdx < 0)
                colorEffectMode = ColorEffect.values()[ColorEffect.values().length - 1];
            else if (nextIdx >= ColorEffect.values().length)
                colorEffectMode = ColorEffect.values()[0];
            else
                colorEffectMode = ColorEffect.values()[nextIdx];
            nextIdx = colorEffectMode.ordinal() + direction;
            nextMode = colorEffectMode.toString();
            // The first supported candidate is applied, stored and ends the call.
            if (parameters.getSupportedColorEffects().contains(nextMode)) {
                parameters.setColorEffect(nextMode);
                camera.setParameters(parameters);
                prefStore.putString("colorEffect", nextMode);
                return;
            }
        }
        colorEffectMode = ColorEffect.values()[startIdx];
    }

    /**
     * Same wrapping walk as cycleColorEffect over flash modes; a non-auto scene is reset to auto
     * first, since a scene mode can override flash.
     */
    private void cycleFlashMode(int direction) {
        Camera.Parameters parameters = camera.getParameters();
        int startIdx = flashMode.ordinal();
        int nextIdx = startIdx + direction;
        String nextMode;
        while (nextIdx != startIdx) {
            if (nextIdx < 0)
                flashMode = FlashMode.values()[FlashMode.values().length - 1];
            else if (nextIdx >= FlashMode.values().length)
                flashMode = FlashMode.values()[0];
            else
                flashMode = FlashMode.values()[nextIdx];
            nextIdx = flashMode.ordinal() + direction;
            nextMode = flashMode.toString();
            if (parameters.getSupportedFlashModes().contains(nextMode)) {
                // Changing the scene re-enables the HUD so the peer sees both changed lines.
                if (sceneSupported && sceneMode != SceneMode.auto) {
                    parameters.setSceneMode(SceneMode.auto.toString());
                    prefStore.putString("sceneMode", SceneMode.auto.toString());
                    sceneMode = SceneMode.auto;
                    hudRefreshNeeded = true;
                    hudRedrawEnabled = true;
                }
                parameters.setFlashMode(nextMode);
                camera.setParameters(parameters);
                prefStore.putString("flashMode", nextMode);
                return;
            }
        }
        flashMode = FlashMode.values()[startIdx];
    }

    /**
     * Same walk over scene modes; white balance goes back to auto and flash on or torch to off
     * first, since the scene takes over those settings.
     */
    private void cycleSceneMode(int direction) {
        Camera.Parameters parameters = camera.getParameters();
        int startIdx = sceneMode.ordinal();
        int nextIdx = startIdx + direction;
        String nextMode;
        while (nextIdx != startIdx) {
            if (nextIdx < 0)
                sceneMode = SceneMode.values()[SceneMode.values().length - 1];
            else if (nextIdx >= SceneMode.values().length)
                sceneMode = SceneMode.values()[0];
            else
                sceneMode = SceneMode.values()[nextIdx];
            nextIdx = sceneMode.ordinal() + direction;
            nextMode = sceneMode.toString();
            if (parameters.getSupportedSceneModes().contains(nextMode)) {
                if (whiteBalanceSupported && whiteBalanceMode != WhiteBalance.auto) {
                    parameters.setWhiteBalance(WhiteBalance.auto.toString());
                    prefStore.putString("whiteBalance", WhiteBalance.auto.toString());
                    whiteBalanceMode = WhiteBalance.auto;
                    hudRefreshNeeded = true;
                    hudRedrawEnabled = true;
                }
                if (flashSupported && flashMode != FlashMode.auto && flashMode != FlashMode.off) {
                    parameters.setFlashMode(FlashMode.off.toString());
                    prefStore.putString("flashMode", FlashMode.off.toString());
                    flashMode = FlashMode.off;
                    hudRefreshNeeded = true;
                    hudRedrawEnabled = true;
                }
                parameters.setSceneMode(nextMode);
                camera.setParameters(parameters);
                prefStore.putString("sceneMode", nextMode);
                return;
            }
        }
        sceneMode = SceneMode.values()[startIdx];
    }

    /**
     * Same walk over white balance, comparing in hyphen form; a non-auto scene is reset first
     * since it can override white balance.
     */
    private void cycleWhiteBalance(int direction) {
        Camera.Parameters parameters = camera.getParameters();
        int startIdx = whiteBalanceMode.ordinal();
        int nextIdx = startIdx + direction;
        String nextMode;
        while (nextIdx != startIdx) {
            if (nextIdx < 0)
                whiteBalanceMode = WhiteBalance.values()[WhiteBalance.values().length - 1];
            else if (nextIdx >= WhiteBalance.values().length)
                whiteBalanceMode = WhiteBalance.values()[0];
            else
                whiteBalanceMode = WhiteBalance.values()[nextIdx];
            nextIdx = whiteBalanceMode.ordinal() + direction;
            nextMode = whiteBalanceMode.toString();
            if (parameters.getSupportedWhiteBalance().contains(nextMode.replace('_', '-'))) {
                if (sceneSupported && sceneMode != SceneMode.auto) {
                    parameters.setSceneMode(SceneMode.auto.toString());
                    prefStore.putString("sceneMode", SceneMode.auto.toString());
                    sceneMode = SceneMode.auto;
                    hudRefreshNeeded = true;
                    hudRedrawEnabled = true;
                }
                parameters.setWhiteBalance(nextMode.replace('_', '-'));
                camera.setParameters(parameters);
                prefStore.putString("whiteBalance", nextMode);
                return;
            }
        }
        whiteBalanceMode = WhiteBalance.values()[startIdx];
    }

    /**
     * With a live view showing, it starts the preview itself; either way the state goes to ready
     * and a frame is requested.
     */
    private void startPreview() {
        if (LiveViewActivity.current != null) LiveViewActivity.current.showPreview(camera);
        else camera.startPreview();
        setCameraState(CameraState.ready);
        requestPreviewFrame();
    }

    /**
     * Run by the timer posted in drawHud to stop HUD drawing.
     */
    private void clearHudRedraw(){
        hudRedrawEnabled = false;
    }
    /**
     * Registers this object as listener of the shared BillingManager; runs on the thread started
     * in the constructor.
     */
    private void initBilling(){
        licenseChecker = BillingManager.getInstance(this);
    }

    /**
     * After an error the camera is released, so commands see no camera until the next init or
     * open.
     */
    private void onCameraError(int error, Camera camera) {
        Logger.error("Camera error: " + CameraUtils.cameraErrorName(error));
        setCameraState(CameraState.error);
        showToast(R.string.camera_not_accessible);
        releaseCamera();
    }

    /**
     * Runs on the camera's picture callback; showPicture returns early if savePhoto produced no
     * file.
     */
    private void onPictureTaken(byte[] data, Camera camera) {
        Logger.debug("Camera.takeMedia: onPictureTaken");
        savePhoto(data);
        showPicture();
    }

    /**
     * Writes latitude and longitude as EXIF rationals with hemisphere refs; no location leaves GPS
     * tags unset.
     */
    private void writeGpsExif(Location location, ExifInterface exif) {
        if (location == null)
            return;
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, LocationTracker.toExifRational(location.getLatitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, LocationTracker.toExifRational(location.getLongitude()));
        // Only values above zero get N or E, so exactly 0 is tagged S or W.
        if (location.getLatitude() > 0) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        } else {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        }
        if (location.getLongitude() > 0) {
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        } else {
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        }
    }

    /**
     * Toggles pause on SDK N and later, where MediaRecorder has pause and resume. Example: start
     * at 10,000 ms, pause at 25,000 → 15,000 elapsed; resume at 40,000 → start 25,000, so the 15 s
     * pause is not counted.
     */
    private void pauseVideo() {
        Logger.debug("Camera.pauseVideo()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mediaRecorder != null) {
            if (recordPaused) {
                Logger.debug("resuming...");
                recordPaused = false;
                mediaRecorder.resume();
                context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_RECORD"));
            } else {
                Logger.debug("pausing...");
                recordPaused = true;
                mediaRecorder.pause();
                context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_PAUSE"));
            }
            // while paused this holds the elapsed time, after resuming the shifted start time
            recordStartTime = SystemClock.elapsedRealtime() - recordStartTime;
        }
    }

    /**
     * Creates or releases the sound player; its audio chunks go to the peer as raw bytes in posted
     * order, and the hidden live view is closed when playback ends.
     */
    private void setSoundEnabled(boolean enabled) {
        Logger.debug("Camera.playSound(" + enabled + ")");
        if (enabled) {
            if (soundPlayer == null) {
                // On SDK R and later the player waits for the live view; the receiver calls this
                // again on PREPARED while soundEnabled is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !liveViewOpen) {
                    startLiveView(true);
                    return;
                }
                soundPlayer = new SoundPlayer(new SoundPlayer.SoundListener() {
                    private void sendBytes(byte[] buffer) {
                        accessoryConnection.sendMessage(buffer);
                    }

                    @Override
                    public void onAudioData(final byte[] buffer) {
                        // Each chunk is posted to the handler thread, keeping sends in order with
                        // other messages.
                        mainHandler.post(() -> sendBytes(buffer));
                    }

                    @Override
                    public void onFinished() {
                        stopLiveView(true);
                    }
                });

            }
        } else {
            if (soundPlayer != null) {
                soundPlayer.release();
                soundPlayer = null;

            }
        }
    }

    /**
     * Stops any recording while the camera is still held, then unregisters the receiver and sensor
     * listener and releases camera, location, preferences, billing and sound.
     */
    @Override
    public void dispose() {
        Logger.debug("Camera.dispose()");
        if (cameraState == CameraState.record)
            stopVideo();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // false asks the live view to close even if it is showing.
        stopLiveView(false);
        releaseCamera();
        if (orientationListener != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
                sensorManager.unregisterListener(orientationListener);
            orientationListener = null;
        }
        if (locationHelper != null) {
            locationHelper.stopUpdates();
            locationHelper = null;
        }
        // prefStore becomes null here, which onReady checks.
        if (prefStore != null) {
            prefStore.close();
            prefStore = null;
        }
        if (licenseChecker != null) {
            licenseChecker.dispose();
            licenseChecker = null;
        }
        setSoundEnabled(false);
        Logger.debug("Camera.disposed");
    }

    /**
     * Reports not ready only while recording.
     */
    @Override
    public boolean isReady() {
        return cameraState != CameraState.record;
    }

    /**
     * Decimal strings are commands; text lines set options: "photo <label>" and "video <type>"
     * store a choice and reopen the camera, "dump:<arg>" rechecks premium, "timelapse <n>" stores
     * the speed. Example: "photo 4:3 (12.2 M) 4032x3024" stores the part after the first space.
     */
    @Override
    public void processData(byte[] data) {
        int result;
        String val = new String(data);
        // With no camera open any input becomes an init: 0 (alternate view size) if the stored
        // product's name contains "Fit", else 1.
        if (camera == null)
            result = CameraUtils.productName(prefStore.getString("productId"), false).contains("Fit") ? 0 : 1;
        else {
            try {
                result = Integer.valueOf(val);
            } catch (NumberFormatException nfe) {
                Logger.debug("Camera.processData: " + val);
                if (val.indexOf("photo") == 0) {
                    val = val.substring(val.indexOf(" ") + 1);
                    prefStore.putString("photoSize" + cameraId, val);
                    openCamera();
                } else if (val.indexOf("video") == 0) {
                    val = val.substring(val.indexOf(" ") + 1);
                    prefStore.putString("videoType" + cameraId, val);
                    openCamera();
                } else if (val.indexOf("dump") == 0) {
                    // The text after ':' goes to the trial check, then settings and mode are
                    // resent with the new premium value.
                    premium = (BillingManager.isPremium(context) || (BillingManager.isTrialValid(context, val.substring(val.indexOf(":") + 1))));
                    sendSettingsInfo();
                    sendModeStatus();
                } else if (val.indexOf("timelapse") == 0) {
                    val = val.substring(val.indexOf(" ") + 1);
                    prefStore.putInt("timeLapseSpeedInt", Integer.valueOf(val));
                } else Logger.error(val + " not int. return");
                return;
            }
        }
        switch (result) {
            // Falls through into case 1 after switching to the alternate view size, which init
            // then uses for its bitmaps.
            case 0:  // initId
                viewWidth = alternateWidth;
                viewHeight = alternateHeight;
            // Rechecks premium, then opens the camera on first contact or resends full status to a
            // returning peer.
            case 1:
                Logger.debug("Camera.processData: initId");
                premium = (BillingManager.isPremium(context) || (BillingManager.isTrialValid(context, null)));
                if (camera == null) {
                    if (init()) {
                        sendSettingsInfo();
                        sendModeStatus();
                        logMemoryUsage();
                    }
                } else
                    sendCameraStatus();
                break;
            case 2:  // photoId
                Logger.debug("Camera.processData: photoId");
            case 3:  // videoId
                Logger.debug("Camera.processData: videoId");
                // Capture needs ready; anything else is refused with pv so the peer goes back to
                // preview.
                if (cameraState != CameraState.ready) {
                    sendMessage(MessageTag.pv.toString());
                    return;
                }
                // 2 takes a photo, 3 records video; both paths share the focus step.
                photoMode = result == 2;
                setCameraState(CameraState.prepare_take_media);
                drawFocusIndicatorLarge();
                // Auto focus mode focuses before the capture; continuous focus captures at once.
                if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO))
                    autoFocus();
                else
                    takeMedia(true);
                break;
            case 4:  // pauseId
                Logger.debug("Camera.processData: pauseId");
                pauseVideo();
                sendMessage(MessageTag.pp.toString());
                break;
            // 6 deletes the last capture first, then both act as done: saved returns to preview,
            // record stops the recording.
            case 5:  // doneClickId
            case 6:  // deleteFileId
                if (result == 6) {
                    Logger.debug("Camera.processData: deleteFileId");
                    deleteFile();
                }
                Logger.debug("Camera.processData: doneClickId");
                if (cameraState == CameraState.saved) {
                    sendMessage(MessageTag.pv.toString());
                    startPreview();
                } else if (cameraState == CameraState.record) {
                    setCameraState(CameraState.wait);
                    stopVideo();
                }
                break;
            case 7:
                // Over 400 ms since the last frame: wait for a fresh one; sooner: resend the
                // current bitmap at once and arm a callback.
                if (System.currentTimeMillis() - lastShutterTime > 400L)
                    requestPreviewFrame();
                else
                    sendPreviewFrame();

                break;
            case 8:  // switchCamId
                Logger.debug("Camera.processData: switchCamId");
                // Refused while recording: reopening would release the camera the recorder uses.
                if (cameraState == CameraState.record)
                    return;
                // The flipped facing is stored and openCamera reads it back, outside premium it is
                // ignored; the wide camera is dropped.
                prefStore.putInt("cameraFacingInt", (cameraFacing ^ 1));
                useWideCamera = false;
                if (openCamera()) {
                    sendSettingsInfo();
                    sendModeInfo();
                    hudRefreshNeeded = true;
                    hudRedrawEnabled = true;
                }
                break;
            case 9:  // changeModeId
                Logger.debug("Camera.processData: changeModeId");
                if (cameraState == CameraState.record)
                    return;
                // Outside premium and widget mode only zoom is offered.
                if (!premium && !widgetMode) {
                    controlMode = ControlMode.zoom;
                    return;
                }
                // Skips modes the camera lacks; zoom and exposure are never skipped.
                int newControlMode = controlMode.ordinal() + 1;
                while ((!flashSupported && newControlMode == ControlMode.flash.ordinal())
                        || (!sceneSupported && newControlMode == ControlMode.scene.ordinal())
                        || (!effectSupported && newControlMode == ControlMode.effect.ordinal())
                        || (!whiteBalanceSupported && newControlMode == ControlMode.wb.ordinal())) {
                    newControlMode++;
                }
                // Past the end wraps to zoom; outside premium the end is index 2.
                controlMode = ControlMode.values()[newControlMode < (premium ? ControlMode.values().length : 2) ? newControlMode : 0];
                sendModeInfo();
                break;
            case 10: // inId
                Logger.debug("Camera.processData: inId");
                switch (controlMode) {
                    case zoom:
                        // Zooming in from the wide camera returns to the normal camera, except
                        // while recording.
                        if (useWideCamera)
                            if (cameraState == CameraState.record)
                                return;
                            else {
                                useWideCamera = false;
                                openCamera();
                            }
                        else if (zoomSupported && zoomLevel != maxZoom)
                            setZoom(zoomLevel + 10);
                        else
                            return;
                        break;
                    case exposure:
                        // Exposure moves one index, stopping at the maximum.
                        if (exposureSupported && exposureCompensation != maxExposureCompensation)
                            setExposure(exposureCompensation + 1);
                        else
                            return;
                        break;
                    case flash:
                        cycleFlashMode(1);
                        break;
                    case scene:
                        cycleSceneMode(1);
                        break;
                    case wb:
                        cycleWhiteBalance(1);
                        break;
                    case effect:
                        cycleColorEffect(1);
                        break;
                }
                // Outside premium and widget mode no mode line follows the change.
                if (!premium && !widgetMode)
                    return;
                sendModeInfo();
                break;
            case 11: // outId
                Logger.debug("Camera.processData: outId");
                switch (controlMode) {
                    case zoom:
                        // Zooming out does nothing on the wide camera or without zoom support.
                        if (!useWideCamera && zoomSupported) {
                            // At zoom 0 with a wide camera for this facing, the wide camera opens
                            // unless recording; with none the command is ignored.
                            if (zoomLevel == 0)
                                if (cameraIdsByFacing[cameraFacing] <= 0)
                                    return;
                                else
                                    if (cameraState == CameraState.record)
                                        return;
                                    else {
                                        // zooming out past zero switches to the wide camera
                                        useWideCamera = true;
                                        openCamera();
                                        // Set after openCamera reset zoom to 0, so the mode line
                                        // reads x0.5.
                                        zoomLevel = -5;
                                        break;
                                    }
                            else
                                zoomLevel = (zoomLevel == maxZoom && maxZoom % 10 != 0) ? maxZoom + 10 - maxZoom % 10 : zoomLevel;
                            // At a maximum not on a step of 10 it first rounds up, so the step
                            // lands on the grid: max 99 → 100 → 90.
                            setZoom(zoomLevel - 10);
                        } else
                            return;
                        break;
                    case exposure:
                        // Exposure moves one index down, stopping at the minimum.
                        if (exposureSupported && exposureCompensation != minExposureCompensation)
                            setExposure(exposureCompensation - 1);
                        else
                            return;
                        break;
                    case flash:
                        cycleFlashMode(-1);
                        break;
                    case scene:
                        cycleSceneMode(-1);
                        break;
                    case wb:
                        cycleWhiteBalance(-1);
                        break;
                    case effect:
                        cycleColorEffect(-1);
                        break;
                }
                if (!premium && !widgetMode)
                    return;
                sendModeInfo();
                break;
            case 12: // getPremiumId
                Logger.debug("Camera.processData: getPremiumId");
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Opens the app so the premium purchase can happen there, and tells the peer.
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                    sendMessage(MessageTag.ip + context.getString(R.string.get_premium_message));
                }
                break;
            case 13: // fullscreenId
                setFullScreen(!fullScreen);
                break;
            case 14: // copy2watchId
                Logger.debug("Camera.processData: copy2watchId");
                // Only premium users can copy the last capture to the peer.
                if (premium)
                    copyToWatch(outputFile);
                break;
            case 15: // soundId
                Logger.debug("Camera.processData: soundId");
                // The flag persists across calls so the receiver can create the player later if
                // the live view was closed.
                soundEnabled = !soundEnabled;
                setSoundEnabled(soundEnabled);
                break;
            case 16: // audioId
                Logger.debug("Camera.processData: audioId");
                startAudioRecording();
                break;
            // Direct flash commands; setFlashMode ignores front cameras and unsupported modes.
            case 202:
                setFlashMode(FlashMode.auto);
                break;
            case 203:
                setFlashMode(FlashMode.on);
                break;
            case 204:
                setFlashMode(FlashMode.off);
                break;
            case 210:
                setFlashMode(FlashMode.torch);
                break;
        }
    }

    @Override
    public Context getContext() {
        Logger.debug("Camera.getContext()");
        return context;
    }

    /**
     * Swaps the connection and transfer service that every later message and file send uses.
     */
    @Override
    public void attachTransfer(ServiceConnection accessoryConnection, SAFileTransfer fileTransfer) {
        this.accessoryConnection = accessoryConnection;
        this.fileTransfer = fileTransfer;
    }

    /**
     * Rereads preferences and recomputes premium; after dispose prefStore is null and nothing
     * happens.
     */
    @Override
    public void onReady() {
        Logger.debug("Camera.updateData()");
        if (prefStore == null)
            return;
        prefStore.reload();
        premium = (BillingManager.isPremium(context) || (BillingManager.isTrialValid(context, null)));
    }

}
