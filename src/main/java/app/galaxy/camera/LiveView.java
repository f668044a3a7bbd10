/*
 * Base activity for both live view screens. onCreate reads the hidden extra and registers one
 * receiver for the stop request and the recording state broadcasts. A hidden view makes its window
 * ignore touches, sends PREPARED and shows no content; a shown one puts the subclass's preview
 * view behind the stop and pause buttons, whose clicks are broadcast. onDestroy unregisters the
 * receiver and broadcasts CLOSED with the hidden flag.
 */
package app.galaxy.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * What both live view screens share. A hidden one shows nothing and only gives the app the
 * foreground that camera, recorder and microphone need on Android R and later; it reports
 * PREPARED at once, a shown one once its preview view can show preview. The stop and
 * pause/resume buttons follow the recording broadcasts.
 */
abstract class LiveView extends Activity {
    public static final String ACTION_STOP_LIVE_VIEW = "ACTION_STOP_LIVE_VIEW";
    boolean hidden;
    private boolean paused;
    private Button stopButton;
    private Button pauseButton;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into "null", so the switch never throws on an
            // intent without one.
            switch (String.valueOf(intent.getAction())) {
                case ACTION_STOP_LIVE_VIEW:
                    // A stop sent with onlyIfHidden set closes only a hidden view; without it any
                    // live view closes.
                    if (hidden || !intent.getBooleanExtra("onlyIfHidden", false)) {
                        finish();
                    }
                    break;
                case "INTENT_ACTION_RECORD_RECORD":
                    showButtons(true, false);
                    break;
                case "INTENT_ACTION_RECORD_PAUSE":
                    showButtons(true, true);
                    break;
                case "INTENT_ACTION_RECORD_STOP":
                    showButtons(false, false);
                    break;
            }
        }
    };

    /**
     * The view that shows the camera's preview.
     */
    abstract View createPreviewView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidden = getIntent().getBooleanExtra("hidden", false);
        IntentFilter filter = new IntentFilter(ACTION_STOP_LIVE_VIEW);
        filter.addAction("INTENT_ACTION_RECORD_RECORD");
        filter.addAction("INTENT_ACTION_RECORD_PAUSE");
        filter.addAction("INTENT_ACTION_RECORD_STOP");
        // From Android 13 a receiver registered at run time must state whether it is exported; not
        // exported, it gets only broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        if (hidden) {
            // Touches pass through the invisible window to whatever lies beneath it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            sendPrepared();
            // Returning here leaves both buttons null, which is why showButtons checks hidden
            // before touching them.
            return;
        }
        setContentView(R.layout.live_view);
        ((FrameLayout) findViewById(R.id.liveView)).addView(createPreviewView(), 0);
        stopButton = findViewById(R.id.stopButton);
        pauseButton = findViewById(R.id.pauseButton);
        stopButton.setOnClickListener(v -> sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_BTN_STOP")));
        // The label sent depends on the last state broadcast: resume while paused, pause
        // otherwise.
        pauseButton.setOnClickListener(v -> sendBroadcast(new Intent(paused
                ? "INTENT_ACTION_LIVEVIEW_BTN_RESUME" : "INTENT_ACTION_LIVEVIEW_BTN_PAUSE")));
    }

    void sendPrepared() {
        sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_PREPARED"));
    }

    private void showButtons(boolean recording, boolean paused) {
        // Kept even when hidden, so the state stays in step with the broadcasts.
        this.paused = paused;
        if (hidden) {
            return;
        }
        stopButton.setVisibility(recording ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(recording ? View.VISIBLE : View.GONE);
        pauseButton.setText(paused ? R.string.resume : R.string.pause);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // The extra lets receivers tell which kind of view closed.
        sendBroadcast(new Intent("INTENT_ACTION_LIVEVIEW_CLOSED").putExtra("hidden", hidden));
        super.onDestroy();
    }
}
