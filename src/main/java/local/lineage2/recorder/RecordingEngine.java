/*
 * Records the projected screen, plus game sound and optionally the microphone, into MP4 files
 * published through MediaStore. start() picks an encoder, fits size and bitrate to it, then starts
 * one thread that drains encoded video and, if audio opened, one that reads PCM, mixes and encodes
 * it to AAC. Both threads hand samples to the shared Output, which locks itself, waits for the
 * needed formats and a key frame, then writes and rotates parts. setPaused shifts both tracks'
 * timestamps by the paused time, and stop() must run last to end the streams, join the threads and
 * publish the final part.
 */
package local.lineage2.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** MediaProjection -> HEVC/AVC + AAC -> MP4 segments in MediaStore. */
final class RecordingEngine {

    /**
     * Callbacks raised from the video thread: onFailure only while still running, onLowStorage at
     * most once per recording.
     */
    interface Listener {
        void onFailure(String reason);
        void onLowStorage();
    }

    private static final String TAG = "L2Record";
    /**
     * Bits per pixel per frame for quality 0, 1 and 2; bitrate() clamps the quality into this
     * range.
     */
    private static final double BITS_PER_PIXEL[] = { 0.060, 0.100, 0.160 };
    /**
     * A part is rotated at its next key frame once it reaches 3.9e9 bytes, which keeps each file
     * below 4 GiB.
     */
    private static final long PART_LIMIT = 3_900_000_000L;
    /**
     * 300 MiB; start() refuses to begin below this, and drainVideo warns once when free space
     * drops below it.
     */
    private static final long LOW_SPACE = 300L * 1024 * 1024;
    /**
     * Sample rate in Hz and the number of frames read per audio pass.
     */
    private static final int RATE = 48000, CHUNK = 1024;

    private final Context context;
    private final MediaProjection projection;
    private final ScreenRecorder.Config config;
    private final Listener listener;
    private final int dpi;
    private final boolean audioWanted;

    /**
     * Start as the screen size from the constructor; chooseSize and bitrate() may lower them to
     * what the encoder accepts.
     */
    private int width, height, fps, bitrate;
    private String mime;

    private MediaCodec video, aac;
    private AudioRecord game, mic;
    private Surface input;
    private VirtualDisplay display;
    private Thread videoThread, audioThread;
    /**
     * Shared by the video thread, the audio thread and stop(); every access that changes its state
     * locks on it.
     */
    private final Output out = new Output();

    private volatile boolean running;
    private volatile boolean stopped;
    private volatile boolean paused;
    private volatile boolean audioAnchor = true; // re-anchor audio timestamps on the next buffer
    /**
     * Microsecond nanoTime clock value at pause; setPaused adds the gap to out.offsetUs on resume.
     */
    private long pausedAtUs;
    /**
     * elapsedRealtime of the last key frame request, used to throttle requests to one per 500 ms.
     */
    private long lastSyncRequest;

    RecordingEngine(Context context, MediaProjection projection, ScreenRecorder.Config config,
                    int width, int height, int dpi, boolean audioWanted, Listener listener) {
        this.context = context.getApplicationContext();
        this.projection = projection;
        this.config = config;
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.audioWanted = audioWanted;
    }

