/*
 * Streams the phone's microphone to the watch. The constructor starts the recording thread at
 * once; record reads chunks of the minimum buffer size and passes a copy of each to the listener
 * until release clears running or a read fails. Whatever ends it, including a failure to start,
 * the recorder is released and onFinished is called, all on the recording thread.
 */
package app.galaxy.camera;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.storage.Logger;

import java.util.Arrays;

/**
 * Streams the phone's microphone to the watch: records 16 kHz mono 16-bit PCM on its own thread
 * and hands each chunk to the listener, which calls onFinished once recording stops.
 */
public class SoundPlayer {
    private static final int SAMPLE_RATE = 16000;

    public interface SoundListener {
        void onAudioData(byte[] data);

        void onFinished();
    }

    private final SoundListener listener;
    /**
     * Volatile so the recording thread sees the change made by release on another thread.
     */
    private volatile boolean running = true;
    private final Thread thread;

    SoundPlayer(SoundListener listener) {
        this.listener = listener;
        thread = new Thread(this::record, "SoundPlayer");
        thread.start();
    }

    @SuppressLint("MissingPermission")
    private void record() {
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            final byte[] buffer = new byte[bufferSize];
            while (running) {
                final int read = audioRecord.read(buffer, 0, buffer.length);
                // A negative count is an error code, so recording ends there.
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    // A copy of just the bytes read, because the buffer is reused by the next
                    // read.
                    listener.onAudioData(Arrays.copyOf(buffer, read));
                }
            }
        } catch (RuntimeException e) {
            Logger.logException("SoundPlayer", e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
            // In finally, so the listener hears of the end after an exception too.
            listener.onFinished();
        }
    }

    /**
     * Stops recording; onFinished follows from the recording thread.
     */
    public void release() {
        // Checked only once the current read returns, so recording can run on for up to one more
        // buffer.
        running = false;
    }
}
