/*
 * Captures 16 kHz mono microphone audio on a daemon thread and halves each 320-sample frame to 160
 * samples. At most 800 of those samples are kept until a caller drains them. start opens the
 * recorder with echo cancellation and noise suppression when the device offers them, then hands
 * the recorder to the worker. read copies and clears the buffer under the object's lock, and close
 * stops the worker and frees everything. A capture error is remembered and raised by the next
 * read.
 */
package local.lineage2.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/** Bounded Android microphone input. */
public final class VoiceInput {
    private static final int RATE = 16000;
    private static final int MAX = 800;
    private final short[] ring = new short[MAX];
    private AudioRecord recorder;
    private AcousticEchoCanceler echo;
    private NoiseSuppressor noise;
    private Thread worker;
    private volatile boolean running;
    private volatile boolean failed;
    /**
     * Guarded by the object's lock, since the worker writes them while read and close reset them.
     */
    private int head;
    private int count;

    public void start() {
        if (running) return;
        int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException("Voice input unavailable");
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, 1280 * 2));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Voice input unavailable");
            }
            if (AcousticEchoCanceler.isAvailable()) {
                echo = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echo != null) echo.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                noise = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noise != null) noise.setEnabled(true);
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Voice input denied");
            }
            running = true;
            failed = false;
            // The worker keeps its own reference, because close nulls the field before the thread
            // has finished.
            final AudioRecord owned = recorder;
            worker = new Thread(new Runnable() {
                @Override public void run() { capture(owned); }
            }, "L2 voice microphone");
            worker.setDaemon(true);
            worker.start();
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    private void capture(AudioRecord owned) {
        short[] input = new short[320];
        try {
            while (running) {
                int read = owned.read(input, 0, input.length, AudioRecord.READ_BLOCKING);
                if (read < 0) {
                    // An error is recorded only while still running, so a read that fails because
                    // close stopped the recorder is not reported.
                    failed = running;
                    return;
                }
                synchronized (this) {
                    // A short read drops the whole frame rather than storing part of it.
                    if (read != input.length) continue;
                    // When the next frame would not fit, all buffered samples are dropped. With
                    // 720 held, 720 + 160 = 880 exceeds 800, so the frame is written from index 0
                    // and count becomes 160.
                    if (count + 160 > ring.length) {
                        count = 0;
                        head = 0;
                    }
                    // Averages each pair of samples, halving the rate.
                    for (int index = 0; index < 320; index += 2) {
                        ring[(head + count + index / 2) % ring.length] =
                                (short) ((input[index] + input[index + 1]) / 2);
                    }
                    count += 160;
                }
            }
        } catch (RuntimeException e) {
            failed = running;
        }
    }

    /**
     * Drains all buffered samples oldest first and empties the buffer; with nothing captured it
     * returns an empty array.
     */
    public synchronized short[] read() {
        if (failed) throw new IllegalStateException("Voice input interrupted");
        short[] output = new short[count];
        for (int offset = 0; offset < count; offset++) {
            output[offset] = ring[(head + offset) % ring.length];
        }
        count = 0;
        head = 0;
        return output;
    }

    public void close() {
        // Clearing running first lets the worker loop end. Stopping the recorder lets a blocked
        // read return before the join waits up to 500 ms.
        running = false;
        AudioRecord owned = recorder;
        recorder = null;
        if (owned != null) {
            try {
                owned.stop();
            } catch (RuntimeException ignored) {
            }
        }
        Thread thread = worker;
        if (thread != null) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        if (echo != null) {
            echo.release();
            echo = null;
        }
        if (noise != null) {
            noise.release();
            noise = null;
        }
        if (owned != null) owned.release();
        synchronized (this) {
            count = 0;
            head = 0;
        }
    }
}