    void start() throws Exception {
        // A negative free-space value is treated as unknown, so the check is skipped.
        if (ScreenRecorder.freeBytes() >= 0 && ScreenRecorder.freeBytes() < LOW_SPACE)
            throw new IllegalStateException("low-space");
        fps = config.fps;

        // mime starts as HEVC, but if HEVC was not requested or no usable HEVC encoder exists,
        // encoder is null and both are switched to AVC.
        MediaCodecInfo encoder = config.hevc ? pick(MediaFormat.MIMETYPE_VIDEO_HEVC) : null;
        mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
        if (encoder == null) {
            encoder = pick(MediaFormat.MIMETYPE_VIDEO_AVC);
            mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        // caps stays null when no encoder was found; chooseSize, the bitrate clamp and videoFormat
        // then skip all capability checks.
        MediaCodecInfo.CodecCapabilities caps =
                encoder == null ? null : encoder.getCapabilitiesForType(mime);

        chooseSize(caps);
        bitrate = bitrate(width, height, fps, config.quality,
                MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime));
        if (caps != null && caps.getVideoCapabilities() != null) {
            Range<Integer> range = caps.getVideoCapabilities().getBitrateRange();
            // Clamps the computed bitrate into the encoder's supported range, so a device limit
            // wins over the formula.
            bitrate = Math.max(range.getLower(), Math.min(range.getUpper(), bitrate));
        }

        // A named encoder is used when pick found one; otherwise the platform chooses one for the
        // MIME type.
        video = encoder != null
                ? MediaCodec.createByCodecName(encoder.getName())
                : MediaCodec.createEncoderByType(mime);
        try {
            // Some encoders reject the explicit profile; the codec must be reset before it can be
            // configured again without it.
            video.configure(videoFormat(caps, true), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            // Retry without the explicit codec profile.
            video.reset();
            video.configure(videoFormat(caps, false), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        // The input surface can only be created between configure and start; it is later given to
        // the virtual display.
        input = video.createInputSurface();
        video.start();

        if (audioWanted) openAudio();
        // When true, Output will not open a file until the AAC format is known, so video waits for
        // audio to start.
        out.audioExpected = aac != null;

        out.stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        // The virtual display renders straight into the encoder's input surface at the chosen size
        // and density.
        display = projection.createVirtualDisplay("L2Sphere recording", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, input, null, null);

        // Builds a status line such as "1920×1080 · 60 fps · 6.1 Mbit/s · H.265 · game+mic"; the
        // audio suffix is left out when no AAC encoder runs.
        ScreenRecorder.setDetails(width + "×" + height + " · " + fps + " fps · "
                + String.format(Locale.US, "%.1f", bitrate / 1_000_000.0) + " Mbit/s · "
                + (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? "H.265" : "H.264")
                + (aac == null ? "" : (mic != null && game != null
                ? " · game+mic" : mic != null ? " · mic" : " · game")));
        // running must be set before the threads start, since both loops exit as soon as it is
        // false.
        running = true;
        videoThread = new Thread(new Runnable() {
            @Override public void run() { drainVideo(); }
        }, "L2 record video");
        videoThread.start();
        if (aac != null) {
            audioThread = new Thread(new Runnable() {
                @Override public void run() { pumpAudio(); }
            }, "L2 record audio");
            audioThread.start();
        }
    }

    /**
     * Pixels per second times the quality factor, reduced 25 % above 30 fps and 35 % for HEVC,
     * then held between 1.5 and 60 Mbit/s. Example: 1920×1080 at 60 fps, quality 1: 12,441,600,
     * then 9,331,200, then 6,065,280 bit/s with HEVC.
     */
    static int bitrate(int width, int height, int fps, int quality, boolean hevc) {
        double rate = width * (double) height * fps * BITS_PER_PIXEL[Math.max(0, Math.min(2, quality))];
        if (fps > 30) rate *= 0.75;
        if (hevc) rate *= 0.65;
        return (int) Math.max(1_500_000, Math.min(60_000_000, rate));
    }

    /**
     * Builds the encoder format from the current fields; profile=false gives the retry format with
     * no KEY_PROFILE.
     */
    private MediaFormat videoFormat(MediaCodecInfo.CodecCapabilities caps, boolean profile) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Caps the encoder's intake at fps even if the display produces frames faster.
        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
        // Key frames every 2 seconds, which bounds how far a part rotation or a new file waits for
        // one.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        if (caps != null && caps.getEncoderCapabilities() != null
                && caps.getEncoderCapabilities()
                .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }
        // The profile (HEVC Main or AVC High) is set only if the encoder lists it among its
        // profile levels.
        if (profile && caps != null) {
            int wanted = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)
                    ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
                    : MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            for (MediaCodecInfo.CodecProfileLevel item : caps.profileLevels)
                if (item.profile == wanted) {
                    format.setInteger(MediaFormat.KEY_PROFILE, wanted);
                    break;
                }
        }
        return format;
    }

