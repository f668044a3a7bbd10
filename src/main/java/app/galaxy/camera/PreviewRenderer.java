package app.galaxy.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

/**
 * Turns the Camera2 session's YUV_420_888 frames into bitmaps for the watch with the yuv2rgb
 * RenderScript kernel. Each frame is scaled to cover the display area and handed to onFrame.
 */
public class PreviewRenderer {
    public interface PreviewRendererListener {
        void onFrame(Bitmap bitmap);
    }

    final Size previewSize;
    final Size displaySize;
    final PreviewRendererListener listener;
    private RenderScript renderScript;
    private Allocation input;
    private Allocation output;
    private YuvToRgbScript script;
    private Bitmap frame;

    public PreviewRenderer(Context context, Size previewSize, Size displaySize, PreviewRendererListener listener) {
        this(previewSize, displaySize, listener);
        renderScript = RenderScript.create(context);
        script = new YuvToRgbScript(renderScript);
        Type.Builder yuvType = new Type.Builder(renderScript, Element.YUV(renderScript))
                .setX(previewSize.getWidth()).setY(previewSize.getHeight()).setYuvFormat(ImageFormat.YUV_420_888);
        input = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        Type.Builder rgbType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(previewSize.getWidth()).setY(previewSize.getHeight());
        output = Allocation.createTyped(renderScript, rgbType.create(), Allocation.USAGE_SCRIPT);
        frame = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
        script.setInputAllocation(input);
        input.setOnBufferAvailableListener(allocation -> {
            allocation.ioReceive();
            script.runConvert(output);
            output.copyTo(frame);
            deliver(frame);
        });
    }

    /**
     * For a renderer that converts in its own way.
     */
    PreviewRenderer(Size previewSize, Size displaySize, PreviewRendererListener listener) {
        this.previewSize = previewSize;
        this.displaySize = displaySize;
        this.listener = listener;
    }

    /**
     * The size that covers the display area with the frame's aspect ratio: a 1440x1080 frame on a
     * 360x360 area gives 480x360.
     */
    Size coverSize(int width, int height) {
        float scale = Math.max(displaySize.getWidth() / (float) width, displaySize.getHeight() / (float) height);
        return new Size(Math.round(width * scale), Math.round(height * scale));
    }

    void deliver(Bitmap bitmap) {
        Size size = coverSize(bitmap.getWidth(), bitmap.getHeight());
        listener.onFrame(Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true));
    }

    public Surface getInputSurface() {
        return input.getSurface();
    }

    public void release() {
        input.destroy();
        output.destroy();
        script.destroy();
        renderScript.destroy();
    }
}
