/*
 * Builds capture file names, extensions and MIME types for image, video and audio, and either
 * creates a timestamped File in fixed public folders or creates a new document under a Storage
 * Access Framework tree whose URI string is kept in default SharedPreferences. The shared state is
 * two preference keys: "storageLocationAudio" for audio and "storageLocation" for the other types.
 * setStorageLocation writes them, getStorageLocation reads them, and createDocumentUri clears the
 * matching key when the provider rejects the saved tree. canReadUri and uriToFile go the other
 * way, mapping URIs from the external storage, downloads and media document providers back to
 * filesystem Files by parsing the document id.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import app.galaxy.camera.R;

public class CameraStorage {
    /**
     * Used for the content resolver, the default preferences and the audio folder string resource.
     */
    private final Context context;

    public CameraStorage(Context context) {
        this.context = context;
    }

    /**
     * Callers reach this only through newMediaUri. compressFormat is a Bitmap.CompressFormat
     * ordinal for images and a MediaRecorder.OutputFormat code for video and audio, and it only
     * selects the MIME type.
     */
    private Uri createDocumentUri(String displayName, CameraUtils.CaptureType type, int compressFormat) throws IOException {
        try {
            Uri storageUri = getStorageUri(type);
            // With no saved location the preference is "", and Uri.parse gives a Uri whose string
            // is empty. That Uri is handed back as-is, so callers must test for it rather than
            // expect an exception.
            if (storageUri.toString().isEmpty()) return storageUri;

            ContentResolver resolver = context.getContentResolver();

            String mimeType = getMimeType(type, compressFormat);

            // createDocument needs a document URI for the parent, not the bare tree URI, so the
            // tree's root document id is turned into one here.
            Uri tree = DocumentsContract.buildDocumentUriUsingTree(storageUri, DocumentsContract.getTreeDocumentId(storageUri));

            Uri documentUri = DocumentsContract.createDocument(resolver, tree, mimeType, displayName);
            // A null result from the provider is turned into an IOException so callers see a
            // single failure path.
            if (documentUri == null) throw new IOException();

            return documentUri;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.logException("galaxyCamera", e);
            //reset uri
            setStorageLocation("", type);
            // The saved location for this capture type has already been cleared, so the next call
            // returns the empty Uri. The exception is still rethrown to the caller.
            throw e;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger.logException("galaxyCamera", e);
            //reset uri
            setStorageLocation("", type);
            throw e;
        } catch (SecurityException e) {
            e.printStackTrace();
            Logger.logException("galaxyCamera", e);
            // Same reset as the other handlers, so a tree that can no longer be written is
            // forgotten before the exception propagates.
            setStorageLocation("", type);
            throw e;
        }
    }

    /**
     * format is a MediaRecorder.OutputFormat code. The branches must stay in step with
     * getAudioMimeType so the extension and MIME type agree. Unknown codes fall back to .m4a.
     */
    private String getAudioExtension(int format) {
        if (format == MediaRecorder.OutputFormat.MPEG_4) {
            return ".m4a";
        } else if (format == MediaRecorder.OutputFormat.THREE_GPP) {
            return ".3gp";
        } else if (format == MediaRecorder.OutputFormat.AMR_WB) {
            return ".awb";
        } else if (format == MediaRecorder.OutputFormat.AAC_ADTS) {
            return ".aac";
        } else if (format == MediaRecorder.OutputFormat.OGG) {
            return ".oga";
        } else if (format == MediaRecorder.OutputFormat.WEBM) {
            return ".webm";
        } else if (format == MediaRecorder.OutputFormat.MPEG_2_TS) {
            return ".ts";
        } else if (format == MediaRecorder.OutputFormat.AMR_NB) {
            return ".3ga";
        }
        return ".m4a";
    }

    /**
     * Uses the same format codes as getAudioExtension, and the audio/mp4 fallback matches its .m4a
     * fallback.
     */
    private String getAudioMimeType(int format) {
        if (format == MediaRecorder.OutputFormat.MPEG_4) {
            return "audio/mp4";
        } else if (format == MediaRecorder.OutputFormat.THREE_GPP) {
            return "audio/3gpp";
        } else if (format == MediaRecorder.OutputFormat.AMR_WB) {
            return "audio/AMR-WB";
        } else if (format == MediaRecorder.OutputFormat.AAC_ADTS) {
            return "audio/aac";
        } else if (format == MediaRecorder.OutputFormat.OGG) {
            return "audio/ogg";
        } else if (format == MediaRecorder.OutputFormat.WEBM) {
            return "audio/webm";
        } else if (format == MediaRecorder.OutputFormat.MPEG_2_TS) {
            return "audio/MP2T";
        } else if (format == MediaRecorder.OutputFormat.AMR_NB) {
            return "audio/AMR";
        }
        return "audio/mp4";
    }

    /**
     * Returns the display name from the first matching row, or null when the cursor is null or
     * empty. The cursor is closed in finally even if getColumnIndexOrThrow throws.
     */
    private String queryDisplayName(Uri uri, String selection, String[] selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        String displayName = null;
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * compressFormat is compared against enum ordinals, so callers must pass
     * CompressFormat.ordinal(). Any other ordinal falls back to .jpg.
     */
    private String getImageExtension(int compressFormat) {
        if (compressFormat == Bitmap.CompressFormat.JPEG.ordinal()) {
            return ".jpg";
        } else if (compressFormat == Bitmap.CompressFormat.PNG.ordinal()) {
            return ".png";
        } else if (compressFormat == Bitmap.CompressFormat.WEBP.ordinal()) {
            return ".webp";
        }
        return ".jpg";
    }

    /**
     * Uses the same ordinal checks as getImageExtension, and its image/jpeg fallback pairs with
     * .jpg.
     */
    private String getImageMimeType(int format) {
        if (format == Bitmap.CompressFormat.JPEG.ordinal()) {
            return "image/jpeg";
        } else if (format == Bitmap.CompressFormat.PNG.ordinal()) {
            return "image/png";
        } else if (format == Bitmap.CompressFormat.WEBP.ordinal()) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    /**
     * The meaning of format depends on type: a Bitmap ordinal for images and a MediaRecorder
     * output format for video and audio. Any other capture type yields an empty MIME type.
     */
    private String getMimeType(CameraUtils.CaptureType type, int format) {
        switch (type) {
            case image:
                return getImageMimeType(format);
            case video:
                return getVideoMimeType(format);
            case audio:
                return getAudioMimeType(format);
        }
        return "";
    }

    /**
     * An unset preference parses to an empty Uri whose authority is null.
     */
    private Uri getStorageUri(CameraUtils.CaptureType type) {
        return Uri.parse(getStorageLocation(type));
    }

    /**
     * Covers the same output formats as the audio mapping except AAC_ADTS, and unmatched codes
     * give .mp4.
     */
    private String getVideoExtension(int format) {
        if (format == MediaRecorder.OutputFormat.MPEG_4) {
            return ".mp4";
        } else if (format == MediaRecorder.OutputFormat.THREE_GPP) {
            return ".3gp";
        } else if (format == MediaRecorder.OutputFormat.AMR_WB) {
            return ".awb";
        } else if (format == MediaRecorder.OutputFormat.OGG) {
            return ".ogg";
        } else if (format == MediaRecorder.OutputFormat.WEBM) {
            return ".webm";
        } else if (format == MediaRecorder.OutputFormat.MPEG_2_TS) {
            return ".ts";
        } else if (format == MediaRecorder.OutputFormat.AMR_NB) {
            return ".3ga";
        }
        return ".mp4";
    }

    /**
     * Mirrors getVideoExtension branch for branch, so the file name and MIME type stay consistent.
     */
    private String getVideoMimeType(int format) {
        if (format == MediaRecorder.OutputFormat.MPEG_4) {
            return "video/mp4";
        } else if (format == MediaRecorder.OutputFormat.THREE_GPP) {
            return "video/3gpp";
        } else if (format == MediaRecorder.OutputFormat.AMR_WB) {
            return "video/AMR-WB";
        } else if (format == MediaRecorder.OutputFormat.OGG) {
            return "video/ogg";
        } else if (format == MediaRecorder.OutputFormat.WEBM) {
            return "video/webm";
        } else if (format == MediaRecorder.OutputFormat.MPEG_2_TS) {
            return "video/MP2T";
        } else if (format == MediaRecorder.OutputFormat.AMR_NB) {
            return "video/AMR";
        }
        return "video/mp4";
    }

    /**
     * Maps a tree URI to a File and reports File.canRead. It returns false when the authority is
     * not one of the three providers or when no File can be found.
     */
    public boolean canReadUri(Uri uri) {
        File file = null;

        String authority = uri.getAuthority();
        //external storage
        if ("com.android.externalstorage.documents".equals(authority)) {
            String volumeId = DocumentsContract.getTreeDocumentId(uri);
            // For example, the tree id "primary:DCIM/Camera" splits into the volume "primary" and
            // the path "DCIM/Camera". The id ":" splits to an empty array, which the length check
            // below guards against.
            String[] split = volumeId.split(":");
            if (volumeId.equalsIgnoreCase("home:")) {
                //home folder
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else if (split.length >= 1) {
                String volume = split[0];
                String path = "";
                if (split.length > 1) path = split[1];

                //search path
                File root = new File("/storage");
                File[] paths = root.listFiles();
                if (volume.equalsIgnoreCase("home")) {
                    //home folder
                    File homeFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    file = new File(homeFolder, path);
                } else if (volume.equalsIgnoreCase("primary")) {
                    //primary folder
                    File primaryFolder = Environment.getExternalStorageDirectory();
                    file = new File(primaryFolder, path);
                }
                // Runs only when file is still null, meaning the volume was neither home nor
                // primary. It tries the path under each entry of /storage, and the first one that
                // exists wins. If none exists, the method returns false.
                for (int i = 0; paths != null && i < paths.length && file == null; i++) {
                    File f = new File(paths[i], path);
                    if (f.exists()) {
                        //path found
                        file = f;
                    }
                }
            }
            //downloads
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            String volumeId = DocumentsContract.getTreeDocumentId(uri);
            String[] split = volumeId.split(":");
            // The bare id "downloads" stands for the Downloads folder itself. Any other id uses
            // the part after the first colon as a path inside Downloads, or Downloads itself when
            // there is no colon.
            if (volumeId.equalsIgnoreCase("downloads")) {
                //downloads folder
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else {
                String path = "";
                if (split.length > 1) path = split[1];
                //search path
                File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                file = new File(downloadsFolder, path);
            }


        } else if ("com.android.providers.media.documents".equals(authority)) {
            // Media ids look like "image:42". The prefix picks the MediaStore table and the number
            // is matched against _id.
            String documentId = DocumentsContract.getDocumentId(uri);
            String[] split = documentId.split(":");
            String type = split[0];

            Uri contentUri = null;
            switch (type) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            String path = "";
            if (split.length > 1) path = split[1];

            String value = queryDisplayName(contentUri, "_id=?", new String[]{path});
            // The File is built from the display name alone, so canRead is checked against that
            // name.
            if (value != null) file = new File(value);
        }

        if (file != null) return file.canRead();
        return false;
    }

    /**
     * isTree chooses whether the tree id or the document id is parsed. Unlike canReadUri, it never
     * checks readability, and it returns null only for unknown authorities, failed lookups, or ids
     * with nothing usable.
     */
    public File uriToFile(Uri uri, boolean isTree) {
        File file = null;

        String authority = uri.getAuthority();
        //external storage
        if ("com.android.externalstorage.documents".equals(authority)) {
            String volumeId;
            if (isTree) {
                volumeId = DocumentsContract.getTreeDocumentId(uri);
            } else {
                volumeId = DocumentsContract.getDocumentId(uri);
            }
            String[] split = volumeId.split(":");
            if (volumeId.equalsIgnoreCase("home:")) {
                //home folder
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else if (split.length >= 1) {
                String volume = split[0];
                // "primary:" splits to ["primary"]: its path is "", the volume root
                String path = "";
                if (split.length > 1) path = split[1];

                //search path
                File root = new File("/storage");
                // listFiles returns null if /storage cannot be listed, and the loop condition
                // checks for that.
                File[] paths = root.listFiles();
                if (volume.equalsIgnoreCase("home")) {
                    //home folder
                    File homeFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    file = new File(homeFolder, path);
                } else if (volume.equalsIgnoreCase("primary")) {
                    //primary folder
                    File primaryFolder = Environment.getExternalStorageDirectory();
                    file = new File(primaryFolder, path);
                } else if (path.isEmpty()) {
                    //root of another volume
                    file = new File(root, volume);
                }
                // As in canReadUri, the path is searched under each /storage entry. The first
                // entry where it exists is used, regardless of which volume name the id carried.
                for (int i = 0; paths != null && i < paths.length && file == null; i++) {
                    File f = new File(paths[i], path);
                    if (f.exists()) {
                        //path found
                        file = f;
                    }
                }
                // In this branch the result is never null. An unmatched path becomes a File
                // relative to the working directory, so callers may receive a path that does not
                // exist.
                if (file == null) file = new File(path);
            }
            //downloads
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // A tree URI resolves inside Downloads. A single document URI goes either through a
            // raw path or a display-name lookup.
            if (isTree) {
                //tree uri
                String volumeId = DocumentsContract.getTreeDocumentId(uri);
                String[] split = volumeId.split(":");
                if (volumeId.equalsIgnoreCase("downloads")) {
                    //downloads folder
                    file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                } else if (split.length >= 2) {
                    String path = split[1];

                    //search downloads folder
                    File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    file = new File(downloadsFolder, path);
                }
            } else {
                //single doc uri
                String documentId = DocumentsContract.getDocumentId(uri);
                if (documentId.startsWith("raw:")) {
                    // replaceFirst takes a regex, but "raw:" has no metacharacters.
                    // "raw:/storage/emulated/0/Download/a.jpg" becomes the absolute path after the
                    // prefix.
                    String path = documentId.replaceFirst("raw:", "");
                    file = new File(path);
                } else {
                    // Queries the document URI itself for its name and assumes the file sits
                    // directly in Downloads.
                    String value = queryDisplayName(uri, null, null);
                    if (value != null) {
                        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        file = new File(downloadsFolder, value);
                    }
                }
            }

        } else if ("com.android.providers.media.documents".equals(authority)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String[] split = documentId.split(":");
            String type = split[0];

            Uri contentUri = null;
            switch (type) {
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            // Unlike canReadUri, this needs a colon in the id. Without one, indexing split[1]
            // throws ArrayIndexOutOfBoundsException.
            String path = split[1];
            String value = queryDisplayName(contentUri, "_id=?", new String[]{path});
            if (value != null) file = new File(value);
        }

        return file;
    }

    /**
     * Audio goes to a folder named by a string resource under the external storage root, and
     * images and video go to DCIM/Camera. It returns null if the folder is missing and cannot be
     * created, and otherwise returns a File that has not been created yet.
     */
    public File createOutputFile(CameraUtils.CaptureType type, int format) {
        File outputDir;
        if (type == CameraUtils.CaptureType.audio) {
            //default audio directory
            outputDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.storageLocationAudio_default));
        } else {
            //default DCIM folder
            outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Camera");
        }
        // The short-circuit calls mkdirs only when the directory is absent, so an existing folder
        // never counts as a failure.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            Logger.e("failed to create directory");
            return null;
        }

        File outputFile = null;
        // The timestamp has one-second resolution, so two captures of the same type and format
        // within the same second get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        switch (type) {
            case image:
                outputFile = new File(outputDir.getPath() + File.separator
                        + timeStamp + getImageExtension(format));
                break;
            case video:
                outputFile = new File(outputDir.getPath() + File.separator
                        + timeStamp + getVideoExtension(format));
                break;
            case audio:
                outputFile = new File(outputDir.getPath() + File.separator
                        + timeStamp + getAudioExtension(format));
                break;
        }

        return outputFile;
    }

    /**
     * Produces a name such as yyyyMMdd_HHmmss.mp4 and creates that document in the saved tree. The
     * result is an empty Uri when no location is saved. IOException or a runtime exception from
     * createDocumentUri reaches the caller.
     */
    public Uri newMediaUri(CameraUtils.CaptureType type, int compressFormat) throws IOException {
        //get filename
        String outputName = "";
        String name;
        // java.time is only available from API 26, so older devices format the same pattern with
        // SimpleDateFormat in the US locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android api 26
            name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));

        } else {
            name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        switch (type) {
            case image:
                outputName = name + getImageExtension(compressFormat);
                break;
            case video:
                outputName = name + getVideoExtension(compressFormat);
                break;
            case audio:
                outputName = name + getAudioExtension(compressFormat);
                break;
        }

        //generate uri
        return createDocumentUri(outputName, type, compressFormat);
    }

    /**
     * Audio has its own key, while image and video share "storageLocation". An unset key returns
     * "".
     */
    public String getStorageLocation(CameraUtils.CaptureType type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "storageLocation";
        if (type == CameraUtils.CaptureType.audio) {
            key = "storageLocationAudio";
        }
        return prefs.getString(key, "");
    }

    /**
     * The saved value is always treated as a tree URI. When nothing is saved, the empty Uri has no
     * authority and the result is null.
     */
    public File getStorageFile(CameraUtils.CaptureType type) {
        return uriToFile(getStorageUri(type), true);
    }

    /**
     * Passing "" clears the location, which is how createDocumentUri resets it. apply updates the
     * in-memory preferences at once and writes to disk in the background, so a following
     * getStorageLocation already sees the new value.
     */
    public void setStorageLocation(String path, CameraUtils.CaptureType type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "storageLocation";
        if (type == CameraUtils.CaptureType.audio) {
            key = "storageLocationAudio";
        }
        editor.putString(key, path);
        editor.apply();
    }
}
