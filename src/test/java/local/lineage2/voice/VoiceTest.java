/*
 * Checks speech dictation and raw voice capture with Robolectric's recognizer and audio shadows.
 * The dictation tests start a SpeechDictation, run the main looper so its recognizer exists, then
 * fire recognizer callbacks by hand. They read state, level, partial text, result and error back
 * after each step. The capture test gives AudioRecord a source with known samples and checks how
 * VoiceInput packs, bounds and clears the frames it hands out.
 */
package local.lineage2.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import local.lineage2.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    /**
     * Wraps one string as the recognition results list, the form onPartialResults and onResults
     * carry.
     */
    private static Bundle texts(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    private static ShadowSpeechRecognizer started(SpeechDictation dictation) {
        dictation.start("en-US");
        // Runs what start posted to the main looper, so the recognizer exists before the latest
        // one is fetched.
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void dictationReportsPartialThenFinalTextAndLevel() {
        SpeechDictation dictation = new SpeechDictation(activity);
        ShadowSpeechRecognizer recognizer = started(dictation);
        // Before any callback the state is STARTING, and the language reaches the recognizer as
        // EXTRA_LANGUAGE.
        assertEquals(SpeechDictation.STARTING, dictation.getState());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(3f);
        recognizer.triggerOnPartialResults(texts("hello wo"));
        assertEquals(SpeechDictation.LISTENING, dictation.getState());
        assertEquals(3f, dictation.getLevel(), 0f);
        assertEquals("hello wo", dictation.getPartial());
        // Stop does not end the dictation by itself: the final text still arrives through
        // onResults, trimmed of outer spaces, and the level drops back to 0.
        dictation.stop();
        ShadowLooper.idleMainLooper();
        recognizer.triggerOnResults(texts("  hello world "));
        assertEquals(SpeechDictation.DONE, dictation.getState());
        assertEquals("hello world", dictation.getResult());
        assertEquals(0f, dictation.getLevel(), 0f);
    }

    @Test public void noMatchFailsAndCancelOrDestroyDropLaterCallbacks() {
        SpeechDictation dictation = new SpeechDictation(activity);
        ShadowSpeechRecognizer recognizer = started(dictation);
        // A result of only spaces counts as no match, giving FAILED with ERROR_NO_MATCH.
        recognizer.triggerOnResults(texts("   "));
        assertEquals(SpeechDictation.FAILED, dictation.getState());
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, dictation.getError());

        // Starting again on the same object clears the earlier error to 0.
        recognizer = started(dictation);
        assertEquals(0, dictation.getError());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(SpeechRecognizer.ERROR_NETWORK, dictation.getError());

        recognizer = started(dictation);
        recognizer.triggerOnRmsChanged(5f);
        // After cancel, a late result is ignored: the state stays IDLE, the result empty and the
        // level 0 instead of 5.
        dictation.cancel();
        ShadowLooper.idleMainLooper();
        recognizer.triggerOnResults(texts("late"));
        assertEquals(SpeechDictation.IDLE, dictation.getState());
        assertEquals("", dictation.getResult());
        assertEquals(0f, dictation.getLevel(), 0f);

        SpeechRecognizer destroyed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Destroy leaves the state IDLE, and the next start builds a new recognizer instead of the
        // destroyed one.
        dictation.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(SpeechDictation.IDLE, dictation.getState());
        started(dictation);
        assertTrue(destroyed != ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void voiceFramesAreHalvedAndBoundedAndCloseEmptiesThem() throws Exception {
        // Each 320-sample read holds pairs (2k, 2k + 2), so each halved sample is 2k + 1.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int index = 0; index < sizeInShorts; index += 2) {
                    audioData[offsetInShorts + index] = (short) index;
                    audioData[offsetInShorts + index + 1] = (short) (index + 2);
                }
                try {
                    // Paces the reads at about 2 ms each, so 100 ms of capture gives a modest
                    // number of reads.
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                return sizeInShorts;
            }
        });
        VoiceInput input = new VoiceInput();
        try {
            input.start();
            Thread.sleep(100);
            short[] frames = input.read();
            // The read returns whole 160-sample frames and never more than 800 samples, that is 5
            // frames.
            assertTrue(frames.length > 0 && frames.length <= 800 && frames.length % 160 == 0);
            short[] frame = new short[160];
            // Expected first frame: 1, 3, 5 and so on up to 319, one per averaged pair.
            for (int index = 0; index < 160; index++) frame[index] = (short) (2 * index + 1);
            assertArrayEquals(frame, Arrays.copyOf(frames, 160));
            // Close discards what is buffered, so a later read is empty; the second close in
            // finally must not throw, and the source is cleared so later tests do not read from
            // it.
            input.close();
            assertEquals(0, input.read().length);
        } finally {
            input.close();
            ShadowAudioRecord.clearSource();
        }
    }
}