    /**
     * Returns the first hardware encoder for the MIME type in list order. Software or
     * non-accelerated encoders are only kept as a fallback, and only for AVC, so HEVC without
     * hardware returns null.
     */
    private static MediaCodecInfo pick(String mime) {
        MediaCodecInfo fallback = null;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                if (!codec.isHardwareAccelerated() || codec.isSoftwareOnly()) {
                    if (fallback == null && mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC))
                        fallback = codec; // software H.264 only, never software H.265
                    // Stops scanning this codec's types and moves to the next codec.
                    break;
                }
                return codec;
            }
        }
        return fallback;
    }

    /**
     * Scales so the short side matches config.shortSide when that is smaller than the screen, then
     * shrinks by 10 % per try until the encoder accepts size and rate. Example: shortSide 1080 on
     * 1440×3200 gives scale 0.75 and 1080×2400.
     */
    private void chooseSize(MediaCodecInfo.CodecCapabilities caps) {
        int screenShort = Math.min(width, height);
        double scale = config.shortSide > 0 && config.shortSide < screenShort
                ? config.shortSide / (double) screenShort : 1.0;
        MediaCodecInfo.VideoCapabilities vc = caps == null ? null : caps.getVideoCapabilities();
        int nextWidth = width, nextHeight = height;
        // If 16 tries fail above 30 fps, fps drops to 30 and scaling restarts at 1.0; if all tries
        // still fail, the last size tried is kept.
        for (int i = 0; i < 16; i++) {
            nextWidth = align(width * scale);
            nextHeight = align(height * scale);
            if (vc == null || vc.areSizeAndRateSupported(nextWidth, nextHeight, fps)) break;
            if (i == 15 && fps > 30) { fps = 30; scale = 1.0; i = 0; continue; }
            scale *= 0.90;
        }
        width = nextWidth;
        height = nextHeight;
    }

    /**
     * Rounds to the nearest multiple of 16, with 16 as the minimum; e.g. 1013.4 becomes 1008.
     */
    private static int align(double value) {
        return Math.max(16, (int) Math.round(value / 16.0) * 16);
    }

    private void openAudio() {
        // At least 38,400 bytes, which is 200 ms of 48 kHz 16-bit stereo.
        int minGame = Math.max(AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2, 38400);
        try {
            // Captures only playback from this app's own UID with game, media or unknown usage.
            AudioPlaybackCaptureConfiguration capture =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .addMatchingUid(android.os.Process.myUid()).build();
            game = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
                    .setBufferSizeInBytes(minGame).setAudioPlaybackCaptureConfig(capture).build();
            // A recorder that failed to initialize is released so game stays null and the pump
            // reads the microphone alone.
            if (game.getState() != AudioRecord.STATE_INITIALIZED) { game.release(); game = null; }
        } catch (Exception e) {
            Log.w(TAG, "game sound capture unavailable", e);
            game = null;
        }
        if (game == null) ScreenRecorder.setNote("no-game-audio");

        // Microphone capture only for AUDIO_GAME_MIC; VOICE_COMMUNICATION is tried first and plain
        // MIC is the fallback.
        if (config.audio == ScreenRecorder.AUDIO_GAME_MIC) {
            mic = microphone(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            if (mic == null) mic = microphone(MediaRecorder.AudioSource.MIC);
            if (mic == null) ScreenRecorder.setNote("no-microphone");
        }
        // Without any source no AAC encoder is made, so aac stays null and no audio thread runs.
        if (game == null && mic == null) return;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 2);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE,
                    config.quality == 0 ? 96000 : config.quality == 1 ? 128000 : 192000);
            // 16,384 bytes, four times one 1024-frame stereo chunk of 4096 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK * 4 * 4);
            aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            aac.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aac.start();
            if (game != null) game.startRecording();
            if (mic != null) mic.startRecording();
        } catch (Exception e) {
            Log.w(TAG, "audio encoder unavailable", e);
            // Any failure here drops all audio, including recorders already opened, so the
            // recording continues as video only.
            releaseAudio();
            ScreenRecorder.setNote("no-audio");
        }
    }

    /**
     * Opens a mono 48 kHz recorder with at least 19,200 bytes of buffer (200 ms); returns null if
     * it fails to build or initialize.
     */
    private static AudioRecord microphone(int source) {
        try {
            int min = Math.max(AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, 19200);
            AudioRecord record = new AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, min);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
            record.release();
        } catch (Exception e) {
            Log.w(TAG, "microphone source " + source + " unavailable", e);
        }
        return null;
    }

    /**
     * Runs on the audio thread until running is false, then ends the AAC stream and drains it. Any
     * read or encoder error stops audio for the rest of the recording.
     */
    private void pumpAudio() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // stereo holds interleaved samples for one chunk; mono holds microphone samples.
        short[] stereo = new short[CHUNK * 2], mono = new short[CHUNK];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // nextPtsUs is the anchor time and anchoredFrames counts frames fed since it, so
        // timestamps advance by sample count rather than by wall clock.
        long nextPtsUs = 0, anchoredFrames = 0;
        try {
            while (running) {
                int frames;
                if (game != null) {
                    frames = game.read(stereo, 0, stereo.length, AudioRecord.READ_BLOCKING);
                    if (frames <= 0) { if (frames < 0) throw new IllegalStateException("game sound read " + frames); continue; }
                    // The read returns a count of shorts; two shorts make one stereo frame.
                    frames /= 2;
                    // Mix whatever microphone samples are ready into both channels.
                    if (mic != null) {
                        // A non-blocking read takes only what is ready, up to the game frame
                        // count, so the mic never delays game audio; missing mic samples leave
                        // game audio unmixed.
                        int micFrames = mic.read(mono, 0, frames, AudioRecord.READ_NON_BLOCKING);
                        for (int i = 0; i < micFrames; i++) {
                            int s = stereo[i * 2] + mono[i];
                            // Sums are clamped to the 16-bit range instead of wrapping.
                            stereo[i * 2] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
                            s = stereo[i * 2 + 1] + mono[i];
                            stereo[i * 2 + 1] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
                        }
                    }
                } else {
                    // Without game capture, the blocking mic read paces the loop and each mono
                    // sample is copied to both channels.
                    frames = mic.read(mono, 0, CHUNK, AudioRecord.READ_BLOCKING);
                    if (frames <= 0) { if (frames < 0) throw new IllegalStateException("microphone read " + frames); continue; }
                    for (int i = 0; i < frames; i++) {
                        stereo[i * 2] = mono[i];
                        stereo[i * 2 + 1] = mono[i];
                    }
                }
                // Audio is still read while paused so the recorders don't back up, but nothing is
                // fed; output already queued is still drained.
                if (paused) {
                    audioAnchor = true; // re-anchor timestamps once recording resumes
                    drainAudio(info, false);
                    continue;
                }
                long captureUs = System.nanoTime() / 1000L;
                // One full 1024-frame chunk lasts 21,333 µs.
                long durationUs = frames * 1_000_000L / RATE;
                // Example: 48,000 frames after the anchor, the expected time is the anchor plus
                // exactly one second.
                long expectedPtsUs = nextPtsUs + anchoredFrames * 1_000_000L / RATE;
                // Re-anchor to the capture clock when the sample count drifts by more than 80 ms.
                if (audioAnchor || Math.abs(expectedPtsUs - (captureUs - durationUs)) > 80_000) {
                    audioAnchor = false;
                    // The anchor is the capture time minus the chunk's length, taking the chunk's
                    // first sample as captured that long before the read returned.
                    nextPtsUs = captureUs - durationUs;
                    expectedPtsUs = nextPtsUs;
                    anchoredFrames = 0;
                }
                anchoredFrames += frames;
                feed(stereo, frames * 2, expectedPtsUs);
                drainAudio(info, false);
            }
            // The end-of-stream buffer is queued only after the loop ends, and the final drain
            // waits for it.
            queueAudioEnd();
            drainAudio(info, true);
        } catch (Exception e) {
            Log.w(TAG, "audio stopped", e);
            // Clearing audioExpected under the Output lock lets writeVideo open files without
            // waiting for an audio format.
            synchronized (out) { out.audioExpected = false; }
            ScreenRecorder.setNote("no-audio");
        }
    }

    /**
     * Splits the samples across as many AAC input buffers as needed, with each buffer's timestamp
     * moved forward by the frames already queued. Stops early once running is false.
     */
    private void feed(short[] stereo, int shorts, long firstPtsUs) {
        int done = 0;
        while (done < shorts && running) {
            int input = aac.dequeueInputBuffer(10_000);
            if (input < 0) continue;
            ByteBuffer buffer = aac.getInputBuffer(input);
            ((Buffer) buffer).clear();
            int count = Math.min(shorts - done, buffer.remaining() / 2);
            // PCM is written in native byte order through a short view of the buffer.
            buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(stereo, done, count);
            long pts = firstPtsUs + (done / 2) * 1_000_000L / RATE;
            aac.queueInputBuffer(input, 0, count * 2, pts, 0);
            done += count;
        }
    }

    private void queueAudioEnd() {
        // Tries for about half a second (50 waits of 10 ms); if no input buffer frees up, no
        // end-of-stream is queued.
        for (int retry = 0; retry < 50; retry++) {
            int input = aac.dequeueInputBuffer(10_000);
            if (input < 0) continue;
            aac.queueInputBuffer(input, 0, 0, System.nanoTime() / 1000L,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
    }

    /**
     * With draining false, returns as soon as no output is ready. With draining true, waits up to
     * one second for output until the end-of-stream buffer arrives.
     */
    private void drainAudio(MediaCodec.BufferInfo info, boolean draining) {
        long deadline = SystemClock.elapsedRealtime() + 1000;
        while (true) {
            int output = aac.dequeueOutputBuffer(info, draining ? 10_000 : 0);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER && draining
                    && SystemClock.elapsedRealtime() <= deadline) continue;
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format must reach Output before any file opens, since the audio track is
                // added from it.
                out.setAudioFormat(aac.getOutputFormat());
                continue;
            }
            if (output < 0) continue;
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Codec config buffers are skipped because the muxer takes that data from the track
            // format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                out.writeAudio(aac.getOutputBuffer(output), info);
            aac.releaseOutputBuffer(output, false);
            if (end) return;
        }
    }

    /**
     * Runs on the video thread and writes encoded frames until end-of-stream, or until 1.5 s
     * without output after stop. It also checks free space every 5 seconds while running.
     */
    private void drainVideo() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long deadline = 0, nextCheck = 0;
        boolean warned = false;
        try {
            while (true) {
                int output = video.dequeueOutputBuffer(info, 20_000);
                // The deadline is set once, on the first pass after running becomes false.
                if (!running && deadline == 0) deadline = SystemClock.elapsedRealtime() + 1500;
                if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (deadline != 0 && SystemClock.elapsedRealtime() > deadline) break;
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    out.setVideoFormat(video.getOutputFormat());
                } else if (output >= 0) {
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                        out.writeVideo(video.getOutputBuffer(output), info);
                    video.releaseOutputBuffer(output, false);
                    if (end) break;
                }
                long now = SystemClock.elapsedRealtime();
                if (running && now >= nextCheck) {
                    nextCheck = now + 5000;
                    long free = ScreenRecorder.freeBytes();
                    if (!warned && free >= 0 && free < LOW_SPACE) {
                        warned = true;
                        listener.onLowStorage();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "video stopped", e);
            // Errors after stop has begun are only logged, not reported as failures.
            if (running) listener.onFailure(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Asks the encoder for a sync frame, at most once per 500 ms; errors from the codec are
     * ignored.
     */
    void requestKeyFrame() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastSyncRequest < 500) return;
        lastSyncRequest = now;
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            video.setParameters(params);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Pausing detaches the encoder surface so no frames are produced. Resuming adds the pause
     * length to offsetUs, re-anchors audio and requests a key frame so video restarts cleanly.
     * Calls after stop, before start, or with no change do nothing.
     */
    synchronized void setPaused(boolean value) {
        if (stopped || paused == value || display == null) return;
        long now = System.nanoTime() / 1000L;
        if (value) {
            pausedAtUs = now;
            paused = true;
            display.setSurface(null);
        } else {
            synchronized (out) { out.offsetUs += now - pausedAtUs; }
            paused = false;
            audioAnchor = true;
            display.setSurface(input);
            requestKeyFrame();
        }
    }

    /**
     * Ordered shutdown: end the video input, let the audio thread queue its end and drain, let the
     * video thread drain, then release everything and close the open part. A second call returns
     * the same summary.
     */
    synchronized Summary stop() {
        if (stopped) return out.summary;
        stopped = true;
        running = false;
        try { if (video != null) video.signalEndOfInputStream(); } catch (RuntimeException ignored) { }
        join(audioThread, 1500);
        join(videoThread, 2500);
        if (display != null) { display.release(); display = null; }
        releaseAudio();
        if (video != null) { try { video.stop(); } catch (RuntimeException ignored) { } video.release(); video = null; }
        if (input != null) { input.release(); input = null; }
        synchronized (out) { out.close(); }
        return out.summary;
    }

    /**
     * Each object is stopped, released and nulled; a failing stop does not prevent release.
     */
    private void releaseAudio() {
        if (game != null) { try { game.stop(); } catch (RuntimeException ignored) { } game.release(); game = null; }
        if (mic != null) { try { mic.stop(); } catch (RuntimeException ignored) { } mic.release(); mic = null; }
        if (aac != null) { try { aac.stop(); } catch (RuntimeException ignored) { } aac.release(); aac = null; }
    }

    private static void join(Thread thread, long millis) {
        if (thread == null) return;
        try { thread.join(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour up; 3,725,000 gives "1:02:05", and
     * 125,000 gives "2:05".
     */
    static String clock(long millis) {
        long seconds = millis / 1000L;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * From 1 GiB up shows one decimal in GB, otherwise whole MiB rounded down; 1.5 GiB gives "1.5
     * GB", and 524,288,000 bytes gives "500 MB".
     */
    static String size(long bytes) {
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.1f GB", bytes / 1_073_741_824.0);
        return String.format(Locale.US, "%d MB", bytes >> 20);
    }

    /**
     * Totals for the recording: published parts, bytes written, name and URI of the last published
     * part, and the last muxer error text.
     */
    static final class Summary {
        int parts; long bytes; String lastName = "", lastUri; String error = "";
    }

    /**
     * Owns the current MP4 part and its MediaStore entry. baseUs is the first key frame's time so
     * each part starts near zero, and offsetUs removes paused time from both tracks.
     */
    private final class Output {
        private MediaMuxer muxer;
        private ParcelFileDescriptor file;
        private Uri uri;
        private String name;
        private int part, videoTrack = -1, audioTrack = -1;
        private long baseUs, lastVideo = -1, lastAudio = -1, partBytes;
        private boolean rotateAsked;
        MediaFormat videoFormat, audioFormat;
        String stamp = "";
        final Summary summary = new Summary();
        boolean audioExpected;
        long offsetUs;

        synchronized void setVideoFormat(MediaFormat value) { videoFormat = value; }
        synchronized void setAudioFormat(MediaFormat value) { audioFormat = value; }

        void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) throws Exception {
            synchronized (this) {
                long pts = info.presentationTimeUs - offsetUs;
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                if (muxer == null) {
                    // Nothing is written until the video format, and the audio format when audio
                    // is expected, are known.
                    if (videoFormat == null || (audioExpected && audioFormat == null)) return;
                    // A part must begin on a key frame, so earlier frames are dropped and one is
                    // requested.
                    if (!key) { requestKeyFrame(); return; }
                    open(pts);
                } else if (rotationDue(pts)) {
                    // Rotation waits for a key frame; one request is sent per part so the codec
                    // isn't asked on every frame.
                    if (key) { close(); open(pts); }
                    else if (!rotateAsked) { rotateAsked = true; requestKeyFrame(); }
                }
                pts -= baseUs;
                // Keeps video timestamps strictly increasing: a frame at or before the last one is
                // placed 1 µs after it.
                lastVideo = pts <= lastVideo ? lastVideo + 1 : pts;
                write(videoTrack, buffer, info, lastVideo);
            }
        }

        void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            synchronized (this) {
                if (muxer == null || audioTrack < 0) return;
                long pts = info.presentationTimeUs - offsetUs - baseUs;
                // Audio older than the current part's start is dropped.
                if (pts < 0) return; // older than the current segment's video start
                pts = pts <= lastAudio ? lastAudio + 1 : pts;
                lastAudio = pts;
                write(audioTrack, buffer, info, pts);
            }
        }

        /**
         * Writes a copy of the buffer info with the new timestamp and no end-of-stream flag, and
         * limits the buffer to the sample's bytes.
         */
        private void write(int track, ByteBuffer buffer, MediaCodec.BufferInfo source, long pts) {
            MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
            copy.set(source.offset, source.size, pts,
                    source.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            ((Buffer) buffer).position(source.offset);
            ((Buffer) buffer).limit(source.offset + source.size);
            muxer.writeSampleData(track, buffer, copy);
            partBytes += source.size;
            summary.bytes += source.size;
            ScreenRecorder.addBytes(source.size);
        }

        private boolean rotationDue(long pts) {
            // Rotates at the size limit, or after segmentMinutes of content when that is positive;
            // pts here is already shifted by offsetUs.
            return partBytes >= PART_LIMIT || (config.segmentMinutes > 0
                    && pts - baseUs >= config.segmentMinutes * 60_000_000L);
        }

        private void open(long keyFramePts) throws Exception {
            part++;
            // Part 1 is "L2Sphere <stamp>.mp4"; later parts add " (2)", " (3)" and so on.
            name = "L2Sphere " + stamp + (part > 1 ? " (" + part + ")" : "") + ".mp4";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/L2Sphere");
            // IS_PENDING 1 keeps the entry hidden from other apps until close() clears it.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) throw new IllegalStateException("MediaStore refused the video file");
            file = resolver.openFileDescriptor(uri, "rw");
            muxer = new MediaMuxer(file.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrack = muxer.addTrack(videoFormat);
            // The audio track is added only if its format is known, since tracks can't be added
            // after muxer.start().
            audioTrack = audioExpected && audioFormat != null ? muxer.addTrack(audioFormat) : -1;
            muxer.start();
            baseUs = keyFramePts;
            // Reset per part so timestamp ordering starts fresh in the new file.
            lastVideo = lastAudio = -1;
            partBytes = 0;
            rotateAsked = false;
        }

        /**
         * Finishes the current part: a muxer that stopped cleanly is published by clearing
         * IS_PENDING, otherwise the MediaStore entry is deleted and the error recorded in the
         * summary.
         */
        void close() {
            if (uri == null) return;
            // A part whose open failed before its muxer was built has no muxer and is deleted.
            boolean complete = muxer != null;
            if (muxer != null) {
                try { muxer.stop(); } catch (RuntimeException e) { complete = false; summary.error = "MP4: " + e.getMessage(); }
                try { muxer.release(); } catch (RuntimeException ignored) { }
                muxer = null;
            }
            try { if (file != null) file.close(); } catch (Exception ignored) { }
            file = null;
            ContentResolver resolver = context.getContentResolver();
            try {
                if (complete) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                    summary.parts++;
                    summary.lastName = name;
                    summary.lastUri = uri.toString();
                    ScreenRecorder.partSaved(name, summary.lastUri);
                } else resolver.delete(uri, null, null);
            } catch (RuntimeException e) {
                Log.w(TAG, "publishing " + name + " failed", e);
            }
            // uri is nulled whether or not publishing worked, so a later call returns early.
            uri = null;
        }
    }
}
