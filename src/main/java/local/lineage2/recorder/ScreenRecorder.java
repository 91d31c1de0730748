/*
 * Keeps the static state for one recording at a time. start clamps the parameters into a Config,
 * resets the counters and opens RecordConsentActivity. RecordingService then moves state through
 * setState, active and finished, while the engine reports bytes and saved parts, and callers poll
 * the getters. Writers that must agree (start, setState, active, finished, acknowledge)
 * synchronize on the class; the rest rely on volatile fields. state returns to IDLE only through
 * finished.
 */
package local.lineage2.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;

/** Shared state between the explicit-consent activity and the recording service. */
public final class ScreenRecorder {

    public static final int AUDIO_NONE = 0;
    public static final int AUDIO_GAME = 1;
    public static final int AUDIO_GAME_MIC = 2;

    public static final int IDLE = 0;
    public static final int ASKING = 1;
    public static final int STARTING = 2;
    public static final int RECORDING = 3;
    public static final int PAUSED = 4;
    public static final int SAVING = 5;

    public static final int RESULT_NONE = 0;
    public static final int RESULT_SAVED = 1;
    public static final int RESULT_DENIED = 2;
    public static final int RESULT_FAILED = 3;

    static final int T_CHANNEL = 0;
    static final int T_DONE_CHANNEL = 1;
    static final int T_RECORDING = 2;
    static final int T_RECORDING_HINT = 3;
    static final int T_PAUSED = 4;
    static final int T_SAVE = 5;
    static final int T_SAVED = 6;
    static final int T_SAVED_PARTS = 7;
    static final int T_FAILED = 8;
    static final int T_LOW_SPACE = 9;
    static final int T_SAVING = 10;

    /**
     * Indexed by the T_ constants, so the entry order must match them.
     */
    static volatile String[] texts = {
            "Запись игры",
            "Готовые видео",
            "Идёт запись игры",
            "Нажмите «Сохранить», чтобы закончить",
            "Пауза: игра свёрнута",
            "Сохранить",
            "Видео сохранено",
            "Видео сохранено частями: %d",
            "Запись остановлена",
            "Мало места на телефоне: запись сохранена",
            "Сохраняем видео…",
    };

    /**
     * Defaults apply only until start overwrites every field with clamped values.
     */
    static final class Config {
        int shortSide;
        int fps = 30;
        int quality = 1;
        boolean hevc;
        int audio = AUDIO_GAME;
        int segmentMinutes = 30;
    }

    static volatile Config config;
    static volatile boolean openWindowRequested;

    private static volatile int state;
    private static volatile int result;
    private static volatile String error = "";
    private static volatile String note = "";
    private static volatile String details = "";
    private static volatile String lastName = "";
    private static volatile String lastUri = "";
    private static volatile int parts;
    private static volatile long bytes;
    private static volatile long activeMillis;
    /**
     * Zero means the active timer is closed; otherwise it holds the elapsedRealtime when the
     * current active stretch began.
     */
    private static volatile long activeSince;

    private ScreenRecorder() {
    }

    public static void setTexts(String[] localized) {
        // Arrays shorter than the current table are rejected so every T_ index stays valid, and
        // the array is cloned so later changes by the caller have no effect.
        if (localized == null || localized.length < texts.length) return;
        texts = localized.clone();
    }

    /** Starts the consent flow by opening the consent activity. */
    public static synchronized boolean start(Activity owner, int shortSide, int fps,
            int quality, boolean hevc, int audio, int segmentMinutes) {
        // Only an IDLE recorder can start, so a start while asking, recording or saving returns
        // false.
        if (state != IDLE) return false;
        Config requested = new Config();
        requested.shortSide = Math.max(0, shortSide);
        // Frame rate is snapped to 30 or 60. Example: 45 becomes 30 and 50 becomes 60.
        requested.fps = fps >= 50 ? 60 : 30;
        requested.quality = Math.max(0, Math.min(2, quality));
        requested.hevc = hevc;
        // Audio is clamped into the three modes, so 5 becomes AUDIO_GAME_MIC and -1 becomes
        // AUDIO_NONE.
        requested.audio = Math.max(AUDIO_NONE, Math.min(AUDIO_GAME_MIC, audio));
        requested.segmentMinutes = Math.max(0, segmentMinutes);
        config = requested;
        error = "";
        note = "";
        details = "";
        result = RESULT_NONE;
        bytes = 0;
        parts = 0;
        activeMillis = 0;
        activeSince = 0;
        // ASKING is set before launching the activity. If the launch throws, finished returns the
        // state to IDLE with RESULT_FAILED.
        state = ASKING;
        try {
            Intent consent = new Intent(owner, RecordConsentActivity.class);
            consent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            owner.startActivity(consent);
            // Zero animation ids, together with FLAG_ACTIVITY_NO_ANIMATION, open the consent
            // screen without a transition.
            owner.overridePendingTransition(0, 0);
            return true;
        } catch (RuntimeException error) {
            finished(RESULT_FAILED, "Screen capture unavailable: " + error.getMessage());
            return false;
        }
    }

