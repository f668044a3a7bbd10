package app.galaxy.camera;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The Camera2 live view: the capture session draws to the surface it gives, filling or fitting
 * the screen.
 */
public class LiveViewActivity2 extends LiveView implements TextureView.SurfaceTextureListener {
    static LiveViewActivity2 current;
    private TextureView textureView;
    private Size previewSize;
    private boolean fill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        current = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    View createPreviewView() {
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    /**
     * Null while there is nothing to draw to: hidden, or before the view's texture is ready.
     */
    Surface createSurface(Size size, boolean fullScreen) {
        if (textureView == null || !textureView.isAvailable()) {
            return null;
        }
        textureView.getSurfaceTexture().setDefaultBufferSize(size.getWidth(), size.getHeight());
        previewSize = size;
        setFillMode(fullScreen);
        return new Surface(textureView.getSurfaceTexture());
    }

    /**
     * Sizes the preview to fill the screen, cropping, or to fit inside it. The camera's
     * landscape frames stand upright on a portrait screen.
     */
    void setFillMode(boolean fill) {
        this.fill = fill;
        View parent = (View) (textureView == null ? null : textureView.getParent());
        if (previewSize == null || parent == null || parent.getWidth() == 0) {
            return;
        }
        int width = parent.getWidth();
        int height = parent.getHeight();
        boolean portrait = height > width;
        float frameWidth = portrait ? previewSize.getHeight() : previewSize.getWidth();
        float frameHeight = portrait ? previewSize.getWidth() : previewSize.getHeight();
        float scale = fill ? Math.max(width / frameWidth, height / frameHeight)
                : Math.min(width / frameWidth, height / frameHeight);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(frameWidth * scale),
                Math.round(frameHeight * scale), Gravity.CENTER));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        sendPrepared();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setFillMode(fill);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
