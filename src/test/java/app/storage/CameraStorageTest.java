/*
 * Checks how CameraStorage chooses and maps output locations under Robolectric. The tests cover
 * the default folders when no location is chosen, documents created inside a chosen tree folder, a
 * location that is not a tree URI being dropped, and tree and document URIs mapped back to files.
 * The nested provider acts as the external storage documents provider. It turns each created
 * document id into a real empty file under the external storage directory and remembers the MIME
 * type it was given. JUnit builds a new test instance for each test, so each test gets its own
 * CameraStorage.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CameraStorageTest {
    /**
     * Authority the tests build their document URIs under and register ExternalStorageDocuments
     * under; ids such as "primary:DCIM" belong to it.
     */
    private static final String EXTERNAL = "com.android.externalstorage.documents";
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraStorage storage = new CameraStorage(context);

    /**
     * The host's external storage documents: documents are files under the external storage.
     */
    public static class ExternalStorageDocuments extends DocumentsProvider {
        /**
         * Static so a test can read what the provider instance built by Robolectric was asked for;
         * it holds the MIME type of the latest createDocument call.
         */
        static String lastMimeType;

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws java.io.FileNotFoundException {
            lastMimeType = mimeType;
            String id = parentDocumentId + "/" + displayName;
            try {
                File file = new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
                // Parent folders are made first, or createNewFile would fail; its IOException is
                // rethrown as FileNotFoundException, the only checked exception createDocument may
                // declare.
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            // The returned id goes into the document URI that the storage hands back, which
            // uriToFile later turns into the file made here.
            return id;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The other abstract provider methods only return null; createDocument is the one that
            // does real work here.
            return null;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) {
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started.
            return true;
        }
    }

    @Test
    public void withoutAChosenFolderPhotosGoToDcimAndAudioToItsFolder() throws Exception {
        // With no chosen location newMediaUri gives a URI whose string is empty. The image format
        // is passed as a CompressFormat ordinal, and PNG gives a ".png" name.
        assertEquals("", storage.newMediaUri(CameraUtils.CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal()).toString());
        File photo = storage.createOutputFile(CameraUtils.CaptureType.image, Bitmap.CompressFormat.PNG.ordinal());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".png"));
        // Audio formats are MediaRecorder output format constants: THREE_GPP gives ".3gp", under a
        // Recordings folder rather than DCIM/Camera.
        File audio = storage.createOutputFile(CameraUtils.CaptureType.audio, MediaRecorder.OutputFormat.THREE_GPP);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Recordings"), audio.getParentFile());
        assertTrue(audio.getName().endsWith(".3gp"));
    }

    @Test
    public void aNewMediaUriIsADocumentInTheChosenFolder() throws Exception {
        // Registers the provider under the external storage authority with MANAGE_DOCUMENTS, so
        // that a document created in that tree reaches ExternalStorageDocuments.
        ProviderInfo info = new ProviderInfo();
        info.authority = EXTERNAL;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
        // The tree URI for "primary:Movies" is set as the location for video only.
        storage.setStorageLocation(DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:Movies").toString(),
                CameraUtils.CaptureType.video);

        Uri uri = storage.newMediaUri(CameraUtils.CaptureType.video, MediaRecorder.OutputFormat.MPEG_4);
        // MPEG_4 for a video turns into the MIME type "video/mp4" handed to the provider.
        assertEquals("video/mp4", ExternalStorageDocuments.lastMimeType);
        // These tests pass false to uriToFile for document URIs and true for tree URIs.
        File file = storage.uriToFile(uri, false);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        // The file exists only because the provider's createDocument made it.
        assertTrue(file.exists());
        // Locations are kept per capture type, so audio still has none while video has one.
        assertEquals("audio keeps its own folder", "",
                storage.newMediaUri(CameraUtils.CaptureType.audio, MediaRecorder.OutputFormat.MPEG_4).toString());
    }

    @Test
    public void aFolderThatIsNoTreeIsForgotten() {
        // A plain document URI, not a tree URI, is stored as the image location.
        storage.setStorageLocation(DocumentsContract.buildDocumentUri(EXTERNAL, "primary:DCIM").toString(),
                CameraUtils.CaptureType.image);
        // newMediaUri throws on such a location, and afterwards the image location reads back as
        // empty.
        assertThrows(IllegalArgumentException.class,
                () -> storage.newMediaUri(CameraUtils.CaptureType.image, Bitmap.CompressFormat.JPEG.ordinal()));
        assertEquals("", storage.getStorageLocation(CameraUtils.CaptureType.image));
    }

    @Test
    public void treeUrisMapToFilesThatCanBeRead() {
        Uri dcim = DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:DCIM");
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // "primary:" ids resolve under the external storage directory, and "primary:" alone gives
        // its root. Other volume ids resolve under /storage, e.g. "1234-ABCD:" gives
        // /storage/1234-ABCD.
        assertEquals(folder, storage.uriToFile(dcim, true));
        assertEquals(Environment.getExternalStorageDirectory(),
                storage.uriToFile(DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:"), true));
        assertEquals(new File("/storage/1234-ABCD"),
                storage.uriToFile(DocumentsContract.buildTreeDocumentUri(EXTERNAL, "1234-ABCD:"), true));
        // canReadUri is false until the mapped folder exists on disk.
        assertFalse(storage.canReadUri(dcim));
        folder.mkdirs();
        assertTrue(storage.canReadUri(dcim));
        // A "raw:" id from the downloads provider maps straight to the path after the prefix.
        Uri raw = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/x/y.jpg");
        assertEquals(new File("/x/y.jpg"), storage.uriToFile(raw, false));
        // An unknown authority maps to null, and an empty URI is never readable.
        assertNull(storage.uriToFile(Uri.parse("content://other/tree/a"), true));
        assertFalse(storage.canReadUri(Uri.parse("")));
    }
}
