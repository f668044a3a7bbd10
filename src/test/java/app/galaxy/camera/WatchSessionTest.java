/*
 * Plays a watch against the app through Host: each test sends command strings, reads the replies
 * with received() or takes raw messages off host.watch, then checks replies, saved files,
 * preferences, the opened camera and the service's processor. The camera is HostCamera, whose
 * static flash switch a test may turn off, and purchases live in the static StoreBilling record.
 * forgetPurchases() resets both after every test so that no test sees another's state. started()
 * returns a host that has already sent the opening command 1, with its replies read and dropped.
 */
package app.galaxy.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Base64;

import com.android.vending.billing.StoreBilling;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.galaxy.billing.BillingManager;
import app.storage.PrefStore;

/**
 * Watch commands through the accessory service to the Camera1 processor and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchSessionTest {
    @After
    public void forgetPurchases() {
        StoreBilling.clearPurchases();
        HostCamera.flash = true;
    }

    private static Host started() throws Exception {
        Host host = new Host("SM-R800");
        host.send("1");
        host.received();
        return host;
    }

    @Test
    public void initPreviewPhotoDoneAndDelete() throws Exception {
        Host host = new Host("SM-R800");
        host.send("1");
        List<String> init = host.received();
        // While unpaid, the first init reply is compared as a whole and the second carries the
        // premium prompt.
        assertEquals("se;;1080p,720p,480p;480p;35;0", init.get(0));
        assertEquals("mdGet premium", init.get(1));

        host.send("7");
        // Command 7 returns a preview frame as a base64 data string.
        assertTrue(host.received().get(0).startsWith("data:i;base64,/9j/"));

        host.send("2");
        List<String> photo = host.received();
        // The photo's replies end with a base64 image followed by tr.
        assertEquals("tr", photo.get(photo.size() - 1));
        assertTrue(photo.get(photo.size() - 2).startsWith("data:i;base64,"));
        File[] saved = Host.cameraFolder().listFiles();
        // Exactly one file is saved: a .jpg starting with the JPEG start-of-image marker 0xFF
        // 0xD8.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));

        host.send("5");
        // After 5 the first reply is pv, and 6 then deletes the saved photo from the phone.
        assertEquals(List.of("pv"), host.received().subList(0, 1));
        host.send("6");
        assertFalse(saved[0].exists());
    }

    @Test
    public void aFitWatchGetsTheTallPreview() throws Exception {
        Host host = new Host("SM-R360");
        host.send("1");
        // Messages are taken raw off the watch here, and the frame's payload is the base64 text
        // after the first comma.
        host.watch.takeReceived();
        host.send("7");
        String frame = new String(host.watch.takeReceived().get(0));
        byte[] jpeg = Base64.decode(frame.substring(frame.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // For this watch model the frame is 218 wide and 434 high, taller than it is wide.
        assertEquals(218, preview.getWidth());
        assertEquals(434, preview.getHeight());
    }

    @Test
    public void photoCarriesGpsTagsWhenLocationTagsAreOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both the location permissions and the locationTags preference are set before the session
        // starts.
        PrefStore.getInstance(context).putBoolean("locationTags", true);
        Host host = started();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        // The fix is simulated after the session has started and before the photo command.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.send("2");
        ExifInterface exif = new ExifInterface(Host.cameraFolder().listFiles()[0].getPath());
        // EXIF holds degrees, minutes and seconds as rationals: 48.5 is 48 degrees, 0.5 × 60 = 30
        // minutes and 0 seconds, and the negative longitude -2.25 gives the W reference.
        assertEquals("48/1,30/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    }

    @Test
    public void videoStartsPausesAndStops() throws Exception {
        Host host = started();
        host.send("3");
        // Command 3 replies with ti among other messages, and pausing with 4 replies with pp
        // alone.
        assertTrue(host.received().contains("ti"));
        host.send("4");
        assertEquals(List.of("pp"), host.received());
        // Sending 1 again during the recording repeats the state, with ti1;0 and pp among the
        // replies.
        host.send("1");
        List<String> status = host.received();
        assertTrue(status.contains("ti1;0"));
        assertTrue(status.contains("pp"));
        host.send("5");
        List<String> stop = host.received();
        assertEquals("tr", stop.get(stop.size() - 1));
    }

    @Test
    public void aSwitchWhileRecordingIsRefusedAndTheRecordingGoesOn() throws Exception {
        Host host = started();
        host.send("3");
        // The switch command 8 is sent mid-recording without its replies being checked; the only
        // check is that stopping still yields tr.
        host.send("8");
        host.received();
        host.send("5");
        assertTrue("the recording went on to its end", host.received().contains("tr"));
    }

    @Test
    public void aFlashCommandWithoutAFlashChangesNothing() throws Exception {
        HostCamera.flash = false;
        Host host = started();
        host.send("203");
        // Without a flash, command 203 leaves flashMode at its empty stored value.
        assertEquals("", PrefStore.getInstance(host.app).getString("flashMode"));
    }

    @Test
    public void audioRecordsIntoTheAudioFolder() throws Exception {
        Host host = started();
        host.send("16");
        // Command 16 starts an audio recording that replies ti alone, and after stopping a
        // Recordings folder exists under the external storage root.
        assertEquals(List.of("ti"), host.received());
        host.send("5");
        assertTrue(host.received().contains("tr"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Recordings").isDirectory());
    }

    @Test
    public void connectionLostWhileRecordingWaitsForTheEndOfTheRecording() throws Exception {
        Host host = started();
        // Losing the watch while nothing is being recorded disposes of the processor at once.
        host.watch.disconnect();
        assertNull("lost while ready: disposed", host.service.getProcessor());

        // A second peer is connected by hand, and commands 1 and 3 are sent and pumped so that the
        // recording is running when this link drops.
        SAPeerAgent watch = new SAPeerAgent("Camera", "SM-R800", host.watch.getFolder());
        watch.connect(host.service);
        watch.send(ServiceConnection.CHANNEL_ID, "1".getBytes());
        host.pump();
        watch.send(ServiceConnection.CHANNEL_ID, "3".getBytes());
        host.pump();
        FileTransferCallback processor = host.service.getProcessor();
        watch.disconnect();
        // During a recording a disconnect keeps the same processor.
        assertSame(processor, host.service.getProcessor());

        SAPeerAgent again = new SAPeerAgent("Camera", "SM-R800", host.watch.getFolder());
        again.connect(host.service);
        assertSame("a new connection goes to the living processor", processor, host.service.getProcessor());
        again.disconnect();
        // The live view stop broadcast ends the recording, and after pumping the unconnected
        // processor is disposed.
        host.app.sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_BTN_STOP"));
        host.pump();
        assertNull("disposed once the recording ended", host.service.getProcessor());
    }

    @Test
    public void unpaidByDefaultAndAPurchaseGivesFullAccess() throws Exception {
        Host host = started();
        host.send("2");
        host.send("14");
        // Without full access, the copy command 14 leaves the watch folder empty and the switch 8
        // keeps camera 0 open.
        assertEquals("copied without full access", 0, host.watchFiles().length);
        host.send("8");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Recorded with the token watch-purchase; the dump command's first reply ends with ;0 for
        // another token and ;1 for this one, so access follows a matching token.
        StoreBilling.recordPurchase("premium", "GPA.1", "watch-purchase");
        host.received();
        host.send("dump:other");
        assertTrue(host.received().get(0).endsWith(";0"));
        host.send("dump:watch-purchase");
        List<String> access = host.received();
        assertTrue(access.get(0).endsWith(";1"));
        // With access, the second reply is the zoom readout x1.0.
        assertEquals("mdZoom: x1.0", access.get(1));

        host.send("14");
        // Now 14 replies fs and one file reaches the watch, and 8 opens camera 1.
        assertTrue(host.received().contains("fs"));
        assertEquals(1, host.watchFiles().length);
        host.send("8");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aPurchaseAtTheStoreIsSeenOnceTheLauncherOpens() throws Exception {
        StoreBilling.recordPurchase("premium", "GPA.2", "store-purchase");
        Host host = new Host("SM-R800");
        Robolectric.setupActivity(CameraSettingsActivity.class);
        // The store purchase is found after the launcher opens, so the loop polls isPremium for up
        // to 200 × 10 ms before the watch connects, and the init reply then ends with ;1.
        for (int i = 0; i < 200 && !BillingManager.isPremium(host.app); i++) {
            Thread.sleep(10);
        }
        host.send("1");
        assertTrue(host.received().get(0).endsWith(";1"));
    }

    @Test
    public void controlsChangeModesZoomFlashAndSettings() throws Exception {
        Host host = started();
        Context context = host.app;
        StoreBilling.recordPurchase("premium", "GPA.1", "watch-purchase");
        host.send("dump:watch-purchase");
        host.received();
        // Commands 10 and 11 step the zoom to x2.0 and back to x1.0.
        host.send("10");
        assertEquals(List.of("mdZoom: x2.0"), host.received());
        host.send("11");
        assertEquals(List.of("mdZoom: x1.0"), host.received());
        // After 203 and 9 the replies turn to flash, with 9 reporting on and 10 reporting off, so
        // what 10 does depends on the commands sent before it.
        host.send("203");
        host.send("9");
        assertEquals(List.of("mdFlash: on"), host.received());
        host.send("10");
        assertEquals(List.of("mdFlash: off"), host.received());
        // Commands 210 then 204 leave flashMode stored as off.
        host.send("210");
        host.send("204");
        assertEquals("off", PrefStore.getInstance(context).getString("flashMode"));
        // Command 13 clears fullScreen, and text commands store preferences directly: timelapse 8
        // stores 8 in timeLapseSpeedInt, and the size text after photo becomes photoSize0.
        host.send("13");
        assertFalse(PrefStore.getInstance(context).getBoolean("fullScreen", true));
        host.send("timelapse 8");
        assertEquals(8, PrefStore.getInstance(context).getInt("timeLapseSpeedInt", 4));
        host.send("photo 4:3 (12.0 M) 4000x3000");
        assertEquals("4:3 (12.0 M) 4000x3000", PrefStore.getInstance(context).getString("photoSize0"));
        host.send("12");
        // Command 12 sends the open-the-app message to the watch and starts
        // CameraSettingsActivity, which appears in otherStarts.
        assertTrue(host.received().contains("ipOpen the app on the phone to get premium"));
        assertEquals(CameraSettingsActivity.class.getName(), host.otherStarts.get(0).getComponent().getClassName());
    }

    @Test
    public void soundStreamsTheMicrophoneUntilTurnedOff() throws Exception {
        // Every read returns 4 bytes set to 7, so a 4-byte message on the watch is a microphone
        // chunk.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + 4, (byte) 7);
                return 4;
            }
        });
        Host host = started();
        host.send("15");
        byte[] chunk = null;
        // Chunks arrive asynchronously, so the loop sleeps and pumps for up to 200 × 10 ms and
        // keeps the last 4-byte message it sees.
        for (int i = 0; i < 200 && chunk == null; i++) {
            Thread.sleep(10);
            host.pump();
            for (byte[] message : host.watch.takeReceived()) {
                chunk = message.length == 4 ? message : chunk;
            }
        }
        assertNotNull(chunk);
        assertArrayEquals(new byte[] {7, 7, 7, 7}, chunk);
        // A second 15 turns streaming off; chunks already under way are pumped and dropped once,
        // and after a further pause none may arrive.
        host.send("15");
        Thread.sleep(50);
        host.pump();
        host.watch.takeReceived();
        Thread.sleep(50);
        host.pump();
        assertEquals("no chunk once turned off", 0, host.watch.takeReceived().size());
    }
}
