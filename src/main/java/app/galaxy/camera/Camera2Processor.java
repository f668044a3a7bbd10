/*
 * Runs the device camera for a watch: commands arriving in processData drive a camera2 device, and
 * preview frames, pictures, status text and errors go back over the connection as prefixed
 * messages. The integer cameraState sequences everything: init opens the camera through initCamera
 * and openCamera, the device callback builds a session in createSession, and updatePreview
 * installs the repeating request whose results feed captureCallback while a photo waits for focus
 * and exposure. Renderer frames are drawn in previewCallback and released one per request by
 * sendPendingPicture. recreateSession rebuilds the session whenever its surfaces must change.
 */
package app.galaxy.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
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
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import app.storage.CameraStorage;
import app.storage.CameraUtils;
import app.storage.CameraUtils.CaptureType;
import app.storage.Logger;
import app.storage.PrefStore;

import app.galaxy.billing.BillingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The overridden getContext, isReady, processData, attachTransfer, dispose and onReady are the
 * entry points from outside; everything else runs from them or from camera, sensor, broadcast and
 * scheduler callbacks.
 */
public class Camera2Processor implements FileTransferCallback, BillingManager.BillingListener {

    /**
     * Constant false, so every test written as hasFullAccess || widgetMode depends on
     * hasFullAccess alone, and the widget-only branches in sendCameraInfo and logCameraInfo are
     * not taken.
     */
    private final boolean widgetMode = false;

    /**
     * Size every scaling step draws into. init may swap in a 216x432 rectangular area before
     * previewBitmap is allocated, so any other change to it must also come before that allocation
     * and before setupCamera sizes the renderer.
     */
    private PreviewArea displayArea = new PreviewArea(360, 360, true);

    /**
     * Fixed size and shape of the watch drawing area; a round area gets the alpha mask drawn over
     * every frame in previewCallback.
     */
    public class PreviewArea {
        private int width;
        private int height;
        private boolean round;

        public PreviewArea(int width, int height, boolean isRound)
        {
            this.round = isRound;
            this.width = width;
            this.height = height;
        }

        public boolean isRound() {
            return round;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Passed to the preview renderers in setupCamera as their output size.
         */
        public Size getSize() {
            return new Size(getWidth(), getHeight());
        }
    }

    /**
     * cycleMode walks these ordinals in this order, and the limit of 2 it uses without full access
     * counts from the top, so inserting or moving a constant changes which modes each tier
     * reaches.
     */
    private enum ControlMode {
        zoom,
        flash,
        exposure,
        wb,
        effect,
        scene
    }

    /**
     * Added to the CamcorderProfile quality ids so one loop scans the plain ids, the time-lapse
     * ids from 1000 and the high-speed ids from 2000; setupMediaRecorder treats a match at offset
     * 1000 as time-lapse.
     */
    private static final int[] timeLapseOffsets = new int[] {0, 1000, 2000};

    private Context context;
    private ServiceConnection connection;
    private SAFileTransfer fileTransfer;

    /**
     * Degrees from SENSOR_ORIENTATION, 0 when the camera does not report it; computeRotation
     * combines it with the accelerometer angle.
     */
    private int sensorOrientation;
    /**
     * Premium or a valid trial. It is recomputed in init, onReady and the dump command, while
     * setupCamera, chooseImageSize and setupVideoTypes read it only when they run, so a change
     * reaches those at the next camera setup.
     */
    private boolean hasFullAccess = false;

    /**
     * previewCanvas draws into previewBitmap. Both live frames in onFrame and the captured picture
     * in showPicture draw here, so a shown picture lasts only while no new frames are rendered.
     */
    private Canvas previewCanvas;
    private Bitmap previewBitmap;

    private MediaRecorder mediaRecorder;
    private CaptureType recordType;
    /**
     * While in RECORD this holds the elapsedRealtime of the start; while in RECORD_PAUSE it holds
     * the elapsed milliseconds. toggleRecordPause converts between the two forms.
     */
    private long recordStartTime;
    /**
     * Surface size requested for the live view activity, chosen from JPEG sizes to fit the phone
     * window in setupCamera.
     */
    private Size previewSize;

    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private ControlMode cameraMode = ControlMode.zoom;
    /**
     * The builder last built by updatePreview. captureStillPicture edits and reuses it, which is
     * why takePhoto stops when it is null.
     */
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;
    private PreviewRenderer previewRenderer;
    /**
     * MediaRecorder input surface, assigned only for video after prepare and added to the session
     * in the recording states.
     */
    private Surface recordSurface;
    /**
     * Surface of the live view activity; added to sessions when valid and released when the CLOSED
     * broadcast arrives.
     */
    private Surface liveViewSurface;

    private LocationTracker locationHelper = null;
    private PrefStore settings;
    private BillingManager billingHelper;
    /**
     * Nulled in dispose; work the receiver already posted checks it and does nothing afterwards.
     */
    private BroadcastReceiver liveViewReceiver;
    private Paint focusPaint;
    /**
     * Set by the PREPARED broadcast, cleared by CLOSED; openCamera, takeRecord and playSound wait
     * for it on newer Android versions.
     */
    private boolean liveViewReady;
    /**
     * Latest encoded preview frame not yet sent. sendPending records that a send was asked for
     * before a frame existed, so onFrame sends the next frame at once and clears the flag.
     */
    private String pendingPictureData;
    private boolean sendPending = false;
    /**
     * State code named by stateName. It starts at 10, UNINIT, which makes the first processData
     * call run init and makes onOpened close a device that finishes opening after dispose.
     */
    private int cameraState = 10;
    private int lensFacing;
    private Handler mainHandler;
    private boolean soundEnabled;
    private SoundPlayer soundPlayer;

    /**
     * Set when recreateSession finds no session to close; the next onConfigured then discards its
     * session by creating another.
     */
    private boolean restartSessionFlag = false;
    /**
     * CONTINUOUS_PICTURE when offered, else AUTO, else OFF; takePhoto runs a focus lock only for
     * AUTO.
     */
    private int afMode;
    /**
     * The 3 s fallback scheduled by takePhoto; captureStillPicture cancels it so one photo request
     * yields one still.
     */
    private ScheduledFuture<?> stillCaptureTask;
    /**
     * Single thread for delayed work; dispose shuts it down and nulls it, and every scheduling
     * path tests it for null first.
     */
    private ScheduledExecutorService scheduler;
    /**
     * True centres the unscaled frame so it fills and overflows the display; false shrinks the
     * whole frame to fit. Stored in settings by setFullScreen.
     */
    private boolean fullScreen;

    /**
     * Last saved picture or recording. With a MediaStore URI the file is looked up from it;
     * otherwise outputUri is null and outputFile is the plain file. deleteFile, stopRecord and
     * copyToWatch rely on this pairing.
     */
    private File outputFile;
    private Uri outputUri;
    private OrientationListener orientationListener;
    /**
     * An empty task used as a timer: drawMenuOverlay draws the option menu only while it is still
     * pending.
     */
    private ScheduledFuture<?> messageTask;
    /**
     * Sensor active array, the base rectangle for the zoom crop in applyRequestParams.
     */
    private Rect activeArray;
    /**
     * 1.0 means no crop, values above 1 crop in 0.5 steps, and 0.5 marks that the wider lens from
     * findWideCameraId is open.
     */
    private float zoomLevel;
    /**
     * Whole part of the maximum digital zoom, 1 when unreported; a device maximum of 7.9 becomes
     * 7.
     */
    private int maxZoom;
    /**
     * Alpha-only copy of the mask drawable, drawn over round previews.
     */
    private Bitmap maskBitmap;

    /**
     * Each option is null when the camera lacks the choice or the tier withholds it; cycleMode,
     * adjustZoom, the menu overlay and applyRequestParams all handle null.
     */
    private FlashOption flashOption;
    private ColorEffectOption effectOption;
    private ExposureOption exposureOption;
    private WhiteBalanceOption whiteBalanceOption;
    private SceneOption sceneOption;
    /**
     * Set by setupCamera and reused when the PREPARED broadcast finally opens the camera.
     */
    private String cameraId;
    private FirebaseCrashlytics crashLogger = FirebaseCrashlytics.getInstance();

    // The constant names form the message prefixes sent to the watch
    private enum MessageType {
        da,
        tr,
        pv,
        ti,
        pp,
        se,
        md,
        er,
        ip,
        fs
    }

