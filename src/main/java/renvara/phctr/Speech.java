/*
 * Reads asset text files one after another on a background thread and passes them to an Android
 * TextToSpeech engine one period-separated piece at a time. The speaking thread increments a
 * shared counter under a lock and waits on a condition while more than LEN utterances are pending.
 * The engine's progress listener decrements that counter and signals on done or error. Static
 * fields cnum, initpos, poss and lastpos hold the current file and sentence positions, and the
 * constructor seeds them.
 */
package renvara.phctr;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Feeds each file's sentences to the engine from its own thread, keeping at most LEN utterances
 * pending; onDone or onError frees a slot.
 */
public class Speech implements Runnable{

    TextToSpeech tts;
    MainActivity activity;
    boolean firstTime=true;
    ArrayList<String[]> allfiles;
    final Lock mutex = new ReentrantLock();
    final Condition textSpoken  = mutex.newCondition();
    HashMap<String, String> hashMap;
    public int count=0;
    final int LEN=3;
    String[] buffer=new String[LEN];
    boolean starting=true;
    String text;
    public static int cnum,initpos,position,poss,lastpos;
    public Speech(TextToSpeech tts, MainActivity activity , ArrayList<String[]> allfiles, int cnum, int initpos){
        this.tts=tts;
        this.activity=activity;
        this.allfiles=allfiles;
        this.initpos=initpos;
        this.cnum=cnum;
        poss=initpos;
    }
    @Override
    public void run() {
        try {
            speak();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void speak() throws InterruptedException {

        if(firstTime){
            hashMap = new HashMap<String, String>();
            // Every utterance carries this one ID, so the listener counts completions without
            // telling utterances apart.
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Text Spoken ID");
            tts.setOnUtteranceProgressListener(new MyUtteranceProgressListener());
            firstTime=false;
        }
        // Only the first file starts at sentence initpos, because initpos is reset to 0 after each
        // file.
        for(int p = cnum; p < allfiles.size(); p++) {

            cnum=p;
            String path = allfiles.get(cnum)[0];
            text=activity.readinasset(path) + " . . . ";
            // The \Q.\E quoting makes the split happen on literal periods; for example, "A. B"
            // plus the suffix splits into "A", " B ", " ", " ", " ".
            String[] words = text.split("\\Q.\\E");
            for ( int j = initpos; j<words.length; j++){
                final String message = words[j];

                mutex.lock();
                count++;
                if(starting) {
                    // QUEUE_FLUSH drops anything the engine was still saying, and later pieces
                    // queue behind this one.
                    tts.speak(message, TextToSpeech.QUEUE_FLUSH, hashMap);
                    starting=false;
                }
                else tts.speak(message, TextToSpeech.QUEUE_ADD, hashMap);
                // Keep at most LEN sentences queued in the engine
                try {
                    // After the fourth speak, count is 4, so the thread waits until a completion
                    // brings it back to 3; the loop re-checks after every wakeup.
                    while(count > LEN) {
                        textSpoken.await();

                    }
                }
                finally {
                    mutex.unlock();
                }

                // buffer keeps the last LEN pieces as a ring: position wraps to 0 at LEN, while
                // poss keeps counting within the file.
                buffer[position]=message;
                position++;
                poss++;
                if(position==LEN) {
                    position=0;
                }
            }
            // lastpos keeps the finished file's piece count before the indices reset for the next
            // file.
            lastpos=poss;
            initpos=0;
            poss=0;
            position=0;
        }
        activity.ttsstarted=false;
        tts.stop();
    }

    public void onUtteranceCompleted(String uttId){
        //Called on the TTS engine's thread, not the speaking thread.
        if(uttId.equals("Text Spoken ID")){
            mutex.lock();
            // Errors also decrement count, so a failed utterance still frees a slot.
            count--;
            textSpoken.signal();
            mutex.unlock();
        }

    }

    class MyUtteranceProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) { }
        @Override
        public void onDone(String utteranceId) {
            onUtteranceCompleted(utteranceId);
        }
        @Override
        public void onError(String utteranceId) {
            onUtteranceCompleted(utteranceId);
        }
    }

}
