/*
 * Checks how FallbackPreviewRenderer, made for a 360x360 display, turns an NV21 camera frame into
 * one bitmap for its frame callback. The render helper runs background tasks inline, drains the
 * main looper so the callback fires, releases the renderer and requires exactly one frame. One
 * test sends a solid red frame and expects its own size back; the other sends a frame four times
 * the display, striped black and white every two rows, and expects grey.
 */
package app.galaxy.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FallbackPreviewRendererTest {
    /**
     * The one frame that a renderer for a 360x360 display makes of an NV21 frame of this size.
     */
    private static Bitmap render(Size size, byte[] nv21) {
        // Runnable::run makes AsyncTask work run on the calling thread, leaving only main-looper
        // posts to drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<Bitmap> frames = new ArrayList<>();
        FallbackPreviewRenderer renderer = new FallbackPreviewRenderer(RuntimeEnvironment.getApplication(),
                size, new Size(360, 360), frames::add);
        renderer.render(nv21);
        shadowOf(Looper.getMainLooper()).idle();
        renderer.release();
        assertEquals(1, frames.size());
        return frames.get(0);
    }

    @Test
    public void aYuvFrameReachesOnFrameInItsColoursCoveringTheDisplay() {
        // NV21 holds a full Y plane, then interleaved V,U pairs at quarter resolution: 480*360*3/2
        // = 259200 bytes.
        byte[] nv21 = new byte[480 * 360 * 3 / 2];
        Arrays.fill(nv21, 0, 480 * 360, (byte) HostCamera.Y);
        for (int i = 480 * 360; i < nv21.length; i += 2) {
            nv21[i] = (byte) HostCamera.V;
            nv21[i + 1] = (byte) HostCamera.U;
        }
        Bitmap frame = render(new Size(480, 360), nv21);
        assertEquals(480, frame.getWidth());
        assertEquals(360, frame.getHeight());
        int pixel = frame.getPixel(240, 180);
        assertTrue(Color.red(pixel) > 240);
        assertTrue(Color.green(pixel) < 16);
        assertTrue(Color.blue(pixel) < 16);
    }

    @Test
    public void aFrameFourTimesTheDisplayAveragesItsRows() {
        // grey: two black rows, then two white rows, down the frame
        byte[] nv21 = new byte[1440 * 1440 * 3 / 2];
        for (int row = 0; row < 1440; row++) {
            Arrays.fill(nv21, row * 1440, (row + 1) * 1440, (byte) (row / 2 % 2 == 0 ? 16 : 235));
        }
        Arrays.fill(nv21, 1440 * 1440, nv21.length, (byte) 128);
        // An output pixel here averages four source rows, two at 16 and two at 235, with neutral
        // chroma 128, so it reads mid-grey rather than black or white.
        int pixel = render(new Size(1440, 1440), nv21).getPixel(180, 180);
        assertTrue(Color.red(pixel) > 100 && Color.red(pixel) < 150);
        assertTrue(Color.green(pixel) > 100 && Color.green(pixel) < 150);
    }
}