    /**
     * Registers the accelerometer listener and the live view receiver and creates the scheduler
     * and handler; no camera opens here, the first processData call does that through init. new
     * Handler() binds to the constructing thread's Looper, where receiver work, toasts, audio
     * sends and the still fallback all run.
     */
    @SuppressLint("MissingPermission")
    Camera2Processor(Context context, final ServiceConnection connection, final SAFileTransfer fileTransfer) {
        Logger.debug("CameraProcessor2()");

        this.context = context;
        this.settings = PrefStore.getInstance(context);

        this.connection = connection;
        this.fileTransfer = fileTransfer;

        // Starts location updates early when tags are on and permitted, so a fix may already exist
        // at the first capture.
        updateLocationTag();

        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new OrientationListener();

        if (sensorManager != null) {
            sensorManager.registerListener(
                    orientationListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI
            );
        }

        scheduler = Executors.newSingleThreadScheduledExecutor();
        mainHandler = new Handler();

        liveViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, @Nullable final Intent intent) {
                // Intents without an action are dropped before anything is posted.
                if (null == intent || null == intent.getAction()) return;
                mainHandler.post( () -> {
                    Logger.debug("Camera2.BroadcastReceive(" + intent.getAction() + ")");
                    // After dispose the field is null, so work queued before it stops here.
                    if (null == liveViewReceiver) return;
                    if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_PREPARED")) {
                        liveViewReady = true;
                        // In preview or while recording, the session is rebuilt so it gains the
                        // new live view surface.
                        if (cameraState == 0 || cameraState == 5 || cameraState == 7) {
                            recreateSession();
                        } else if (cameraState == 13) {
                            // The camera was waiting for live view in CAMERA_TRY_OPENING: open it
                            // now, then close the live view again if it was started hidden.
                            openCamera(cameraId);
                            stopLiveView(true);
                        } else if (cameraState == 14) {
                            // A recording waited for live view; takeRecord accepts state 14 and
                            // continues, then a hidden live view is closed.
                            takeRecord(recordType);
                            stopLiveView(true);
                        }
                        // Sound was asked for before live view was ready, so playSound returned
                        // early then; it starts now.
                        if (soundEnabled && null == soundPlayer) {
                            playSound(true);
                        }
                    } else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_CLOSED")) {
                        liveViewReady = false;
                        // The surface is gone, so the repeating request is rebuilt without it.
                        if (liveViewSurface != null) {
                            liveViewSurface.release();
                            liveViewSurface = null;
                            updatePreview();
                        }
                    } else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_BTN_STOP")) {
                        stopRecord();
                    } else if (intent.getAction().equals("INTENT_ACTION_LIVEVIEW_BTN_PAUSE") ||
                            intent.getAction().equals("INTENT_ACTION_LIVEVIEW_BTN_RESUME")) {
                        toggleRecordPause();
                    }
                });
            }
        };

        IntentFilter filter = new IntentFilter("INTENT_ACTION_LIVEVIEW_PREPARED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_CLOSED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_STOP");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_PAUSE");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_RESUME");
        // From Android 13 registration takes an export flag; the receiver is registered as not
        // exported here, and older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(liveViewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(liveViewReceiver, filter);
        }

        // Yellow outline for the focus circles drawn in onFrame.
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(Color.YELLOW);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(2);

        // Billing setup runs on its own thread, and only on first launch.
        if (settings.isFirstLaunch()) {
            new Thread(this::initBilling).start();
        }
    }

    // Names of the camera state codes kept in cameraState
    private String stateName(final int action) {
        String name;

        // Used only for the transition log in setState; any code outside the list reads UNKNOWN.
        switch (action) {

            case -1:
                name = "ERROR";
                break;
            case 0:
                name = "PREVIEW";
                break;
            case 1:
                name = "WAITING_LOCK";
                break;
            case 2:
                name = "WAITING_PRECAPTURE";
                break;
            case 3:
                name = "WAITING_NON_PRECAPTURE";
                break;
            case 4:
                name = "PICTURE_TAKEN";
                break;
            case 5:
                name = "RECORD";
                break;
            case 6:
                name = "RECORD_START";
                break;
            case 7:
                name = "RECORD_PAUSE";
                break;
            case 8:
                name = "CLOSED";
                break;
            case 9:
                name = "CAPTURE_STILL_PICTURE";
                break;
            case 10:
                name = "UNINIT";
                break;
            case 11:
                name = "CAMERA_OPENING";
                break;
            case 12:
                name = "TAKE_PICTURE";
                break;
            case 13:
                name = "CAMERA_TRY_OPENING";
                break;
            case 14:
                name = "RECORD_TRY_START";
                break;
            default:
                name = "UNKNOWN";
                break;

        }
        return name;
    }

    /**
     * Looks for another backward-compatible camera with the same facing whose field of view from
     * calculateFov is wider than the open one, returning the first in getCameraIdList order, or
     * null. It needs an open device to compare against. Example: open camera 1.2 rad, candidate
     * 1.6 rad, so the candidate id is returned.
     */
    @SuppressLint("MissingPermission")
    private String findWideCameraId() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        if (null != manager && null != cameraDevice)
        {
            try {
                for (final String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);

                    int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (!ArrayUtils.contains(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                    {
                        continue; // Skip cameras without backward compatibility
                    }

                    Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                    if (null != facing && facing == lensFacing && !cameraDevice.getId().equals(cameraId)) {
                        float candidateFov = calculateFov(manager.getCameraCharacteristics(cameraId));
                        float currentFov = calculateFov(manager.getCameraCharacteristics(cameraDevice.getId()));

                        if (candidateFov > currentFov) {
                            return cameraId;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Runs on the first command while UNINIT. A missing permission shows a toast and returns with
     * the state still UNINIT, so the next command tries again. The display area is settled before
     * previewBitmap is sized, and both come before initCamera because setupCamera sizes the
     * renderer from displayArea.
     */
    @SuppressLint("MissingPermission")
    private void init() {
        Logger.debug("Camera2.init()");

        hasFullAccess = BillingManager.isPremium(context) ||
                BillingManager.isTrialValid(context, null);

        String[] permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                showToast(R.string.permissions_not_granted);
                return;
            }
        }

        // One stored product id gets the tall rectangular 216x432 area in place of the default
        // round 360x360.
        if (settings.getString("productId").equals("SM-R360")) {
            displayArea = new PreviewArea(216, 432, false);
        }

        previewBitmap = Bitmap.createBitmap(displayArea.getWidth(), displayArea.getHeight(), Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewBitmap);
        // extractAlpha keeps only the alpha channel of the mask image.
        maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask, null).extractAlpha();

        initCamera();

        checkMemory();

        logCameraInfo();
    }

    /**
     * Closes whatever is open, then opens the first camera in getCameraIdList order that is
     * backward compatible, not a logical multi-camera, has a stream map and faces the wanted way:
     * the stored facing with full access, else the back lens. If none matches nothing opens and
     * the state stays CLOSED from closeCamera.
     */
    @SuppressLint("MissingPermission")
    private void initCamera() {
        if (cameraState == 11 || cameraState == 13) return; // camera is opening or waiting for live view

        Logger.debug("Camera2.initCamera()");

        closeCamera(); // firstly close all open cameras

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        if (null != manager) {
            int cameraFacing = (hasFullAccess || widgetMode)? settings.getInt("cameraFacingInt", CameraCharacteristics.LENS_FACING_BACK) : CameraCharacteristics.LENS_FACING_BACK;

            try {
                for (final String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);

                    int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (ArrayUtils.contains(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) &&
                            !ArrayUtils.contains(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {

                        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        Integer facing = chars.get(CameraCharacteristics.LENS_FACING);

                        if (null != facing && facing == cameraFacing && null != map) {
                            setupCamera(cameraId, chars, map);
                            openCamera(cameraId);
                            break;
                        }
                    }
                }
            } catch (CameraAccessException ex) {
                handleAccessError(ex);
            }
        }
    }

    /**
     * Same as initCamera but for one id, used for the wide lens; it checks only that the id
     * exists, not its capabilities.
     */
    @SuppressLint("MissingPermission")
    private void initCameraById(final String cameraId) {
        if (cameraState == 11 || cameraState == 13) return; // camera is opening or waiting for live view

        Logger.debug("Camera2.initCamera(" + cameraId + ")");

        closeCamera(); // firstly close all open cameras

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        if (null != manager) {
            try {
                if (ArrayUtils.contains(manager.getCameraIdList(), cameraId))
                {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    setupCamera(cameraId, chars, map);
                    openCamera(cameraId);
                }
            } catch (CameraAccessException ex) {
                handleAccessError(ex);
            }
        }
    }

    /**
     * Builds the photo size menu for the watch and returns the JPEG size for the ImageReader. Only
     * sizes of at least 0.9 MP are listed. With full access the size whose description equals the
     * stored photoSize choice wins, else choices[0]. Without full access the stored choice is not
     * read and the result is the last 16:9 size met, or the middle entry of choices when no 16:9
     * size qualifies. A null array yields 320x240.
     */
    private Size chooseImageSize(final Size[] choices, final String cameraId, final int lensFacing)
    {
        if (null == choices) return new Size(320, 240);

        Size result = choices[0]; // the first size by default

        List<String> matchingList4_3 = new ArrayList<>();
        List<String> matchingList16_9 = new ArrayList<>();
        List<String> matchingList1_1 = new ArrayList<>();

        // Middle entry of the offered sizes, replaced by each qualifying 16:9 size met in the loop
        // below.
        Size defaultSize = choices[choices.length / 2];

        String defaultSizeStr = (hasFullAccess || widgetMode)? settings.getString("photoSize" + cameraId) : "";
        String descr;
        float ratio;

        for (final Size size : choices)
        {
            final float pixels = size.getWidth() * size.getHeight();
            if (pixels >= 900000) // 900 000 = 0.9MP
            {
                if (size.getWidth() == size.getHeight()) {
                    descr = "1:1 (";
                } else {
                    // Width over height above 1.55 counts as 16:9 and any other non-square size as
                    // 4:3; 4000x3000 gives 1.33, so 4:3, and 1920x1080 gives 1.78, so 16:9.
                    ratio = (float) size.getWidth() / size.getHeight();
                    descr = ratio > 1.55 ? "16:9 (" : "4:3 (";
                }
                // Megapixels are rounded to one decimal: 4000x3000 gives (int)(0.5 + 120) / 10 =
                // 12.0, so the text is 4:3 (12.0 M) 4000x3000. The photo command sends this exact
                // text back to choose a size.
                descr += (int) (0.5 + size.getWidth() * size.getHeight() / 100000f) / 10f + " M) " + size.getWidth() + "x" + size.getHeight();


                if (descr.equals(defaultSizeStr)) {
                    result = size;
                }

                if (size.getWidth() == size.getHeight()) {
                    matchingList1_1.add(descr);
                } else {
                    ratio = (float) size.getWidth() / size.getHeight();
                    if (ratio > 1.55) {
                        matchingList16_9.add(descr);
                        defaultSize = size;
                    } else {
                        matchingList4_3.add(descr);
                    }
                }
            }
        }

        List<String> sizeStrList = new ArrayList<>();

        // Each ratio contributes its first entry, and for the back camera one more from further
        // down its list.
        if (hasFullAccess || widgetMode) {
            if (matchingList4_3.size() > 0) {
                sizeStrList.add(matchingList4_3.get(0));
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK && matchingList4_3.size() > 1) {
                    // Second 4:3 entry at index size / 2 + 1, capped at the last; with 5 entries
                    // that is min(3, 4) = 3.
                    sizeStrList.add(matchingList4_3.get(Math.min(matchingList4_3.size() / 2 + 1, matchingList4_3.size() - 1)));
                }
            }
            if (matchingList16_9.size() > 0) {
                sizeStrList.add(matchingList16_9.get(0));
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK && matchingList16_9.size() > 1) {
                    sizeStrList.add(matchingList16_9.get(matchingList16_9.size() / 2));
                }
            }
            if (matchingList1_1.size() > 0) {
                sizeStrList.add(matchingList1_1.get(0));
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK && matchingList1_1.size() > 1) {
                    sizeStrList.add(matchingList1_1.get(matchingList1_1.size() / 2));
                }
            }

            // The first listed description becomes the stored default when nothing was stored yet.
            if (defaultSizeStr.isEmpty()) {
                settings.putString("photoSize" + cameraId, sizeStrList.get(0));
            }
            // Stored per camera id so sendCameraInfo can pass the menu to the watch.
            settings.putStringList("photoSizeList" + cameraId, sizeStrList);

            defaultSize = result;
        }

        return defaultSize;
    }

    /**
     * Stores, per camera id, the video qualities this camera offers and the default one, read
     * later by sendCameraInfo and setupMediaRecorder. With full access both values are kept once
     * stored. Otherwise the default is recomputed on every call as the last name met below
     * QUALITY_2160P in the plain range, which, since the scan runs from high ids down, is the
     * lowest offered.
     */
    private void setupVideoTypes(final String cameraId)
    {
        final String videoTypeList = settings.getString("videoTypeList" + cameraId);
        final String videoType = settings.getString("videoType" + cameraId);

        // Profile queries take an int, so a camera id that is not numeric throws
        // NumberFormatException here.
        final int cameraIdInt = Integer.valueOf(cameraId);

        if ((hasFullAccess || widgetMode) && !videoTypeList.isEmpty() && !videoType.isEmpty())
            return;

        List<String> videoTypes = new ArrayList<>();

        String newVideoType = "";

        // With no stored default, the highest named quality from 2160P down becomes the candidate.
        if (videoType.isEmpty())
        {
            for (int profileId = CamcorderProfile.QUALITY_2160P; profileId >= CamcorderProfile.QUALITY_480P; profileId--)
            {
                if (CamcorderProfile.hasProfile(cameraIdInt, profileId)) {
                    final String name = CameraUtils.getVideoTypeName(profileId);
                    // Ids for which CameraUtils returns NON are skipped in every scan.
                    if (!name.equals("NON")) {
                        newVideoType = name;
                        break;
                    }
                }
            }
        }

        int offset = 0;

        for (int i = 0; i < timeLapseOffsets.length; i++) {
            // The same window of ids, shifted by 0, 1000 and 2000 on the three passes.
            for (int profileId = CamcorderProfile.QUALITY_2160P + offset; profileId >= CamcorderProfile.QUALITY_480P + offset; profileId--) {
                if (!CamcorderProfile.hasProfile(cameraIdInt, profileId)) {
                    continue;
                }

                final String name = CameraUtils.getVideoTypeName(profileId);

                if (name.equals("NON")) continue;

                videoTypes.add(name);

                // Time-lapse and high-speed ids all lie above QUALITY_2160P, so only plain ids can
                // become the default here.
                if (!hasFullAccess && !widgetMode && profileId < CamcorderProfile.QUALITY_2160P)
                {
                    newVideoType = name;
                }
            }
            offset += 1000;
        }

        settings.putString("videoType" + cameraId, newVideoType);

        settings.putStringList("videoTypeList" + cameraId, videoTypes);
    }

    /**
     * Runs on the thread started in the constructor.
     */
    private void initBilling() {
        billingHelper = BillingManager.getInstance(this);
    }

    /**
     * Drops the fallback once dispose has nulled the scheduler.
     */
    private void captureStillIfReady() {
        if (null != scheduler) {
            captureStillPicture();
        }
    }
    /**
     * Moves the fallback from the scheduler thread onto the handler thread, where the camera code
     * runs.
     */
    private void postCaptureStill() {
        mainHandler.post(this::captureStillIfReady);
    }

    /**
     * Sends one preview-template request with AF_TRIGGER_START to the renderer surface only.
     * WAITING_LOCK is set before submitting, so checkState reads it for this request's result and
     * for the repeating preview results that follow, until focus settles.
     */
    private void lockFocus() {
        Logger.debug("Camera2.lockFocus()");

        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewRenderer.getInputSurface());

            applyRequestParams(builder);

            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            setState(1);

            captureSession.capture(builder.build(), captureCallback, null);

        } catch (final CameraAccessException e) {
            handleAccessError(e);
        }
    }

    /**
     * When the live view auto-start setting is on, or on Android 11 and later, the camera opens
     * only after the live view activity reports ready: the state becomes CAMERA_TRY_OPENING, live
     * view starts, hidden unless auto-start is on, and the PREPARED broadcast calls back here.
     * Otherwise the state becomes CAMERA_OPENING and deviceStateCallback receives the result on
     * this thread's Looper, as the handler is null.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(final String cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (null == manager || context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;

        if ((settings.getBoolean("liveViewAutoStart") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && !liveViewReady) {
            setState(13);
            startLiveView(!settings.getBoolean("liveViewAutoStart"));
            return;
        }

        setState(11);

        try {
            manager.openCamera(cameraId, deviceStateCallback, null);
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between RECORD and RECORD_PAUSE, which needs Android 7.0, and sends pp plus a
     * matching broadcast. The last line flips recordStartTime between a start time and an elapsed
     * time: started at 10000 ms and paused at 25000 gives 15000 elapsed; resumed at 40000 gives
     * 25000 as the new start, so at 45000 the clock reads 20 s.
     */
    private void toggleRecordPause() {
        Logger.debug("Camera2.pauseRecord()");
        if (null == mediaRecorder || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        if (cameraState == 7) {
            Logger.debug("resuming...");
            setState(5);
            mediaRecorder.resume();
            sendMessage(MessageType.pp.toString());
            context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_RECORD"));
        } else if (cameraState == 5) {
            Logger.debug("pausing...");
            setState(7);
            mediaRecorder.pause();
            sendMessage(MessageType.pp.toString());
            context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_PAUSE"));
        }

        recordStartTime = SystemClock.elapsedRealtime() - recordStartTime;
    }

    /**
     * Enabling creates a SoundPlayer whose audio chunks are posted to the handler thread and sent
     * over the connection in arrival order, and whose finish closes a hidden live view. On Android
     * 11 and later without live view it only starts a hidden live view and returns; the PREPARED
     * handler calls back because soundEnabled stays set. Disabling releases the player.
     */
    private void playSound(final boolean enable) {
        Logger.debug("Camera2.playSound(" + enable + ")");
        if (enable) {
            if (null == soundPlayer) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !liveViewReady) {
                    startLiveView(true);
                    return;
                }
                soundPlayer = new SoundPlayer(new SoundPlayer.SoundListener() {
                    private void sendChunk(byte[] data) {
                        connection.sendMessage(data);
                    }

                    @Override
                    public void onAudioData(byte[] data) {
                        // Posting keeps all connection sends on the handler thread.
                        mainHandler.post(() -> sendChunk(data));
                    }

                    @Override
                    public void onFinished() {
                        stopLiveView(true);
                    }
                });
            }
        } else if (null != soundPlayer) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    /**
     * Closes the current session and builds one with the surfaces the present state needs. With no
     * session to close it only sets restartSessionFlag, so a session still being configured is
     * replaced in onConfigured. Nothing happens without an open device.
     */
    private void recreateSession() {
        if (null == cameraDevice) return;

        if (null != captureSession) {
            Logger.debug("Camera2.recreateSession() mCaptureSession");
            try {
                // Stop and abort errors are printed; the session is closed and cleared either way.
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                captureSession.close();
                captureSession = null;
            }

            createSession();
        } else {
            Logger.debug("Camera2.recreateSession() mRestartSessionFlag");
            restartSessionFlag = true;
        }
    }

    /**
     * Answers INIT for an open camera: camera info, then the record clock in seconds or a pv
     * message, then a preview frame or a request for one. In RECORD the seconds are now minus the
     * start; in RECORD_PAUSE recordStartTime already holds elapsed milliseconds, so 15000 sends
     * 15.
     */
    private void sendCameraStatus()
    {
        sendCameraInfo(cameraDevice.getId());

        switch (cameraState) {
            case 5: // recording
                sendMessage(MessageType.ti.toString() + recordType.ordinal() + ";" + (SystemClock.elapsedRealtime() - recordStartTime) / 1000);
                break;

            case 7: // recording paused
                sendMessage(MessageType.ti.toString() + recordType.ordinal() + ";" + recordStartTime / 1000);
                sendMessage(MessageType.pp.toString());
                break;

            default:
                sendMessage(MessageType.pv.toString());
                break;
        }

        sendPendingPicture();
    }

    /**
     * Also used by copyToWatch for the external cache directory.
     */
    @Override
    public Context getContext() {
        Logger.debug("Camera2.getContext()");
        return context;
    }

    /**
     * In zoom mode the direction steps the zoom; in any other mode it moves the active option by
     * one allowed value and rebuilds the request. The mode label is resent in every case.
     */
    private void adjustZoom(final int direction) {
        if (cameraMode == ControlMode.zoom) {
            if (direction > 0) {
                zoomIn();
            } else {
                zoomOut();
            }
        } else if (getOptionFor(cameraMode) != null) {
            getOptionFor(cameraMode).adjust(direction);

            updatePreview();
        }

        sendModeLabel();
    }

    /**
     * Rounds to one decimal: 0.3333 gives 0.3 and 1.25 gives 1.3. Also used for the EV text.
     */
    private static float roundZoom(final double value) {
        return Math.round(value * 10) / 10f;
    }

    /**
     * Sends one request with AE_PRECAPTURE_TRIGGER_START. WAITING_PRECAPTURE is set first so
     * checkState waits for AE, AF and AWB, and when a capture sequence ends in that state it moves
     * to WAITING_NON_PRECAPTURE.
     */
    private void runPrecaptureSequence() {
        Logger.debug("Camera2.runPrecaptureSequence()");
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewRenderer.getInputSurface());

            applyRequestParams(builder);

            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            setState(2);

            captureSession.capture(builder.build(), captureCallback, null);

        } catch (final CameraAccessException e) {
            handleAccessError(e);
        }
    }

    // Device state callbacks
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull final CameraDevice device) {
            Logger.debug("Camera2.cameraDeviceStateCallback.onOpened");

            // UNINIT here means dispose ran while the camera was opening, so the new device is
            // closed at once.
            if (cameraState != 10) {
                sendCameraInfo(device.getId());
                cameraDevice = device;
                setState(0);
                createSession();
            } else {
                device.close();
            }
        }

        @Override
        public void onClosed(@NonNull final CameraDevice device) {
            super.onClosed(device);
            Logger.debug("Camera2.cameraDeviceStateCallback.onClosed");
            // Cleared so nothing later submits requests to a closed device.
            cameraDevice = null;
        }

        @Override
        public void onDisconnected(@NonNull final CameraDevice device) {
            Logger.debug("Camera2.cameraDeviceStateCallback.onDisconnected");
            showToast(R.string.camera_not_accessible);
            // Losing the device tears down the camera and the connection after the error text goes
            // to the watch.
            closeCamera();
            device.close();
            connection.close();
        }

        @Override
        public void onError(@NonNull final CameraDevice device, final int error) {

            // Only ERROR_CAMERA_IN_USE shows an error; the other codes are just logged before the
            // same teardown.
            switch (error) {
                case ERROR_CAMERA_DEVICE:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DEVICE");
                    break;
                case ERROR_CAMERA_DISABLED:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DISABLED");
                    break;
                case ERROR_CAMERA_IN_USE:
                    showToast(R.string.camera_not_accessible);
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_IN_USE");
                    break;
                case ERROR_CAMERA_SERVICE:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_SERVICE");
                    break;
                case ERROR_MAX_CAMERAS_IN_USE:
                    Logger.debug("Camera2.cameraDeviceStateCallback.onError: ERROR_MAX_CAMERAS_IN_USE");
                    break;
            }

            closeCamera();
            device.close();
            connection.close();
        }
    };

    // Capture callback
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
    {

        // AF counts as settled in any state but active or passive scan. A result with no AF state
        // counts as not settled, unlike aeReady and awbReady, which treat a missing state as
        // ready.
        private boolean afReady(final CaptureResult result)
        {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (null == afState) {
                return false;
            }

            return afState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN &&
                    afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
        }

        private boolean awbReady(final CaptureResult result)
        {
            Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
            if (null == awbState) {
                return true;
            }
            return awbState != CaptureResult.CONTROL_AWB_STATE_SEARCHING;
        }

        // Only CONVERGED or LOCKED count; SEARCHING, PRECAPTURE and FLASH_REQUIRED do not.
        private boolean aeReady(final CaptureResult result)
        {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (null == aeState) {
                return true;
            }

            return aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                    aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
        }

        // True when always-flash was requested, or when an auto-flash mode was requested and AE
        // reports FLASH_REQUIRED.
        private boolean flashRequired(final CaptureRequest request, final CaptureResult result)
        {
            // Check auto-exposure state
            final Integer requestMode = request.get(CaptureRequest.CONTROL_AE_MODE);

            if (null != requestMode && requestMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            {
                return true;
            }

            final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

            if (null != requestMode &&
                    (requestMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH || requestMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE) &&
                    null != aeState && aeState == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED
            )
            {
                return true;
            }

            return false;
        }


        // Advances the photo states from each result. updatePreview attaches this callback to the
        // repeating preview request, so every preview frame's result is checked, not only the
        // trigger requests. Other states do nothing, so once captureStillPicture sets
        // CAPTURE_STILL_PICTURE no second still starts here.
        private void checkState(CaptureResult result, CaptureRequest request) {
            switch (cameraState) {
                case 1: { // WAITING_LOCK
                    // WAITING_LOCK: once AF settles, capture at once when AE and AWB are ready and
                    // no flash is needed, else start a precapture.
                    if (!afReady(result)) {
                        break;
                    }
                    // AF check passed
                    if (aeReady(result) && awbReady(result) && !flashRequired(request, result))
                    {
                        captureStillPicture();
                    } else {
                        runPrecaptureSequence();
                    }

                    break;
                }

                case 2: { // WAITING_PRECAPTURE
                    // With always-flash requested flashRequired stays true, so then this state
                    // never captures and the still comes from WAITING_NON_PRECAPTURE or the 3 s
                    // fallback.
                    if (afReady(result) && aeReady(result) && awbReady(result) && !flashRequired(request, result))
                    {
                        captureStillPicture();
                    }
                    break;
                }

                case 3: { // WAITING_NON_PRECAPTURE
                    final Integer precaptureState = result.get(CaptureResult.CONTROL_AE_STATE);

                    // Waits until AE reports a state outside PRECAPTURE and SEARCHING; flash is
                    // not checked here.
                    if (null == precaptureState || precaptureState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || precaptureState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                        break;
                    }

                    if (afReady(result) && awbReady(result)) {
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureCompleted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final TotalCaptureResult result)
        {
            checkState(result, request);
        }

        // Partial results run the same checks, so readiness can be seen before the full result
        // arrives.
        @Override
        public void onCaptureProgressed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull  final CaptureResult partialResult)
        {
            checkState(partialResult, request);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure)
        {
            super.onCaptureFailed(session, request, failure);
            Logger.debug("Camera2.mPhotoCaptureCallback.onCaptureFailed() - " + failure.getReason());
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            // Whenever a capture sequence ends in WAITING_PRECAPTURE, normally or aborted, the
            // state moves to WAITING_NON_PRECAPTURE; the single precapture request forms one such
            // sequence.
            if (cameraState == 2) {
                setState(3);
            }
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            if (cameraState == 2) {
                setState(3);
            }
        }

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber)
        {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    /**
     * Saves the still JPEG and shows it on the watch. PICTURE_TAKEN is set first, which keeps
     * sendPendingPicture from sending frames over the picture. The bytes go to a new MediaStore
     * URI, or, when that URI is empty, to a new file opened for append and then scanned. Any
     * IOException, a missing output file included, is logged, with a toast only for a full disk.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader) {
            setState(4);

            // The plane buffer belongs to the Image closed at the end of this try block, so the
            // file writes and showPicture must all happen inside it.
            try (Image image = reader.acquireNextImage()) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();

                CameraStorage fileStorage = new CameraStorage(context);

                outputUri = fileStorage.newMediaUri(CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal());

                // An empty URI means no MediaStore entry was made.
                if (outputUri.toString().isEmpty()) {
                    outputUri = null;
                    outputFile = fileStorage.createOutputFile(CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal());

                    try (FileChannel output = new FileOutputStream(outputFile, true).getChannel()) {
                        if (null != output) {
                            if (output.isOpen()) {
                                // The channel write moves the buffer position to the end;
                                // showPicture rewinds before reading it again.
                                output.write(buffer);
                                scanMediaFile(outputFile.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    try (OutputStream output = context.getContentResolver().openOutputStream(outputUri)) {
                        if (null != output) {
                            // Rewound so the whole buffer is copied.
                            buffer.rewind();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            output.write(bytes);
                        }
                    }

                    // Resolved to a file because showPicture reads EXIF from a path and
                    // copyToWatch takes a File.
                    outputFile = fileStorage.uriToFile(outputUri, false);
                }

                if (null == outputFile) {
                    throw new IOException("File not found");
                }

                showPicture(buffer, outputFile.getAbsolutePath());
                // tr goes out only after the picture has been sent.
                sendMessage(MessageType.tr.toString());

            } catch (IOException ex) {
                Logger.error("onPictureTaken.IOException", ex);

                // Only the disk-full message gets its own toast; other failures stay in the log.
                if (ex.getMessage().contains("No space left on device"))
                {
                    showToast(R.string.no_space_left_on_device);
                }
            }
        }
    };

    /**
     * The error text reaches the watch through showToast before the connection closes.
     */
    private void handleAccessError(final CameraAccessException e)
    {
        e.printStackTrace();
        showToast(R.string.camera_not_accessible);
        connection.close();
    }

    /**
     * Clamps to maxZoom and switches lenses around 0.5. Reaching 0.5 opens the wider lens only in
     * PREVIEW when findWideCameraId finds one, else settles at 1.0; leaving 0.5 reopens the
     * default camera only in PREVIEW, else stays at 0.5. Example: at 1.0 zoom out asks for 0.5 and
     * the wider camera opens; zoom in then asks for 1.0 and initCamera restores the usual lens.
     */
    private void setZoom(float value) {
        float oldValue = zoomLevel;
        if (oldValue != value) {
            // Clamped after the change test, so asking for 1.5 with maxZoom 1 sets 1 again and
            // still refreshes the preview.
            if (value > maxZoom) value = maxZoom;
            if (value == 0.5) {
                String wideAngleCamId = findWideCameraId();
                if (cameraState == 0 && null != wideAngleCamId) {
                    initCameraById(wideAngleCamId);
                } else {
                    value = 1.0f;
                }
            } else if (oldValue == 0.5) {
                if (cameraState == 0) {
                    initCamera();
                } else {
                    value = 0.5f;
                }
            }
            // Assigned after any reopen because setupCamera resets zoomLevel to 1.0; doing it
            // first would lose the 0.5.
            zoomLevel = value;
            updatePreview();
        }
    }

    /**
     * Logs one line per camera with facing, field of view, digital zoom, focal lengths, AF modes,
     * AE modes when a flash exists, capabilities and megapixels, and stores the camera count as a
     * crash-report key. Any failure is only logged.
     */
    private void logCameraInfo() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (null != manager) {
            try {
                int cameraNum = manager.getCameraIdList().length;
                crashLogger.setCustomKey("Cam Num", cameraNum);

                for (final String id : manager.getCameraIdList()) {
                    float[] floatArray;
                    CameraCharacteristics chars = manager.getCameraCharacteristics(id);

                    StringBuilder info = new StringBuilder();
                    Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                    info.append("id:").append(id).append(null == facing ? " | null" : (facing == CameraCharacteristics.LENS_FACING_BACK ? " | back" : " | front")).append(" | angle: ").append(String.format(Locale.US, "%.3f", calculateFov(chars)));

                    Float zoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    info.append(" | zoom: ").append(null == zoom ? "null" : zoom);

                    floatArray = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    info.append(" | focal length: { ");
                    if (null != floatArray) {
                        for (float item : floatArray) {
                            info.append(item).append(" ");
                        }
                    }
                    info.append("}");

                    String[] afModes = new String[] {"OFF", "AUTO", "MACRO", "CONT_VIDEO", "CONT_PICT", "EDOF"};

                    int[] items = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    info.append(" | focus: { ");
                    if (null != items) {
                        for (int item : items) {
                            // Codes print as the name at that array index, or as the number when
                            // beyond the array.
                            info.append(item < afModes.length ? afModes[item] : item).append(" ");
                        }
                    }
                    info.append("}");

                    Boolean flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (null != flashAvailable && flashAvailable) {
                        info.append(" | flash: { ");
                        String[] flashModes = new String[] {"OFF", "ON", "AUTO", "ALWAYS", "REDEYE", "EXTERN"};

                        items = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                        if (null != items) {
                            for (int item : items) {
                                info.append(item < flashModes.length ? flashModes[item] : item).append(" ");
                            }
                        }
                        info.append("}");
                    } else {
                        info.append(" | no flash");
                    }

                    String[] caps = new String[] {
                            "BACKWARD", "MANUAL_SENSOR", "MANUAL_POST_PROC", "RAW", "PRIVATE_REPROC",
                            "READ_SENSOR_SETTINGS", "BURST", "YUV_REPROC", "DEPTH_OUTPUT", "HI_SPEED_VIDEO",
                            "MOTION_TRACK", "MULTI_CAMERA", "MONOCHROME", "SECURE_IMAGE_DATA"
                    };

                    items = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    info.append(" | capabilities: { ");
                    if (null != items) {
                        for (int item : items) {
                            info.append(item < caps.length ? caps[item] : item).append(" ");
                        }
                    }

                    info.append("}");

                    Size pixels = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    if (null != pixels) {
                        // Megapixels against 1024000: 4000x3000 gives 11.7, printed as 12.
                        info.append(" | ")
                                .append("mp: ")
                                .append(Math.round(pixels.getWidth() * pixels.getHeight() / 1024000.0));
                    }

                    Logger.debug(info.toString());
                }

                // Reports only in widget mode with more than four cameras.
                if (widgetMode && cameraNum > 4)
                {
                    reportCameraCount();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Reads what the session needs from the characteristics before openCamera: facing, AF mode,
     * the tier-gated options, orientation, crop base and zoom limit, then the stored video and
     * photo lists, the ImageReader and the preview renderer. Zoom level and control mode reset to
     * 1.0 and zoom on every call.
     */
    private void setupCamera(final String cameraId, final CameraCharacteristics chars, final StreamConfigurationMap map) {
        Logger.debug("Camera2.setupCamera(...)");

        // ### Camera & Image ###
        this.cameraId = cameraId;

        Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
        // A missing facing counts as back.
        this.lensFacing = (null == facing) ? CameraCharacteristics.LENS_FACING_BACK : facing;

        this.afMode = CaptureRequest.CONTROL_AF_MODE_OFF;

        int[] afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        if (null != afModes) {
            if (ArrayUtils.contains(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                this.afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            } else if (ArrayUtils.contains(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                this.afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
            }
        }

        // Flash needs full access; scene, effect, white balance and exposure are built only inside
        // the hasFullAccess block below.
        if (hasFullAccess || widgetMode) {
            Boolean available = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

            if (available == null) {
                available = false;
            }

            if (available) {
                int[] modes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                flashOption = (null == modes)? null : new FlashOption(modes);
            } else {
                flashOption = null;
            }
        }

        if (hasFullAccess)
        {
            sceneOption = null;

            int[] scenes = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            // More than one scene mode is required; DISABLED is put first so SceneOption index 0,
            // no scene, is always allowed.
            if (null != scenes && scenes.length > 1) {
                int[] newModes = new int[scenes.length + 1];
                System.arraycopy(scenes, 0, newModes, 1, scenes.length);
                newModes[0] = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
                sceneOption = new SceneOption(newModes);
            }

            int[] modes = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            // A single effect or AWB mode leaves nothing to switch, so no option is made.
            effectOption = (null != modes && modes.length != 1)? new ColorEffectOption(modes) : null;

            modes = chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            whiteBalanceOption = (null != modes && modes.length != 1)? new WhiteBalanceOption(modes) : null;

            Range<Integer> range = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

            // Compensation needs a step and a nonzero upper bound.
            exposureOption = (null != range && range.getUpper() != 0 && null != step)? new ExposureOption(range, step.floatValue()) : null;
        }

        Integer order = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = (null == order)? 0 : order;

        activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        Float maxDigitalZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        maxZoom = (null == maxDigitalZoom)? 1 : maxDigitalZoom.intValue();
        zoomLevel = 1.0f;

        cameraMode = ControlMode.zoom;

        // Reapplies the stored fill mode to a running live view.
        setFullScreen(settings.getBoolean("fullScreen", true));

        setupVideoTypes(cameraId);

        // The chosen JPEG size also fixes the aspect ratio for both preview sizes below.
        final Size imageSize = chooseImageSize(map.getOutputSizes(ImageFormat.JPEG), cameraId, lensFacing);

        // One image at a time; the listener closes each Image so the next capture can be
        // delivered.
        imageReader = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(imageAvailableListener, null);

        // YUV size for the renderer: at least the display area, at most three times it, in the
        // photo's aspect ratio.
        Size chosenPreviewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), displayArea.getWidth(), displayArea.getHeight(), displayArea.getWidth() * 3, displayArea.getHeight() * 3, imageSize);

        // The listed model and brand strings get the fallback renderer; every other device gets
        // the standard one.
        if (Build.MODEL.equals("LYA-L29") || Build.BRAND.toUpperCase().equals("ONEPLUS"))
        {
            previewRenderer = new FallbackPreviewRenderer(
                    context,
                    chosenPreviewSize,
                    displayArea.getSize(),
                    previewCallback
            );
        } else {
            previewRenderer = new PreviewRenderer(
                    context,
                    chosenPreviewSize,
                    displayArea.getSize(),
                    previewCallback
            );
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point windowSize = new Point();
        windowManager.getDefaultDisplay().getSize(windowSize);
        // Live view surface size fitted to the phone window, again in the photo's aspect ratio.
        previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), windowSize.x, windowSize.y, windowSize.x, windowSize.y, imageSize);
    }

    // Control
    @SuppressLint("MissingPermission")
    private void captureStillPicture() {
        // Turns the current preview builder into a still request: still intent, preview and live
        // view targets removed, ImageReader added, JPEG orientation and GPS set. The fallback is
        // cancelled and CAPTURE_STILL_PICTURE set before the device check, so neither checkState
        // nor the fallback can start another still. The repeating preview stops and stays stopped
        // until DONE or DELETE rebuilds the session.
        try {
            Logger.debug("Camera2.captureStillPicture()");
            if (null != stillCaptureTask) {
                stillCaptureTask.cancel(false);
            }
            setState(9);

            if (null == cameraDevice) {
                return;
            }

            // This is the CaptureRequest.Builder that we use to take a picture.
            requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // Removed so the still goes only to the ImageReader.
            requestBuilder.removeTarget(previewRenderer.getInputSurface());

            if (null != liveViewSurface) {
                requestBuilder.removeTarget(liveViewSurface);
            }

            requestBuilder.addTarget(imageReader.getSurface());
            // Uses the accelerometer angle; sensor 90 and device 270 on a back lens give (90 - 270
            // + 360) % 360 = 180.
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientationListener.computeRotation(lensFacing));

            // Tagged only when updateLocationTag reports tags enabled and permitted.
            if (updateLocationTag())
                requestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, locationHelper.getLastLocation());

            // The preview must stop before the single still request is sent with no callback;
            // results then come only through the ImageReader.
            captureSession.stopRepeating();
            captureSession.capture(requestBuilder.build(), null, null);

        } catch (final CameraAccessException e) {
            handleAccessError(e);
        }
    }

    /**
     * Reports whether location tags apply, creating and starting the tracker the first time they
     * do; the tracker keeps running until dispose.
     */
    @SuppressLint("MissingPermission")
    private boolean updateLocationTag()
    {
        if (settings.getBoolean("locationTags") && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (null == locationHelper) {
                Logger.debug("Camera2.saveLocation()");

                locationHelper = new LocationTracker(context);
                locationHelper.startUpdates();
            }

            return true;
        }

        return false;
    }

    /**
     * Asks the media scanner to index the path; deleteFile calls it after a delete as well.
     */
    private void scanMediaFile(final String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }

    /**
     * Schedules an empty task purely so messageTask stays pending for 2.5 s, during which each
     * frame shows the option menu.
     */
    private void startMessageTimer() {
        if (widgetMode && !hasFullAccess) return;

        if (null != scheduler) {
            messageTask = scheduler.schedule(() -> {}, 2500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends a bitmap as JPEG quality 50 in Base64 without line breaks, after the da prefix and a
     * fixed tag. Used for the captured picture; live frames go through onFrame.
     */
    private void sendPreviewImage(@Nullable final Bitmap previewBitmap)
    {
        if (null == previewBitmap || null == connection) return;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

        byte[] byteArray = stream.toByteArray();
        String payload = MessageType.da + "ta:i;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP);
        connection.sendMessage(payload);
    }

    /**
     * Paces the live preview: each call sends at most one frame. A waiting frame goes out and is
     * cleared; with none, sendPending makes onFrame send the next frame as soon as it is drawn.
     * Nothing is sent in PICTURE_TAKEN so the shown picture stays on the watch.
     */
    private void sendPendingPicture()
    {
        if (cameraState == 4) return;

        if (null != pendingPictureData) {
            connection.sendMessage(pendingPictureData);
            pendingPictureData = null;
            sendPending = false;
        } else {
            sendPending = true;
        }
    }

    private void sendMessage(final String payload) {
        Logger.debug("Camera.sendMessage: " + payload);
        connection.sendMessage(payload);
    }

    /**
     * Without full access and outside widget mode the label is the premium title; in zoom mode a
     * level of 1.5 shows x1.5.
     */
    private void sendModeLabel() {
        String str = "";

        if (!hasFullAccess && !widgetMode) {
            str = context.getString(R.string.get_premium_title);
        } else {
            if (cameraMode == ControlMode.zoom) {
                str = context.getString(R.string.zoom) + ": x" + roundZoom(zoomLevel);
            } else if (getOptionFor(cameraMode) != null){
                str = getOptionFor(cameraMode).getLabel();
            }
        }

        sendMessage(MessageType.md + str);
    }

    /**
     * Sends the stored photo sizes, default size, video qualities, default quality, SDK level and
     * 1 or 0 for full access, joined by semicolons after se, then the mode label, and restarts the
     * menu timer. The stored values come from setupCamera for the id passed in.
     */
    private void sendCameraInfo(final String cameraId)
    {
        String sizeList = settings.getString("photoSizeList" + cameraId);
        String defaultSize = settings.getString("photoSize" + cameraId);

        String qualityList = settings.getString("videoTypeList" + cameraId);
        String defaultQuality = settings.getString("videoType" + cameraId);

        int sdk = Build.VERSION.SDK_INT;

        String info = sizeList + ";" + defaultSize + ";" + qualityList + ";" + defaultQuality + ";" + sdk + ";" + (hasFullAccess ? '1' : '0');

        // Widget peers additionally get facing and flash name in front of the other fields.
        if (widgetMode && connection.getConnectedPeerAgent().getAppName().equals("CameraWidget")) {
            info = (lensFacing == CameraCharacteristics.LENS_FACING_BACK? "back" : "front") + ";" + (null == flashOption? "off" : flashOption.getFlashName()) + ";" + info;
        }

        sendMessage(MessageType.se + info);

        sendModeLabel();

        startMessageTimer();
    }

    private void reportCameraCount() {
        crashLogger.recordException(new Exception("Gear Cam Num"));
    }

    /**
     * Stores the new facing and reopens; initCamera uses the stored facing only with full access,
     * so without it the back lens opens again.
     */
    private void setCameraFacing(final int cameraFacing) {
        if (lensFacing != cameraFacing) {
            Logger.debug("Camera2.setCameraFacing: " + (cameraFacing == CameraCharacteristics.LENS_FACING_BACK? "Back" : "Front"));
            settings.putInt("cameraFacingInt", cameraFacing);
            initCamera();
        }
    }

    /**
     * Takes a FlashOption index; a mode the camera does not offer is ignored.
     */
    private void setFlashMode(final int option) {
        if (null != flashOption) {
            flashOption.setIfAllowed(option);

            sendModeLabel();
            updatePreview();
        }
    }

    /**
     * Persists the choice and tells a running live view activity to change its fill mode.
     */
    private void setFullScreen(final boolean value) {
        fullScreen = value;
        settings.putBoolean("fullScreen", fullScreen);
        if (LiveViewActivity2.current != null) {
            LiveViewActivity2.current.setFillMode(fullScreen);
        }
    }

    /**
     * Writes the current options into a builder. The preview, record, focus-lock and precapture
     * requests all use it, so they agree. Missing options fall back to auto-flash AE, zero
     * compensation, auto control mode and auto AWB; with no effect option the effect stays at the
     * template's value.
     */
    private void applyRequestParams(final CaptureRequest.Builder requestBuilder) {
        Logger.debug("Camera2.setRequestBuilderParams()");
        if (null != flashOption) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, flashOption.getDeviceValue());
            requestBuilder.set(CaptureRequest.FLASH_MODE, flashOption.getStillFlashMode());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }

        // Crop centred on the active array: for 4000x3000 at zoom 2, left = 2000 - 1000 = 1000 and
        // top = 1500 - 750 = 750, giving a 2000x1500 region. Zoom 1 or 0.5 sets no crop.
        if (zoomLevel > 1) {
            if (activeArray != null) {
                int left = (int) (activeArray.centerX() - activeArray.centerX() / zoomLevel);
                int top = (int) (activeArray.centerY() - activeArray.centerY() / zoomLevel);
                int right = activeArray.width() - left;
                int bottom = activeArray.height() - top;
                Rect crop = new Rect(left, top, right, bottom);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, crop);
            }
        }

        if (null != exposureOption) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureOption.getValue());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }

        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);

        if (null != sceneOption) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, sceneOption.getControlMode());
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneOption.getSceneValue());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }

        if (null != effectOption) {
            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectOption.getDeviceValue());
        }

        if (null != whiteBalanceOption) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceOption.getDeviceValue());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * The only place cameraState changes; each transition is logged by name.
     */
    private void setState(final int state) {
        Logger.debug("Camera2.setState: " + stateName(cameraState) + " -> " + stateName(state));
        cameraState = state;
    }

    /**
     * Tracks the device angle in 90 degree steps from the accelerometer, for JPEG orientation,
     * video orientation and preview rotation.
     */
    private class OrientationListener implements SensorEventListener
    {
        private int deviceAngle = 0;

        /**
         * Front lenses add the device angle, back lenses subtract it: sensor 90 and device 270
         * give 0 for front and 180 for back.
         */
        private int computeRotation(final int facing) {
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return (sensorOrientation + deviceAngle) % 360;
            }

            return (sensorOrientation - deviceAngle + 360) % 360;
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                final float x = event.values[0];
                final float y = event.values[1];

                // An axis counts only when over twice the other and beyond 4.5 either way; x = 8,
                // y = 1 gives 90. Tilts between the axes keep the last angle, so it does not jump
                // near the diagonals.
                if (Math.abs(x) > Math.abs(2 * y)) {
                    if (x > 4.5)
                        deviceAngle = 90;
                    else if (x < -4.5)
                        deviceAngle = 270;
                } else if (Math.abs(y) > Math.abs(2 * x)) {
                    if (y > 4.5) {
                        deviceAngle = 0;
                    } else if (y < -4.5) {
                        deviceAngle = 180;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Orders sizes by pixel count.
     */
    static class SizeAreaComparator implements Comparator<Size>
    {
        @Override
        public int compare(Size option1, Size option2)
        {
            return Integer.signum(option1.getWidth() * option1.getHeight() - option2.getWidth() * option2.getHeight());
        }
    }

    /**
     * Composes each renderer frame into previewBitmap with scaling, rotation, mirroring, mask and
     * overlay, then keeps it encoded for sendPendingPicture.
     */
    private final PreviewRenderer.PreviewRendererListener previewCallback = new PreviewRenderer.PreviewRendererListener()
    {
        @Override
        public void onFrame(Bitmap originalBitmap)
        {
            Matrix scaleMatrix = new Matrix();

            // Letterbox mode shrinks the whole frame to fit: 640x480 into 360x360 gives
            // min(0.5625, 0.75) = 0.5625, about 360x270 on black.
            if (!fullScreen) {
                previewCanvas.drawColor(Color.BLACK);

                float scale = Math.min(displayArea.getWidth() / (float) originalBitmap.getWidth(), displayArea.getHeight() / (float) originalBitmap.getHeight());

                // Landscape frames scale about the middle of the left edge, portrait ones about
                // the middle of the top edge.
                if (originalBitmap.getHeight() < originalBitmap.getWidth()) {
                    scaleMatrix.setScale(
                            scale,
                            scale,
                            0,
                            displayArea.getHeight() / 2
                    );
                } else {
                    scaleMatrix.setScale(
                            scale,
                            scale,
                            displayArea.getWidth() / 2,
                            0
                    );
                }
            } else {
                // Full screen keeps the frame's own size and centres it, so anything larger than
                // the display is cut off.
                scaleMatrix.setTranslate(
                        (displayArea.getWidth() - originalBitmap.getWidth()) / 2,
                        (displayArea.getHeight() - originalBitmap.getHeight()) / 2
                );
            }
            // Rotation and the front-lens mirror are both taken about the display centre, after
            // the scale or translation.
            scaleMatrix.postRotate(orientationListener.computeRotation(lensFacing), displayArea.getWidth() / 2, displayArea.getHeight() / 2);
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                scaleMatrix.postScale(-1.0f, 1.0f, displayArea.getWidth() / 2, displayArea.getHeight() / 2);

            previewCanvas.drawBitmap(originalBitmap, scaleMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The mask is drawn over the frame for round displays.
            if (displayArea.isRound()) {
                previewCanvas.drawBitmap(maskBitmap, 0, 0, null);
            }

            // A large circle while focus locks, a small one during precapture and still capture;
            // otherwise the option menu may be drawn.
            if (cameraState == 1) {
                previewCanvas.drawCircle(displayArea.getWidth() / 2, displayArea.getHeight() / 2, 70, focusPaint);
            } else if (cameraState == 2 ||
                    cameraState == 3 ||
                    cameraState == 9 ) {
                previewCanvas.drawCircle(displayArea.getWidth() / 2, displayArea.getHeight() / 2, 30, focusPaint);
            } else {
                drawMenuOverlay();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

            byte[] byteArray = stream.toByteArray();
            // Each new frame replaces the unsent one, so only the latest frame is ever sent.
            pendingPictureData = MessageType.da + "ta:i;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP | Base64.NO_CLOSE);

            if (sendPending) {
                sendPendingPicture();
            }
        }
    };

    /**
     * The error text also goes to the watch. The toast is shown on the main thread, as Toast
     * needs a Looper thread.
     */
    private void showToast(final int textId) {
        final String text = context.getString(textId);

        sendMessage(MessageType.er + text);

        // Html.fromHtml lets the string resource carry markup.
        mainHandler.post(() -> Toast.makeText(context, Html.fromHtml(text), Toast.LENGTH_LONG).show());
    }

    /**
     * Estimates headroom in MB as max heap minus used heap: max 256, total 100, free 40 gives 256
     * - 60 = 196. Below 20 the watch is told and a non-fatal report is recorded.
     */
    private void checkMemory()
    {
        Runtime runtime = Runtime.getRuntime();

        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long allocatedMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;

        long availableMemory = maxMemory - (allocatedMemory - freeMemory);

        Logger.debug("Memory: " + availableMemory + " (" + maxMemory + ", " + allocatedMemory + ", " + freeMemory + ")");

        if (availableMemory < 20) {
            sendMessage(MessageType.ip + context.getString(R.string.no_memory_left_on_device));

            crashLogger.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * Decodes the JPEG scaled for the display, applies the EXIF orientation, draws it centred on
     * black and sends it. A missing path returns without drawing.
     */
    private void showPicture(final ByteBuffer buffer, final String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];

        buffer.get(bytes);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inJustDecodeBounds = false;
        // Sample size is the larger ratio: 4000x3000 on 360x360 gives max(11, 8) = 11, which the
        // decoder rounds down to a power of two, 8, giving 500x375.
        options.inSampleSize = Math.max(options.outWidth / displayArea.getWidth(), options.outHeight / displayArea.getHeight());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        if (null == bitmap) {
            Logger.warn("showPicture(picture == null) " + filePath);
            return;
        }
        // Fit scale: min(360 / 500, 360 / 375) = 0.72.
        float scale = Math.min(displayArea.getWidth() / (float) bitmap.getWidth(), displayArea.getHeight() / (float) bitmap.getHeight());
        Matrix scaleMatrix = new Matrix();

        try {
            ExifInterface exif = new ExifInterface(filePath);

            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                default:
                case ExifInterface.ORIENTATION_NORMAL:
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // A negative scale marks a horizontal mirror; postScale below applies it to x
                    // only.
                    scale = -scale;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    scaleMatrix.postRotate(180, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    scaleMatrix.postRotate(180, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    scale = -scale;
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    scaleMatrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    scale = -scale;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    scaleMatrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    scaleMatrix.postRotate(270, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    scale = -scale;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    scaleMatrix.postRotate(270, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    break;
            }
        } catch (Exception e) {
        }

        // A mirror makes the scaled width negative and the translation shifts it back: 500 px at
        // -0.72 spans -360 to 0 and moves by (360 + 360) / 2 = 360. Unmirrored, 500x375 moves by
        // (0, 45). EXIF read failures leave the picture unrotated.
        scaleMatrix.postScale(scale, Math.abs(scale));
        scaleMatrix.postTranslate(
                (displayArea.getWidth() - bitmap.getWidth() * scale) / 2,
                (displayArea.getHeight() - bitmap.getHeight() * scale) / 2
        );
        previewCanvas.drawColor(Color.BLACK);
        previewCanvas.drawBitmap(bitmap, scaleMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        sendPreviewImage(previewBitmap);
    }

    /**
     * Keeps choices within the maximum and of exactly the target aspect ratio, compared as floats,
     * then returns the smallest covering width by height, else the largest smaller one, else the
     * smallest of all choices. Example: for 4000x3000 the ratio is 0.75; with bounds 360 to 1080,
     * 640x480 wins over 1024x768.
     */
    static private Size chooseOptimalSize(final Size[] choices, final int width, final int height, final int maxWidth, final int maxHeight, final Size aspectRatio)
    {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();

        final int w = aspectRatio.getWidth();
        final int h = aspectRatio.getHeight();
        final float ratio = (float) h / w;

        for (Size option : choices)
        {
            // The ratio test is exact float equality, so sizes only close to the ratio are not
            // kept.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * ratio)
            {
                if (option.getWidth() >= width && option.getHeight() >= height)
                {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }


        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            return Collections.min(Arrays.asList(choices), new SizeAreaComparator());
        }
    }

    /**
     * Starts the live view activity in a new task; the hidden extra travels with it.
     */
    private void startLiveView(final boolean hidden) {
        Logger.debug("Camera2.startLiveView(" + hidden + ")");

        Intent intent = new Intent(context, LiveViewActivity2.class);
        intent.putExtra("hidden", hidden);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK replaces
        // any earlier live view task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Releases in dependency order: the recording first while its surface is still fed, then state
     * CLOSED, the session, the device, the renderer and the reader. Stop and close errors are
     * ignored so teardown continues and each field ends null.
     */
    private void closeCamera() {
        Logger.debug("Camera2.closeCamera(" + (null == cameraDevice? "null)" : "...)"));

        stopRecord();

        setState(8);
        if (null != captureSession) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException ignored) {
            } finally {
                captureSession.close();
                captureSession = null;
            }
        }

        if (null != cameraDevice) {
            try {
                cameraDevice.close();
            } catch (IllegalStateException ignored) {
            } finally {
                cameraDevice = null;
            }
        }

        if (null != previewRenderer) {
            previewRenderer.release();
            previewRenderer = null;
        }

        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Broadcasts the stop request with the onlyIfHidden flag for the live view activity.
     */
    private void stopLiveView(boolean onlyIfHidden) {
        Logger.debug("Camera2.stopLiveView(" + onlyIfHidden + ")");
        Intent intent = new Intent(LiveViewActivity2.ACTION_STOP_LIVE_VIEW);
        intent.putExtra("onlyIfHidden", onlyIfHidden);
        context.sendBroadcast(intent);
    }

    /**
     * Menu indexes map to AE modes: 0 auto flash, 1 always flash, 3 red-eye, 5 external flash on
     * Android 9 and later, else -1, which no camera lists, and any other index, such as 2 or 4, to
     * plain AE on. Indexes whose AE mode the camera lacks are skipped.
     */
    public class FlashOption extends ModeOption
    {
        FlashOption(int[] values)
        {
            super("flashMode2", values, 0, context.getResources().getStringArray(R.array.flashModeNames));
        }

        @Override
        public String getLabel() {
            return context.getString(R.string.flash) + ": " + getName();
        }

        @Override
        public String getTitle() {
            return getLabel();
        }

        @Override
        int toDeviceValue(int value)
        {
            switch (value)
            {
                default:
                    return CaptureRequest.CONTROL_AE_MODE_ON;

                case 0:
                    return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;

                case 1:
                    return CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;

                case 3:
                    return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;

                case 5:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        return CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH;
                    else
                        return -1;
            }
        }

        public int getDeviceValue() {
            return toDeviceValue(getValue());
        }

        /**
         * Only index 4 turns the torch on; every other index keeps the flash unit off outside AE's
         * own firing.
         */
        public int getStillFlashMode()
        {
            switch (getValue())
            {
                default:
                    return CameraMetadata.FLASH_MODE_OFF;

                case 4:
                    return CameraMetadata.FLASH_MODE_TORCH;
            }
        }

        /**
         * Names for the widget info string; indexes 0, 3 and 5 all read auto.
         */
        public String getFlashName()
        {
            switch (getValue())
            {
                default:
                    return "auto";

                case 1:
                    return "on";

                case 2:
                    return "off";

                case 4:
                    return "torch";
            }
        }
    }

    /**
     * Index 0 is no scene and runs CONTROL_MODE_AUTO; indexes 1 to 4 select a scene and switch
     * CONTROL_MODE to scene mode. setupCamera puts DISABLED into the allowed list, so index 0 is
     * always valid.
     */
    public class SceneOption extends ModeOption
    {

        SceneOption(int[] values)
        {
            super("sceneMode2", values, 0, context.getResources().getStringArray(R.array.sceneModeNames));
        }

        @Override
        public String getLabel() {
            return context.getString(R.string.scene) + ": " + getName();
        }

        @Override
        public String getTitle() {
            return getLabel();
        }

        @Override
        int toDeviceValue(int value)
        {
            switch (value)
            {
                default:
                    return CaptureRequest.CONTROL_SCENE_MODE_DISABLED;

                case 1:
                    return CaptureRequest.CONTROL_SCENE_MODE_ACTION;

                case 2:
                    return CaptureRequest.CONTROL_SCENE_MODE_NIGHT;

                case 3:
                    return CaptureRequest.CONTROL_SCENE_MODE_HDR;

                case 4:
                    return CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY;
            }
        }

        public int getControlMode() {
            return getValue() == 0 ? CameraCharacteristics.CONTROL_MODE_AUTO : CameraCharacteristics.CONTROL_MODE_USE_SCENE_MODE;
        }

        public int getSceneValue()
        {
            return toDeviceValue(getValue());
        }
    }


    /**
     * Indexes 0 to 7 map to AWB modes and anything else to auto; the allowed list comes from the
     * camera's AWB modes.
     */
    public class WhiteBalanceOption extends ModeOption
    {

        WhiteBalanceOption(int[] values)
        {
            super("whiteBalance2", values, 0, context.getResources().getStringArray(R.array.whiteBalanceModeNames));
        }

        @Override
        public String getLabel() {
            return "WB: " + getName();
        }

        @Override
        public String getTitle() {
            return getLabel();
        }

        @Override
        int toDeviceValue(int value)
        {
            switch (value)
            {
                default:
                    return CaptureRequest.CONTROL_AWB_MODE_AUTO;

                case 1:
                    return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;

                case 2:
                    return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;

                case 3:
                    return CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;

                case 4:
                    return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;

                case 5:
                    return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;

                case 6:
                    return CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;

                case 7:
                    return CaptureRequest.CONTROL_AWB_MODE_SHADE;
            }
        }

        public int getDeviceValue()
        {
            return toDeviceValue(getValue());
        }
    }

    /**
     * Index and device value are the same number here, so the menu names are looked up by effect
     * constant; unknown values map to OFF.
     */
    public class ColorEffectOption extends ModeOption
    {

        ColorEffectOption(int[] values)
        {
            super("colorEffect2", values, 0, context.getResources().getStringArray(R.array.colorFilterModeNames));
        }

        @Override
        public String getLabel() {
            return context.getString(R.string.effect) + ": " + getName();
        }

        @Override
        public String getTitle() {
            return getLabel();
        }

        @Override
        int toDeviceValue(int value)
        {
            switch (value)
            {
                default:
                case CaptureRequest.CONTROL_EFFECT_MODE_OFF:
                    return CaptureRequest.CONTROL_EFFECT_MODE_OFF;

                case CaptureRequest.CONTROL_EFFECT_MODE_MONO:
                    return CaptureRequest.CONTROL_EFFECT_MODE_MONO;

                case CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE:
                    return CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE;

                case CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE:
                    return CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE;

                case CaptureRequest.CONTROL_EFFECT_MODE_SEPIA:
                    return CaptureRequest.CONTROL_EFFECT_MODE_SEPIA;

                case CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE:
                    return CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE;

                case CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD:
                    return CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD;

                case CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD:
                    return CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD;

                case CaptureRequest.CONTROL_EFFECT_MODE_AQUA:
                    return CaptureRequest.CONTROL_EFFECT_MODE_AQUA;
            }
        }

        public int getDeviceValue()
        {
            return toDeviceValue(getValue());
        }
    }

    /**
     * Shared by the menu overlay and the zoom buttons: adjust moves one step, getLabel feeds the
     * mode label and getTitle the overlay.
     */
    public interface CameraOption
    {
        String getLabel();
        void adjust(int direction);
        int getValue();
        String getTitle();
    }

    /**
     * Exposure compensation counted in the camera's compensation units and moved two at a time.
     */
    public class ExposureOption implements CameraOption
    {
        private Range<Integer> range;
        private int exposureIndex;
        private float evStep;

        ExposureOption(Range<Integer> range, float step)
        {
            exposureIndex = settings.getInt("exposure2", 0);
            // Rounded toward zero to an even count, so 3 becomes 2 and -3 becomes -2, then clamped
            // to the range.
            exposureIndex = exposureIndex / 2 * 2;

            this.range = range;
            this.evStep = step;

            exposureIndex = range.clamp(exposureIndex);
        }

        @Override
        public String getLabel() {
            return "(+/-) : " + getEvText();
        }

        @Override
        public void adjust(int direction)
        {
            // Two units per press, kept inside the range and stored.
            exposureIndex += 2 * direction;
            exposureIndex = range.clamp(exposureIndex);

            settings.putInt("exposure2", exposureIndex);
        }

        @Override
        public int getValue()
        {
            return exposureIndex;
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.exposure) + ": " + getEvText();
        }

        /**
         * Units times the EV step to one decimal: with a step of 1/6, index 2 shows +0.3 EV and -6
         * shows -1.0 EV.
         */
        public String getEvText()
        {
            return (exposureIndex > 0? "+" : "") + roundZoom(exposureIndex * evStep) + " EV";
        }
    }

    /**
     * Base for menu modes: index is the position in names, toDeviceValue turns it into a camera
     * constant, and an index counts as allowed only when that constant is in allowedValues from
     * the characteristics. The stored index is read under the key and reset to the default when it
     * maps to a mode this camera lacks.
     */
    private abstract class ModeOption implements CameraOption
    {
        ArrayList<Integer> allowedValues;
        private String key;
        int index;
        private String[] names;

        ModeOption(String key, int[] values, int defaultValue, String[] names)
        {
            allowedValues = new ArrayList<>(Arrays.asList(ArrayUtils.toWrapperArray(values)));

            try {
                // A stored value of another type throws ClassCastException and falls back to the
                // default.
                index = settings.getInt(key, defaultValue);
            } catch (ClassCastException cce) {
                index = defaultValue;
            }

            if (!allowedValues.contains(toDeviceValue(index)))
            {
                index = defaultValue;
            }

            this.key = key;
            this.names = names;
        }

        @Override
        public void adjust(int direction)
        {
            // Steps cyclically through names until an allowed index appears, wrapping at either
            // end; arriving back at the start index means nothing else is allowed and nothing
            // changes. With 4 names at index 3 and only 1 allowed, +1 tries 0 and lands on 1.
            int i = index;

            do {
                i += direction;
                if (i == index) return;

                if (i < 0)
                {
                    i = names.length - 1;
                } else
                if (i >= names.length)
                {
                    i = 0;
                }
            } while (!allowedValues.contains(toDeviceValue(i)));

            index = i;
            settings.putInt(key, index);
        }

        @Override
        public int getValue()
        {
            return index;
        }

        public String getName()
        {
            return names[index];
        }

        abstract int toDeviceValue(int value);


        /**
         * Used by the direct flash commands; a disallowed index is ignored.
         */
        public void setIfAllowed(int index)
        {
            if (allowedValues.contains(toDeviceValue(index)))
            {
                this.index = index;
                settings.putInt(key, index);
            }
        }
    }

    /**
     * Sends a reduced copy of the last picture as a file: decoded at about three times the display
     * size, saved as JPEG 85 in the external cache under the same name, with the EXIF orientation
     * copied because the decoded bitmap carries none. fs goes out before the transfer starts. A
     * file that does not decode is skipped.
     */
    private void copyToWatch(File sourceFile)
    {
        if (null == sourceFile) return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

        options.inJustDecodeBounds = false;
        // 4000x3000 on 360x360 gives min(11 / 3, 8 / 3) = min(3, 2) = 2, so a 2000x1500 copy.
        options.inSampleSize = Math.min(options.outWidth / displayArea.getWidth() / 3, options.outHeight / displayArea.getHeight() / 3);
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

        if (null == bitmap) return;


        try {
            File targetFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());

            try (FileOutputStream out = new FileOutputStream(targetFile))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                bitmap.recycle();
                out.flush();

                // Read after the JPEG is written and flushed, so the target file exists for the
                // EXIF update.
                ExifInterface sourceExif = new ExifInterface(sourceFile.getAbsolutePath());
                ExifInterface targetExif = new ExifInterface(targetFile.getAbsolutePath());

                targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                targetExif.saveAttributes();

                sendMessage(MessageType.fs.toString());
                fileTransfer.send(connection.getConnectedPeerAgent(), targetFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a running or paused recording: PICTURE_TAKEN while the file is finalised, then the
     * file is indexed, tr and the stop broadcast are sent, and the link is dropped when already
     * down. The recorder is released whenever one exists, and the record surface too.
     */
    private void stopRecord() {
        Logger.debug("Camera2.stopRecord()");

        if (null != mediaRecorder) {
            if (cameraState == 5 || cameraState == 7) {
                setState(4);
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // stop throws when the recorder has no valid data, which ends in ERROR but
                    // still reports the file.
                    setState(-1);
                }

                CameraStorage storage = new CameraStorage(context);

                // A MediaStore recording is resolved to a file for scanning and later copying.
                if (outputUri != null) {
                    outputFile = storage.uriToFile(outputUri, false);
                }

                if (outputFile != null) {
                    scanMediaFile(outputFile.getAbsolutePath());
                }

                sendMessage(MessageType.tr.toString());

                context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_STOP"));

                // With the connection already down, the recording is the last work, so the link is
                // dropped.
                if (!connection.isConnected()) {
                    connection.disconnect();
                }
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (recordSurface != null) {
            recordSurface.release();
        }
    }

    /**
     * Builds a session from the renderer surface, a valid live view surface when that activity
     * exists, and the record surface in recording states or the ImageReader otherwise, so stills
     * and recording never share a session. onConfigured ignores sessions of another or closed
     * device, restarts when recreateSession asked, and otherwise installs the session and resumes
     * preview.
     */
    private void createSession() {
        Logger.debug("Camera2.createSession()");
        if (null == cameraDevice || null == previewRenderer || null == imageReader ) {
            return;
        }
        // This is the output Surface we need to start preview.
        ArrayList<Surface> surfaces = new ArrayList<>();

        surfaces.add(previewRenderer.getInputSurface());

        if (null != LiveViewActivity2.current) {
            // Made fresh for every session from the current previewSize and fill mode.
            liveViewSurface = LiveViewActivity2.current.createSurface(previewSize, fullScreen);
            if (liveViewSurface != null && liveViewSurface.isValid()) {
                surfaces.add(liveViewSurface);
            }
        }

        // In recording states the ImageReader is left out, so no still can be taken until the
        // session is rebuilt.
        if (cameraState == 5 || cameraState == 6 || cameraState == 7) {
            if (recordSurface != null && recordSurface.isValid()) {
                surfaces.add(recordSurface);
            }
        } else {
            surfaces.add(imageReader.getSurface());
        }

        try
        {
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
            {

                @Override
                public void onClosed(@NonNull final CameraCaptureSession session)
                {
                    Logger.debug("Camera2.captureSession.onClosed()");
                    super.onClosed(session);
                }

                @Override
                public void onConfigured(@NonNull final CameraCaptureSession session)
                {
                    Logger.debug("Camera2.captureSession.onConfigured()");
                    // A session that finishes configuring after its device was closed or replaced
                    // is ignored.
                    if (null == cameraDevice || !cameraDevice.equals(session.getDevice()))
                    {
                        return;
                    }
                    if (restartSessionFlag)
                    {
                        restartSessionFlag = false;
                        // Creating another session replaces the one just configured.
                        createSession();
                    } else
                    {
                        captureSession = session;

                        // The first frame from the new session goes out without waiting for a
                        // request.
                        sendPending = true;

                        // Leaving a shown picture: back to PREVIEW and tell the watch.
                        if (cameraState == 4)
                        {
                            setState(0);
                            sendMessage(MessageType.pv.toString());
                        }
                        updatePreview();

                        // A photo asked for before the session was ready runs now.
                        if (cameraState == 12) {
                            setState(0);
                            takePhoto();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull final CameraCaptureSession session) {
                    Logger.debug("Camera2.captureSession.onConfigureFailed()");
                }
            }, null);

        } catch (final CameraAccessException e) {
            handleAccessError(e);
        } catch (IllegalStateException e) {
            // An IllegalStateException from session creation ends the connection without a toast.
            connection.close();
        }
    }

    /**
     * Only from PREVIEW. TAKE_PICTURE is set before the readiness check, so if no session or
     * builder exists yet, onConfigured finds TAKE_PICTURE and calls back. AUTO focus locks first;
     * other focus modes go straight to precapture. A 3 s fallback takes the still anyway if
     * checkState has not by then.
     */
    private void takePhoto() {
        Logger.debug("Camera2.takePhoto()");
        if (cameraState != 0) return;

        // Set even when returning below, so the photo is not lost while the session is being
        // built.
        setState(12);

        if (null == cameraDevice || null == captureSession || null == requestBuilder) {
            return;
        }

        if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
            lockFocus();
        } else {
            runPrecaptureSequence();
        }

        // The fallback runs on the scheduler and is handed to the handler thread by
        // postCaptureStill.
        if (null != scheduler) {
            stillCaptureTask = scheduler.schedule(() -> {
                postCaptureStill();
            }, 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Deletes the last picture or recording, either the plain file, rescanning its path so the
     * media index drops it, or the document behind the URI, then returns to preview through
     * recreateSession.
     */
    private void deleteFile() {
        Logger.debug("Camera2.deleteFile()");
        if (null == outputUri) {
            if (null == outputFile) return;

            String path = outputFile.getAbsolutePath();
            if (outputFile.delete()) {
                scanMediaFile(path);
            }
        } else {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        outputUri = null;
        outputFile = null;

        recreateSession();
    }

    /**
     * Starts audio or video recording from PREVIEW, or from RECORD_TRY_START when the PREPARED
     * broadcast calls back. On Android 11 and later without live view it first waits for a hidden
     * one. Otherwise RECORD_START is set and the recorder prepared; a failure there sets ERROR,
     * shows the error and closes the connection.
     */
    private void takeRecord(CaptureType recordType) {
        Logger.debug("Camera2.takeRecord()");

        if (null == cameraDevice) return;

        if (!((cameraState == 0 || cameraState == 14) && (recordType == CaptureType.audio || recordType == CaptureType.video))) {
            return;
        }

        this.recordType = recordType;

        // The PREPARED handler calls takeRecord again with the same type once live view is ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !liveViewReady) {
            setState(14);
            startLiveView(true);
        } else {
            setState(6);
            try {
                setupMediaRecorder(recordType);
            } catch (IOException | NumberFormatException e) {
                Logger.error(e.getLocalizedMessage(), e);
                setState(-1);

                showToast(R.string.recorder_not_accessible);
                connection.close();
                return;
            }
            // The session is rebuilt so it includes the recorder surface. updatePreview then
            // starts the recorder in RECORD_START.
            recreateSession();
        }
    }

    /**
     * While messageTask is pending, draws each present option's title centred on the frame: a
     * black shadow 2 px down and right, then white for the default value and yellow otherwise. x
     * centres the average title width.
     */
    private void drawMenuOverlay() {
        if (null == messageTask || messageTask.isDone()) return;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);

        final int textSize = 24;
        final float lineSize = textSize + 6;
        final int textStyle = Typeface.NORMAL;

        paint.setTextSize(textSize);

        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, textStyle));

        float totalWidth = 0;
        int i = 0;
        for (CameraOption option : getOptionList()) {
            if (null == option) continue;
            totalWidth += paint.measureText(option.getTitle());
            i++;
        }

        totalWidth /= i;

        float x = (displayArea.getWidth() - totalWidth) / 2;
        // Lines are centred vertically: 3 lines of 30 px on 360 give (360 - 60) / 2 + 7 = 157,
        // then 187 and 217.
        float y = (displayArea.getHeight() - lineSize * (i - 1)) / 2 + 7;

        for (CameraOption option : getOptionList()) {
            if (null == option) continue;

            paint.setColor(Color.BLACK);

            previewCanvas.drawText(option.getTitle(), x + 2, y + 2, paint);

            if (option == flashOption) {
                // The flash index is compared with these AE constants by number, so the indexes
                // equal to them draw white.
                paint.setColor((option.getValue() == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH ||
                        option.getValue() == CaptureRequest.CONTROL_AE_MODE_OFF ? Color.WHITE : Color.YELLOW));
            } else if (option == exposureOption) {
                paint.setColor((option.getValue() == 0 ? Color.WHITE : Color.YELLOW));
            } else if (option == whiteBalanceOption) {
                paint.setColor((option.getValue() == 0 ? Color.WHITE : Color.YELLOW));
            } else if (option == effectOption) {
                paint.setColor((option.getValue() == CaptureRequest.CONTROL_EFFECT_MODE_OFF ? Color.WHITE : Color.YELLOW));
            } else if (option == sceneOption) {
                paint.setColor((option.getValue() == CaptureRequest.CONTROL_SCENE_MODE_DISABLED ? Color.WHITE : Color.YELLOW));
            }

            previewCanvas.drawText(option.getTitle(), x, y, paint);

            y += lineSize;
        }
    }

    /**
     * Reinstalls the repeating request for the present state; other states are left with nothing
     * repeating. In PREVIEW one request first cancels AF and precapture triggers, clearing any
     * lock from an earlier photo, then the repeat runs with idle triggers and captureCallback.
     * Recording states repeat a record-template request to the recorder, renderer and live view;
     * in RECORD_START the recorder starts here, once the session already feeds its surface.
     */
    private void updatePreview()
    {
        Logger.debug("Camera2.updatePreview()");

        if (null == captureSession || null == cameraDevice) {
            return;
        }
        try {
            // Stopped first so the old request never runs alongside the new one.
            captureSession.stopRepeating();

            if (cameraState == 0) {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(previewRenderer.getInputSurface());
                if (null != LiveViewActivity2.current && null != liveViewSurface && liveViewSurface.isValid()) {
                    requestBuilder.addTarget(liveViewSurface);
                }

                applyRequestParams(requestBuilder);

                // The cancel travels in a single capture; the repeat below uses idle triggers so
                // the cancel is not resent each frame.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);

                captureSession.capture(requestBuilder.build(), null, null);

                // After this, the camera will go back to the normal state of preview.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            }

            // Recording requests carry no callback, so checkState does not run during recording.
            if (cameraState == 6 || cameraState == 5 || cameraState == 7) {

                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                if (null != recordSurface && recordSurface.isValid()) {
                    requestBuilder.addTarget(recordSurface);
                }
                requestBuilder.addTarget(previewRenderer.getInputSurface());
                if (null != LiveViewActivity2.current && null != liveViewSurface && liveViewSurface.isValid()) {
                    requestBuilder.addTarget(liveViewSurface);
                }

                applyRequestParams(requestBuilder);

                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

                captureSession.setRepeatingRequest(requestBuilder.build(), null, null);

                if (cameraState == 6) {
                    try {
                        Logger.debug("Camera2.mMediaRecorder.start()");
                        mediaRecorder.start();
                        // The record clock starts when the recorder does.
                        recordStartTime = SystemClock.elapsedRealtime();
                        sendMessage(MessageType.ti.toString());
                        setState(5);
                    } catch (IllegalStateException e) {
                        showToast(R.string.recorder_not_accessible);
                        connection.close();
                    }
                }

                // RECORD and RECORD_START broadcast record, RECORD_PAUSE broadcasts pause.
                if (cameraState == 5 || cameraState == 6) {
                    context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_RECORD"));
                } else {
                    context.sendBroadcast(new Intent("INTENT_ACTION_RECORD_PAUSE"));
                }
            }
        } catch (final CameraAccessException e) {
            handleAccessError(e);
        } catch (IllegalStateException e) {
            Logger.warn("updatePreview() IllegalStateException - " + e.getMessage());
            connection.close();
        }
    }

    /**
     * Zoom has no option object, so it returns null.
     */
    private CameraOption getOptionFor(ControlMode mode) {
        switch (mode) {
            case flash:
                return flashOption;
            case exposure:
                return exposureOption;
            case wb:
                return whiteBalanceOption;
            case effect:
                return effectOption;
            case scene:
                return sceneOption;
            default:
                return null;
        }
    }

    /**
     * Stores, for example, photoSize plus the open camera id and reopens the camera so setupCamera
     * applies the choice; empty or null values are ignored.
     */
    private void storeCameraSetting(String key, String value) {
        if (cameraDevice != null && null != value && value.length() > 0) {
            settings.putString(key + cameraDevice.getId(), value);
            initCamera();
        }
    }

    /**
     * Fixed menu order; entries may be null and callers skip them.
     */
    private List<CameraOption> getOptionList() {
        return Arrays.asList(flashOption, exposureOption, whiteBalanceOption, effectOption, sceneOption);
    }

    /**
     * Steps up by 0.5 from 1 or above; from the wide lens at 0.5 it goes back to 1.
     */
    private void zoomIn() {
        if (zoomLevel >= 1f) {
            setZoom(zoomLevel + 0.5f);
        } else {
            setZoom(1.0f);
        }
    }

    /**
     * Horizontal field of view in radians, 2 * atan(width / (2 * focal length)), using the first
     * focal length. 6.4 mm and 4 mm give 2 * atan2(6.4, 8) = 1.35. Without a physical size or
     * focal length it returns 1.
     */
    private float calculateFov(final CameraCharacteristics chars) {
        float fov = 1f;
        SizeF cameraSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (cameraSize != null) {
            float camWidth = cameraSize.getWidth();
            Rect size = chars.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Size pixels = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            if (size != null && pixels != null) {
                // The physical width is narrowed to the share of pixel columns in the
                // pre-correction active array.
                camWidth = camWidth * ((float) size.width() / pixels.getWidth());
            }
            float[] floatArray = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (null != floatArray && floatArray.length > 0) {
                float focalLength = floatArray[0];
                fov = (float) (Math.atan2(camWidth, focalLength * 2) * 2);
            }
        }
        return fov;
    }

    /**
     * Steps down by 0.5 to 1, then asks for 0.5, the wide lens.
     */
    private void zoomOut() {
        if (zoomLevel > 1f) {
            setZoom(zoomLevel - 0.5f);
        } else {
            setZoom(0.5f);
        }
    }

    /**
     * Opens this app's launcher activity, then sends the premium message to the watch.
     */
    private void relaunchApp() {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            context.startActivity(i);
            sendMessage(MessageType.ip + context.getString(R.string.get_premium_message));
        }
    }

    /**
     * Reloads settings and recomputes full access; after dispose settings is null and this returns
     * at once.
     */
    @Override
    public void onReady() {
        Logger.debug("Camera2.updateData()");
        if (null == settings) return;

        settings.reload();
        hasFullAccess = BillingManager.isPremium(context) || BillingManager.isTrialValid(context, null);
    }

    /**
     * Configures and prepares the recorder. Sources come before the profile or format, the output
     * before prepare, and the input surface is read only after prepare. Video looks up the stored
     * quality name across the three id ranges, defaulting to QUALITY_HIGH; a time-lapse match
     * captures at frame rate over the stored speed, so 30 / 4 = 7.5 fps, and records no audio.
     */
    @SuppressLint("WrongConstant")
    private void setupMediaRecorder(final CaptureType recordType) throws IOException {
        Logger.debug("Camera2.setupMediaRecorder(" + recordType + ")");

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener( (MediaRecorder mr, int what, int extra) -> Logger.debug("Camera2.mMediaRecorder.setOnErrorListener.onError("+what+", "+extra+")") );

        final String videoType = settings.getString("videoType" + cameraDevice.getId());

        // A camera id that is not numeric throws NumberFormatException, which takeRecord catches.
        final int cameraId = Integer.parseInt(cameraDevice.getId());

        CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);

        if (recordType == CaptureType.video) {
            int timeLapseSpeed = 0;
            for (int offset : timeLapseOffsets) {
                for (int profileId = CamcorderProfile.QUALITY_2160P + offset; profileId >= CamcorderProfile.QUALITY_480P + offset; profileId--) {
                    if (CamcorderProfile.hasProfile(cameraId, profileId) && videoType.equals(CameraUtils.getVideoTypeName(profileId))) {
                        crashLogger.setCustomKey("Cam2 video", videoType);
                        profile = CamcorderProfile.get(cameraId, profileId);
                        // Offset 1000 is the time-lapse range; the speed defaults to 4.
                        if (offset == 1000) {
                            timeLapseSpeed = settings.getInt("timeLapseSpeedInt", 4);
                            mediaRecorder.setCaptureRate(profile.videoFrameRate / (double) timeLapseSpeed);
                        }
                        break;
                    }
                }
            }

            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOrientationHint(orientationListener.computeRotation(lensFacing));

            if (updateLocationTag()) {
                Location loc = locationHelper.getLastLocation();
                if (null != loc) mediaRecorder.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
            }
            // A nonzero speed means time-lapse, so no audio source is set.
            if (timeLapseSpeed == 0) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mediaRecorder.setProfile(profile);
        } else {
            // Audio only: no video source, and the format and audio settings are copied from the
            // profile one at a time.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setAudioEncoder(profile.audioCodec);
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mediaRecorder.setAudioChannels(profile.audioChannels);
        }

        CameraStorage fileStorage = new CameraStorage(context);
        outputUri = fileStorage.newMediaUri(recordType, profile.fileFormat);

        // Audio always goes to a plain file. Video goes to the MediaStore URI unless that URI is
        // empty; the recorder takes its own copy of the descriptor in prepare, so ours is closed.
        ParcelFileDescriptor outputFd = null;
        if (outputUri.toString().isEmpty() || recordType == CaptureType.audio) {
            outputUri = null;
            outputFile = fileStorage.createOutputFile(recordType, profile.fileFormat);
            if (outputFile != null) mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        } else {
            outputFd = Objects.requireNonNull(context.getContentResolver().openFileDescriptor(outputUri, "rw"));
            mediaRecorder.setOutputFile(outputFd.getFileDescriptor());
        }

        mediaRecorder.prepare();
        if (outputFd != null) outputFd.close();

        // Audio recording sets no surface.
        if (recordType == CaptureType.video) recordSurface = mediaRecorder.getSurface();
    }

    /**
     * Only in PREVIEW. Moves to the next mode whose option exists, wrapping to zoom past the
     * limit: all six modes with full access, the first two otherwise. At zoom with no flash option
     * the next mode is exposure; after scene it wraps to zoom. Without full access and outside
     * widget mode it stays at zoom.
     */
    private void cycleMode() {
        if (cameraState == 0) {
            int ord;
            if (hasFullAccess || widgetMode) {
                ord = cameraMode.ordinal();
                do {
                    ord++;
                } while (flashOption == null && ord == ControlMode.flash.ordinal() ||
                        exposureOption == null && ord == ControlMode.exposure.ordinal() ||
                        sceneOption == null && ord == ControlMode.scene.ordinal() ||
                        effectOption == null && ord == ControlMode.effect.ordinal() ||
                        whiteBalanceOption == null && ord == ControlMode.wb.ordinal()
                );
                // The do loop can run past the last ordinal, so this wrap also catches a skip off
                // the end.
                if (ord >= (hasFullAccess ? ControlMode.values().length : 2))
                    ord = 0;
                cameraMode = ControlMode.values()[ord];
            } else {
                cameraMode = ControlMode.zoom;
            }
            sendModeLabel();
        }
    }

    /**
     * False while a recording runs or is paused.
     */
    @Override
    public boolean isReady() {
        return cameraState != 5 && cameraState != 7;
    }

    /**
     * Handles one command from the watch. While UNINIT any data only runs init, whatever it holds.
     * Otherwise the text is read as an integer command; text that does not parse is taken as a
     * keyword: photo or video with a value after the first space, dump with a code after the first
     * colon, or timelapse with a speed. photo 4:3 (12.0 M) 4000x3000 stores 4:3 (12.0 M)
     * 4000x3000.
     */
    @Override
    public void processData(byte[] data) {
        if (cameraState == 10) {
            Logger.debug("Camera2.processData: init by mCameraDevice == null");
            init();
            return;
        }

        // Decoded with the platform default charset.
        String str = new String(data);
        try {
            int cmd = Integer.valueOf(str);

            switch (cmd) {
                default:
                    break;

                case 5:
                    Logger.debug("Camera2.processData: DONE_CLICK");
                    // DONE: from a shown picture back to preview, else end any recording.
                    if (cameraState == 4) {
                        recreateSession();
                    } else {
                        stopRecord();
                    }
                    break;
                case 9:
                    Logger.debug("Camera2.processData: CHANGE_MODE");
                    cycleMode();
                    break;
                case 1:
                    Logger.debug("Camera2.processData: INIT");
                    if (cameraState == 10) {
                        init();
                    } else {
                        if (null != cameraDevice) sendCameraStatus();
                    }
                    break;
                case 2:
                    Logger.debug("Camera2.processData: TAKE_PHOTO");
                    takePhoto();
                    break;
                case 16:
                    Logger.debug("Camera2.processData: TAKE_AUDIO");
                    takeRecord(CaptureType.audio);
                    break;
                case 3:
                    Logger.debug("Camera2.processData: TAKE_VIDEO");
                    takeRecord(CaptureType.video);
                    break;
                case 4:
                    Logger.debug("Camera2.processData: PAUSE_VIDEO");
                    toggleRecordPause();
                    break;
                case 8:
                    Logger.debug("Camera2.processData: CAMERA_FACING");
                    // LENS_FACING_FRONT is 0 and BACK is 1, so XOR with 1 picks the other side.
                    setCameraFacing(lensFacing ^ 1);
                    break;
                case 15:
                    Logger.debug("Camera2.processData: PLAY_SOUND");
                    soundEnabled = !soundEnabled;
                    playSound(soundEnabled);
                    break;
                case 10:
                    Logger.debug("Camera2.processData: IN");
                    adjustZoom(1);
                    break;
                case 11:
                    Logger.debug("Camera2.processData: OUT");
                    adjustZoom(-1);
                    break;
                case 12:
                    Logger.debug("Camera2.processData: GET_PREMIUM");
                    relaunchApp();
                    break;
                case 6:
                    Logger.debug("Camera2.processData: DELETE_FILE");
                    deleteFile();
                    break;
                case 14:
                    Logger.debug("Camera2.processData: COPY_2_WATCH");
                    // Copying the picture to the watch needs full access.
                    if (hasFullAccess) copyToWatch(outputFile);
                    break;
                case 13:
                    Logger.debug("Camera2.processData: LONG_CLICK");
                    setFullScreen(!fullScreen);
                    break;
                case 7:
                    // Releases the next preview frame.
                    sendPendingPicture();
                    break;
                // Direct flash choices as FlashOption indexes: auto, always, AE on without flash,
                // and torch.
                case 202: setFlashMode(0); break;
                case 203: setFlashMode(1); break;
                case 204: setFlashMode(2); break;
                case 210: setFlashMode(4); break;
            }
        } catch (NumberFormatException e) {
            // Each keyword must start the text; the value is everything after the first space.
            if (str.indexOf("photo") == 0) {
                storeCameraSetting("photoSize", str.substring(str.indexOf(" ") + 1));
            } else if (str.indexOf("video") == 0) {
                storeCameraSetting("videoType", str.substring(str.indexOf(" ") + 1));
            } else if (str.indexOf("dump") == 0) {
                // Re-checks full access with the code after the colon and resends camera info so
                // the watch sees the new flag.
                hasFullAccess = BillingManager.isPremium(context) || BillingManager.isTrialValid(context, str.substring(str.indexOf(":") + 1));

                if (null != cameraDevice) sendCameraInfo(cameraDevice.getId());
            } else if (str.indexOf("timelapse") == 0) {
                String newValue = str.substring(str.indexOf(" ") + 1);
                settings.putInt("timeLapseSpeedInt", Integer.valueOf(newValue));
            } else {
                Logger.warn(str + " not int. return");
            }
        }
    }

    /**
     * Later messages and file sends use the new connection and transfer object.
     */
    @Override
    public void attachTransfer(ServiceConnection connection, SAFileTransfer fileTransfer) {
        this.connection = connection;
        this.fileTransfer = fileTransfer;
    }

    /**
     * The receiver is unregistered first, so no late broadcast can reopen the camera. The
     * scheduler is shut down so the still fallback cannot fire. UNINIT is set last, so a late
     * onOpened closes its device. A disposed processor gets no more data: the service drops it
     * first, and the next connection makes a new one.
     */
    @Override
    public void dispose() {
        Logger.debug("Camera2.dispose()");

        if (null != liveViewReceiver) {
            context.unregisterReceiver(liveViewReceiver);
            liveViewReceiver = null;
        }
        // false closes the live view even when it is visible.
        stopLiveView(false);

        closeCamera();

        if (null != orientationListener) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (null != sensorManager) {
                sensorManager.unregisterListener(orientationListener);
            }
            orientationListener = null;
        }

        if (null != locationHelper) {
            locationHelper.stopUpdates();
            locationHelper = null;
        }

        // onReady checks settings for null, so a late callback after this does nothing.
        if (null != settings) {
            settings.close();
            settings = null;
        }

        if (null != billingHelper) {
            billingHelper.dispose();
            billingHelper = null;
        }

        if (null != scheduler) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        // Releases any sound player.
        playSound(false);

        setState(10);
        Logger.debug("Camera2.disposed()");
    }
}
