/*
 * Lets image readers receive what the camera draws: HostCaptureSession calls fill with each target
 * surface, and fill finds the reader behind it, queues one image of the reader's format and size,
 * and fires the reader's image-available event. acquireNextImage and acquireLatestImage hand
 * images out of that per-reader queue. The images are plain Java objects whose planes wrap byte
 * arrays, so pixels can be read without native buffers.
 */
package app.galaxy.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The host's image readers on top of Robolectric's, whose images have no planes: what the camera
 * puts into a reader's surface is handed out by acquireNextImage and acquireLatestImage, and the
 * reader's own listener is told, as a camera filling its surface would. A JPEG reader gets
 * HostCamera's picture, any other reader a YUV_420_888 frame of its size in HostCamera's colour.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class HostImageReader extends ShadowNativeImageReader {
    @RealObject
    private ImageReader reader;
    private final Deque<Image> images = new ArrayDeque<>();

    /**
     * The camera draws one image into the surface, if an image reader gave it.
     */
    static void fill(Surface surface) {
        // Only a ShadowNativeSurface can name the ImageReader that made it; any other surface gets
        // nothing drawn.
        Object shadow = Shadow.extract(surface);
        ImageReader reader = shadow instanceof ShadowNativeSurface
                ? ReflectionHelpers.callInstanceMethod(shadow, "getContainerImageReader") : null;
        if (reader == null) {
            return;
        }
        HostImageReader host = Shadow.extract(reader);
        if (host.images.size() >= reader.getMaxImages()) {
            return; // a full reader has no buffer to draw into: the frame is dropped
        }
        int width = reader.getWidth();
        int height = reader.getHeight();
        // A JPEG image has one plane of compressed bytes with strides 0, and it reports the
        // reader's size, not the picture's 640x480.
        if (reader.getImageFormat() == ImageFormat.JPEG) {
            host.images.add(new HostImage(ImageFormat.JPEG, width, height, new HostPlane(HostCamera.picture(), 0, 0)));
        } else {
            // YUV planes: Y is full size with row stride width, and U and V are a quarter each
            // with row stride width/2, all with pixel stride 1; a 640x480 reader gives 307200,
            // 76800 and 76800 bytes.
            host.images.add(new HostImage(ImageFormat.YUV_420_888, width, height,
                    new HostPlane(filled(width * height, HostCamera.Y), width, 1),
                    new HostPlane(filled(width * height / 4, HostCamera.U), width / 2, 1),
                    new HostPlane(filled(width * height / 4, HostCamera.V), width / 2, 1)));
        }
        // Calling the reader's native-event entry with a weak reference to it makes the reader
        // notify its listener, as a frame from a real camera would.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Null when nothing is queued.
     */
    @Implementation
    protected Image acquireNextImage() {
        return images.poll();
    }

    /**
     * Closes and drops all but the newest image, then returns that one, or null if the queue is
     * empty: with A, B, C queued, A and B are closed and C is returned.
     */
    @Implementation
    protected Image acquireLatestImage() {
        while (images.size() > 1) {
            images.poll().close();
        }
        return images.poll();
    }

    /**
     * ByteBuffer.wrap shares the array, and each getBuffer call returns the same buffer, so
     * reading it moves its position for later readers.
     */
    private static class HostPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        HostPlane(byte[] bytes, int rowStride, int pixelStride) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    private static class HostImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final Plane[] planes;

        HostImage(int format, int width, int height, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Closing frees nothing, and the planes stay readable.
         */
        @Override
        public void close() {
        }
    }
}
