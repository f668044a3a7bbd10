package app.storage;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;

import java.util.UUID;

/**
 * Names and choices shared by the processors, the storage and the settings screen.
 */
public class CameraUtils {
    public enum CaptureType {image, video, audio}

    /**
     * Watch product ids and their names; the processors change the preview for the Fit models.
     */
    private static final String[][] PRODUCTS = {
            {"SM-R360", "Gear Fit2"},
            {"SM-R365", "Gear Fit2 Pro"},
            {"SM-R770", "Gear S3 classic"},
            {"SM-R800", "Galaxy Watch"},
    };

    /**
     * Phone model prefixes and their names.
     */
    private static final String[][] DEVICES = {
            {"SM-G98", "Galaxy S20"},
    };

    /**
     * The setting that the settings screen shows as the camera API choice.
     */
    public static boolean usesCamera2(Context context) {
        return PrefStore.getInstance(context).getBoolean("camera2");
    }

    /**
     * Short name of a CamcorderProfile quality from 480P to 2160P, of the same plus 1000 (time
     * lapse) and of the high speed ids from 2004 to 2008; "NON" for an id there without a name.
     */
    public static String getVideoTypeName(int profileId) {
        switch (profileId) {
            case CamcorderProfile.QUALITY_480P:
                return "480p";
            case CamcorderProfile.QUALITY_720P:
                return "720p";
            case CamcorderProfile.QUALITY_1080P:
                return "1080p";
            case CamcorderProfile.QUALITY_2160P:
                return "2160p";
            case CamcorderProfile.QUALITY_TIME_LAPSE_480P:
                return "480p TL";
            case CamcorderProfile.QUALITY_TIME_LAPSE_720P:
                return "720p TL";
            case CamcorderProfile.QUALITY_TIME_LAPSE_1080P:
                return "1080p TL";
            case CamcorderProfile.QUALITY_TIME_LAPSE_2160P:
                return "2160p TL";
            case CamcorderProfile.QUALITY_HIGH_SPEED_1080P:
                return "1080p HS";
            case CamcorderProfile.QUALITY_HIGH_SPEED_2160P:
                return "2160p HS";
            default:
                return "NON";
        }
    }

    /**
     * The watch's name for its product id, the id itself when it is unknown; withId adds the id.
     */
    public static String productName(String productId, boolean withId) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                return withId ? product[1] + " (" + productId + ")" : product[1];
            }
        }
        return productId;
    }

    /**
     * The product id as a report shows it: withName puts the watch's name before it. No id
     * gives "".
     */
    public static String formatProductId(String productId, boolean withName) {
        if (productId == null || productId.isEmpty()) {
            return "";
        }
        return withName ? productName(productId, true) : productId;
    }

    /**
     * An id made from the build's fields, the same for every run on one phone; not full gives
     * its first 8 characters.
     */
    public static String getDeviceId(boolean full) {
        String id = UUID.nameUUIDFromBytes((Build.BRAND + Build.DEVICE + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
        return full ? id : id.substring(0, 8);
    }

    /**
     * The phone's name, Build.MODEL when it is unknown; withModel adds the model.
     */
    public static String deviceName(boolean withModel) {
        for (String[] device : DEVICES) {
            if (Build.MODEL.startsWith(device[0])) {
                return withModel ? device[1] + " (" + Build.MODEL + ")" : device[1];
            }
        }
        return Build.MODEL;
    }

    public static String cameraErrorName(int error) {
        switch (error) {
            case Camera.CAMERA_ERROR_UNKNOWN:
                return "CAMERA_ERROR_UNKNOWN";
            case Camera.CAMERA_ERROR_EVICTED:
                return "CAMERA_ERROR_EVICTED";
            case Camera.CAMERA_ERROR_SERVER_DIED:
                return "CAMERA_ERROR_SERVER_DIED";
            default:
                return "CAMERA_ERROR_" + error;
        }
    }
}