    public static void stop(Context context) {
        RecordingService service = RecordingService.running;
        // Without a live service, stopping while consent is pending counts as denial. In any other
        // state nothing changes.
        if (service != null) service.requestStop();
        else if (state == ASKING) finished(RESULT_DENIED, "");
    }

    /** Stops the recording and waits up to three seconds for it to be saved. */
    public static void stopNow() {
        RecordingService service = RecordingService.running;
        // With no live session this returns at once.
        if (service != null) service.stopAndWait(3000);
    }

    public static int state() {
        return state;
    }

    public static int result() {
        return result;
    }

    public static String error() {
        return error;
    }

    public static String note() {
        return note;
    }

    public static String details() {
        return details;
    }

    public static String lastName() {
        return lastName;
    }

    public static int parts() {
        return parts;
    }

    public static long bytes() {
        return bytes;
    }

    /** Active recording time, excluding the time the game was backgrounded. */
    public static long elapsedMillis() {
        long open = activeSince;
        // Adds the open stretch to the closed total. Example: activeMillis 60000 with the timer
        // opened 5000 ms ago gives 65000.
        return activeMillis + (open > 0 ? Math.max(0, SystemClock.elapsedRealtime() - open) : 0);
    }

    /** Free bytes on external storage; returns -1 when they cannot be read. */
    public static long freeBytes() {
        try {
            File root = Environment.getExternalStorageDirectory();
            return new StatFs(root.getPath()).getAvailableBytes();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** Returns and clears the pending request to open the window. */
    public static boolean takeOpenRequest() {
        // Reports a pending request once, then clears it so the next call returns false.
        if (!openWindowRequested) return false;
        openWindowRequested = false;
        return true;
    }

    public static synchronized void acknowledge() {
        // Clearing happens only when IDLE, so the result of a session still in progress is never
        // wiped.
        if (state == IDLE) {
            result = RESULT_NONE;
            error = "";
        }
    }

    public static boolean openLast(Activity owner) {
        String uri = lastUri;
        // start does not reset lastUri, so this can open the file from an earlier recording.
        if (uri == null || uri.length() == 0) return false;
        try {
            owner.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(uri), "video/mp4")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static synchronized void setState(int value) {
        state = value;
    }

    static void setNote(String value) {
        note = value == null ? "" : value;
    }

    static void setDetails(String value) {
        details = value == null ? "" : value;
    }

    static void addBytes(long value) {
        // Accumulates engine-reported sizes, and start resets the total to zero.
        bytes += value;
    }

    /**
     * Counts saved parts and remembers the most recent one for notifyDone and openLast.
     */
    static void partSaved(String name, String uri) {
        parts++;
        lastName = name;
        lastUri = uri;
    }

    /**
     * Both directions are idempotent: opening an open timer or closing a closed one changes
     * nothing.
     */
    static synchronized void active(boolean value) {
        long now = SystemClock.elapsedRealtime();
        if (value) {
            if (activeSince == 0) activeSince = now;
        } else if (activeSince > 0) {
            activeMillis += now - activeSince;
            activeSince = 0;
        }
    }

    static synchronized void finished(int value, String message) {
        // The active timer is closed first, so elapsedMillis is final once state reads IDLE.
        active(false);
        result = value;
        error = message == null ? "" : message;
        state = IDLE;
    }
}
