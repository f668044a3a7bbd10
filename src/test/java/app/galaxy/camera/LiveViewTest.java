/*
 * Checks what the two live view activities broadcast and how they answer incoming broadcasts,
 * using a receiver on the application context that records every intent it gets. Each test
 * registers the receiver with listen() before building the activity, then reads and empties the
 * record with actions(). A hidden live view announces PREPARED as soon as it is set up, while a
 * shown one waits for its surface and its buttons follow the record broadcasts.
 */
package app.galaxy.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The live view's broadcasts as a processor's receiver sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied by actions(), so seen.get(0) is the
     * first broadcast since the last actions() call.
     */
    private final List<Intent> seen = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter("INTENT_ACTION_LIVEVIEW_PREPARED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_CLOSED");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_STOP");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_PAUSE");
        filter.addAction("INTENT_ACTION_LIVEVIEW_BTN_RESUME");
        // The filter holds only the five live view actions, so the INTENT_ACTION_RECORD_*
        // broadcasts that send() issues are never recorded here.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private List<String> actions() {
        // Without idling, broadcasts still queued on the main looper would not have reached the
        // receiver yet.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : seen) {
            // Strips the shared prefix, for example INTENT_ACTION_LIVEVIEW_BTN_STOP becomes
            // BTN_STOP.
            actions.add(intent.getAction().replace("INTENT_ACTION_LIVEVIEW_", ""));
        }
        // Clearing makes each call report only what arrived since the previous one.
        seen.clear();
        return actions;
    }

    private void send(String action, boolean onlyIfHidden) {
        context.sendBroadcast(new Intent(action).putExtra("onlyIfHidden", onlyIfHidden));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHiddenOneIsPreparedAtOnceAndClosesForAnyStop() {
        listen();
        ActivityController<LiveViewActivity2> controller = Robolectric.buildActivity(LiveViewActivity2.class,
                new Intent(context, LiveViewActivity2.class).putExtra("hidden", true)).setup();
        assertEquals(List.of("PREPARED"), actions());
        assertEquals(controller.get(), LiveViewActivity2.current);
        send(LiveViewActivity2.ACTION_STOP_LIVE_VIEW, true);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // actions() cleared the record after PREPARED and later returns only CLOSED, so this first
        // intent is the CLOSED one, and it carries hidden true.
        assertTrue(seen.get(0).getBooleanExtra("hidden", false));
        assertEquals(List.of("CLOSED"), actions());
        assertEquals(null, LiveViewActivity2.current);
    }

    @Test
    public void aShownOneIsPreparedWithItsSurfaceAndItsButtonsFollowTheRecording() {
        listen();
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class,
                new Intent(context, LiveViewActivity.class)).setup();
        LiveViewActivity liveView = controller.get();
        assertEquals(List.of(), actions());
        // Nothing is prepared until the surface exists, and the test calls the callback itself
        // with a null holder.
        liveView.surfaceCreated(null);
        assertEquals(List.of("PREPARED"), actions());

        Button stop = liveView.findViewById(R.id.stopButton);
        Button pause = liveView.findViewById(R.id.pauseButton);
        assertEquals(View.GONE, stop.getVisibility());
        send("INTENT_ACTION_RECORD_RECORD", false);
        assertEquals(View.VISIBLE, stop.getVisibility());
        // Before any pause broadcast the click is reported as BTN_PAUSE, and only after
        // RECORD_PAUSE does the button read Resume and report BTN_RESUME.
        pause.performClick();
        send("INTENT_ACTION_RECORD_PAUSE", false);
        assertEquals("Resume", pause.getText().toString());
        pause.performClick();
        stop.performClick();
        assertEquals(List.of("BTN_PAUSE", "BTN_RESUME", "BTN_STOP"), actions());
        send("INTENT_ACTION_RECORD_STOP", false);
        assertEquals(View.GONE, pause.getVisibility());

        // A shown live view ignores a stop sent with onlyIfHidden true and finishes only on the
        // one sent with false.
        send(LiveViewActivity.ACTION_STOP_LIVE_VIEW, true);
        assertFalse("only a hidden one closes", liveView.isFinishing());
        send(LiveViewActivity.ACTION_STOP_LIVE_VIEW, false);
        assertTrue(liveView.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(seen.get(0).getBooleanExtra("hidden", true));
    }
}
