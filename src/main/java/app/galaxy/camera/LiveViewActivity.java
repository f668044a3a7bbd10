/*
 * Camera1 live view that shows the preview on a SurfaceView. It reports PREPARED once the surface
 * exists and keeps its holder until the surface is destroyed; showPreview moves the camera's
 * preview there, or restarts it on its current display when there is no surface.
 */
package app.galaxy.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.storage.Logger;

import java.io.IOException;

/**
 * The Camera1 live view. While it shows, the camera's preview goes to its surface; a hidden one
 * leaves the preview where it is.
 */
public class LiveViewActivity extends LiveView implements SurfaceHolder.Callback {
    static LiveViewActivity current;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which for a hidden view already sends PREPARED.
        current = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    View createPreviewView() {
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        return view;
    }

    void showPreview(Camera camera) {
        try {
            if (holder != null) {
                // The preview is stopped before the display changes, then restarted on the new
                // surface.
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (IOException e) {
            Logger.logException("LiveViewActivity.showPreview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        sendPrepared();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced current, so only this one is cleared.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
