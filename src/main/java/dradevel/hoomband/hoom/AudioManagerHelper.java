/*
 * Keeps one AudioManager in a static field so code without an Activity can reach it. MainActivity
 * sets it in onCreate and clears it in onDestroy. getAudio only logs when the field is null and
 * still returns it. getInstance lazily builds one unsynchronized instance, but every field is
 * static, so that instance holds no state of its own.
 */
package dradevel.hoomband.hoom;

import android.media.AudioManager;
import android.util.Log;

public class AudioManagerHelper {
    private static AudioManagerHelper single_instance = null;  //property of object.
    public static AudioManager audioManager;
    public static String             Myname        = "Sample User";  // example of property

    public static void setAudio (AudioManager mAudio){
        audioManager = mAudio;
    }

    public static AudioManager getAudio(){
        if(audioManager == null){
          Log.d("[AudioMangerHelper]","audioManager is null");
        }
        return audioManager;
    }
    public static String callMyName() {  // example of method
      return Myname;
    }

    public static AudioManagerHelper getInstance()
    {
        if (single_instance == null)
            single_instance = new AudioManagerHelper();

        return single_instance;
    }

}
