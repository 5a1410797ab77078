/*
 * Robolectric tests that run the speech reader against a shadow TextToSpeech engine. They fire
 * init results and utterance callbacks by hand, then poll the engine's spoken-text list under
 * ten-second deadlines. They check which pieces are queued, in what order and queue mode, and when
 * the reader waits for its own utterance to finish.
 */
package renvara.phctr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;
    ShadowTextToSpeech engine;

    void start(){
        // setup runs the create lifecycle, so tts exists before its shadow is taken.
        activity=Robolectric.buildActivity(MainActivity.class).setup().get();
        engine=shadowOf(activity.tts);
    }

    // onDone comes only when the looper is idled.
    void speakToEnd() throws InterruptedException{
        // Loops until something has been spoken and the engine is stopped, idling the main looper
        // on each pass so posted callbacks run; after ten seconds the assertion below fails.
        for(long end=System.currentTimeMillis()+10000; (engine.getSpokenTextList().isEmpty() || !engine.isStopped()) && System.currentTimeMillis()<end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.isStopped());
    }

    int spokenWhenWaiting(int atLeast) throws InterruptedException{
        for(long end=System.currentTimeMillis()+10000; engine.getSpokenTextList().size()<atLeast && System.currentTimeMillis()<end; )
            Thread.sleep(5);
        // The extra 200 ms lets any pieces spoken beyond atLeast show up in the returned count.
        Thread.sleep(200);
        return engine.getSpokenTextList().size();
    }

    @Test
    public void startReadsTheBookInOrderThenStops() throws Exception{
        start();
        // An ERROR status must leave ttsstarted false and start no reader.
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(activity.ttsstarted);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(activity.ttsstarted);
        speakToEnd();
        // Each file's sentences come with their leading space kept, followed by four single-space
        // pieces.
        assertEquals(Arrays.asList("The sun rose", " Birds sang", " The day began", " ", " ", " ", " ",
                "Night fell", " The town slept", " All was still", " ", " ", " ", " "), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertFalse(activity.ttsstarted);
    }

    @Test
    public void startsAtGivenFileAndPiece() throws Exception{
        start();
        // lastpos is static, so it is reset to keep an earlier test's value from leaking in.
        Speech.lastpos=0;
        // Indices 1, 2 start at the second file's third piece, so only " All was still" and the
        // trailing spaces are spoken.
        new Thread(new Speech(activity.tts, activity, activity.allfiles, 1, 2)).start();
        speakToEnd();
        assertEquals(Arrays.asList(" All was still", " ", " ", " ", " "), engine.getSpokenTextList());
        assertEquals(7, Speech.lastpos);
        assertEquals("", activity.readinasset("texts/missing.txt"));
    }

    @Test
    public void waitsAfterLenPlusOneUntilItsOwnUtteranceIsDone() throws Exception{
        start();
        Speech speech=new Speech(activity.tts, activity, activity.allfiles, 0, 0);
        Thread thread=new Thread(speech);
        thread.start();
        assertEquals(4, spokenWhenWaiting(4));
        // The reader is blocked after four pieces, and onDone with a different id must not release
        // it.
        engine.getUtteranceProgressListener().onDone("another ID");
        assertEquals(4, spokenWhenWaiting(4));
        engine.getUtteranceProgressListener().onDone("Text Spoken ID");
        assertEquals(5, spokenWhenWaiting(5));
        // onError with the reader's own id releases it just as onDone does.
        engine.getUtteranceProgressListener().onError("Text Spoken ID");
        assertEquals(6, spokenWhenWaiting(6));
        thread.interrupt();
        thread.join();
        // tryLock succeeding shows the interrupted reader left the mutex unlocked.
        assertTrue(speech.mutex.tryLock());
    }
}
