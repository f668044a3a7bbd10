package app.galaxy.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A PreviewRenderer for phones whose RenderScript fails: frames come through an ImageReader and
 * convert with YuvToBitmapTask, which takes NV21 (the Y plane, then V,U interleaved).
 */
public class FallbackPreviewRenderer extends PreviewRenderer {
    private final ImageReader imageReader;
    private boolean converting;

    public FallbackPreviewRenderer(Context context, Size previewSize, Size displaySize, PreviewRendererListener listener) {
        super(previewSize, displaySize, listener);
        imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireLatestImage()) {
                // A frame that comes while the last one is still converting is dropped.
                if (image != null && !converting) {
                    render(toNv21(image));
                }
            }
        }, null);
    }

    void render(byte[] nv21) {
        converting = true;
        Size size = coverSize(previewSize.getWidth(), previewSize.getHeight());
        YuvToBitmapTask task = new YuvToBitmapTask(nv21, size.getWidth(), size.getHeight(),
                previewSize.getWidth(), previewSize.getHeight(), size.getWidth(), size.getHeight(), 0, 0);
        task.setCallback(bitmap -> {
            converting = false;
            listener.onFrame(bitmap);
        });
        task.execute();
    }

    /**
     * Copies the planes row by row, so row and pixel strides of any size are read right.
     */
    private static byte[] toNv21(Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final byte[] nv21 = new byte[width * height * 3 / 2];
        final Image.Plane[] planes = image.getPlanes();
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[pos++] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[pos++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[pos++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return nv21;
    }

    @Override
    public Surface getInputSurface() {
        return imageReader.getSurface();
    }

    @Override
    public void release() {
        imageReader.close();
    }
}
