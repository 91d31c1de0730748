/*
 * Runs one speech recognition request at a time through the platform SpeechRecognizer and exposes
 * its progress as volatile fields that another thread can poll. Calls to start, stop, cancel and
 * destroy may come from any thread, and each posts its recognizer work to the activity's UI
 * thread. A session counter ties every posted task and listener to the request that created it.
 * Once start, cancel or destroy moves the counter on, callbacks from older requests are ignored.
 * The recognizer is created on first use and kept until destroy.
 */
package local.lineage2.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/** Short-lived Android speech recognizer session. */
public final class SpeechDictation {
    /**
     * Values returned by getState. A request moves from STARTING to LISTENING and ends in DONE or
     * FAILED, while cancel and destroy put it back to IDLE.
     */
    public static final int IDLE = 0;
    public static final int STARTING = 1;
    public static final int LISTENING = 2;
    public static final int DONE = 3;
    public static final int FAILED = 4;

    private final Activity activity;
    private SpeechRecognizer recognizer;
    private volatile int state = IDLE;
    private volatile int error;
    /**
     * Incremented by start, cancel and destroy; callbacks carrying any other value are dropped.
     */
    private volatile int session;
    private volatile String partial = "";
    private volatile String result = "";
    private volatile float level;

    public SpeechDictation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reports false rather than throwing if the availability query itself fails.
     */
    public static boolean available(Activity activity) {
        try {
            return SpeechRecognizer.isRecognitionAvailable(activity);
        } catch (Throwable error) {
            return false;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Holds a SpeechRecognizer error code that is meaningful only in the FAILED state; start
     * resets it to 0.
     */
    public int getError() {
        return error;
    }

    public String getPartial() {
        return partial;
    }

    public String getResult() {
        return result;
    }

    public float getLevel() {
        return level;
    }

    public void start(final String languageTag) {
        // Fields are reset on the caller's thread before the UI task runs, so a poller sees
        // STARTING and empty text at once. If start runs twice before the UI thread gets to the
        // first task, that task sees id 1 against session 2 and returns, so only the second
        // request starts.
        final int id = ++session;
        partial = "";
        result = "";
        error = 0;
        level = 0;
        state = STARTING;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (id != session) {
                    return;
                }
                try {
                    if (recognizer == null) {
                        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                    }
                    // Each request gets a fresh listener carrying its own id, because the
                    // recognizer object is reused across requests.
                    recognizer.setRecognitionListener(new Listener(id));
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
                    if (languageTag != null && languageTag.length() > 0) {
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag);
                    }
                    recognizer.startListening(intent);
                } catch (Throwable error) {
                    fail(id, SpeechRecognizer.ERROR_CLIENT);
                }
            }
        });
    }

    /**
     * Keeps the session number, so the recognizer can still deliver final results for the current
     * request; a stop queued before a newer start is ignored.
     */
    public void stop() {
        final int id = session;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (id == session && recognizer != null) {
                    try {
                        recognizer.stopListening();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Moves the session on first, so no later callback of the cancelled request changes state.
     */
    public void cancel() {
        session++;
        state = IDLE;
        level = 0;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (recognizer != null) {
                    try {
                        recognizer.cancel();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Clearing the reference on the UI thread lets a later start create a new recognizer.
     */
    public void destroy() {
        session++;
        state = IDLE;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (recognizer != null) {
                    try {
                        recognizer.destroy();
                    } catch (Throwable ignored) {
                    }
                }
                recognizer = null;
            }
        });
    }

    private void fail(int id, int code) {
        if (id != session) {
            return;
        }
        error = code;
        level = 0;
        state = FAILED;
    }

    /**
     * Returns the top recognition string, or null when the bundle or its list is missing or empty.
     */
    private static String first(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        ArrayList<String> values = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private final class Listener implements RecognitionListener {
        private final int id;

        Listener(int id) {
            this.id = id;
        }

        @Override public void onReadyForSpeech(Bundle params) {
            // Only promotes STARTING, so a request that has already moved on keeps its state.
            if (id == session && state == STARTING) {
                state = LISTENING;
            }
        }

        @Override public void onBeginningOfSpeech() {
            if (id == session) {
                state = LISTENING;
            }
        }

        /**
         * Level follows the recognizer's reported loudness. It drops to 0 when speech ends or the
         * request finishes.
         */
        @Override public void onRmsChanged(float rms) {
            if (id == session) {
                level = rms;
            }
        }

        @Override public void onBufferReceived(byte[] buffer) {
        }

        @Override public void onEndOfSpeech() {
            if (id == session) {
                level = 0;
            }
        }

        @Override public void onError(int code) {
            fail(id, code);
        }

        @Override public void onResults(Bundle results) {
            if (id != session) {
                return;
            }
            String text = first(results);
            // Whitespace-only text counts as no match, so DONE always comes with a non-blank
            // trimmed result.
            if (text == null || text.trim().length() == 0) {
                fail(id, SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            result = text.trim();
            level = 0;
            state = DONE;
        }

        @Override public void onPartialResults(Bundle partialResults) {
            if (id != session) {
                return;
            }
            String text = first(partialResults);
            // Partial text is stored untrimmed, and a null partial keeps the previous one.
            if (text != null) {
                partial = text;
            }
        }

        @Override public void onEvent(int eventType, Bundle params) {
        }
    }
}
