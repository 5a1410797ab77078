/*
 * Lists the files in the texts asset folder, then builds a text-to-speech engine with this
 * activity as its init listener. Once the engine reports success, it starts a Speech runnable on a
 * new thread at the first file, while readinasset reads one asset as UTF-8 text.
 */
package renvara.phctr;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener{

    TextToSpeech tts;
    /**
     * Each entry is a one-element array holding a path such as "texts/name", and the list stays
     * empty if listing fails.
     */
    ArrayList<String[]> allfiles=new ArrayList<String[]>();
    boolean ttsstarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for(String name : getAssets().list("texts"))
                allfiles.add(new String[]{"texts/"+name});
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Built after allfiles is filled, because onInit hands that list to the reader thread.
        tts=new TextToSpeech(this, this);
    }

    @Override
    public void onInit(int status) {
        if(status==TextToSpeech.SUCCESS){
            ttsstarted=true;
            // Indices 0, 0 start at the first file's first piece.
            new Thread(new Speech(tts, this, allfiles, 0, 0)).start();
        }
    }

    public String readinasset(String name){
        try (InputStream in=getAssets().open(name)) {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] chunk=new byte[4096];
            for(int n; (n=in.read(chunk)) > 0; )
                out.write(chunk, 0, n);
            return out.toString("UTF-8");
        }
        catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset yields an empty string.
            return "";
        }
    }
}
