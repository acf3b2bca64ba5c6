/*
 * Hosts the Capacitor bridge with DownPlayPlugin registered, and publishes state that other
 * classes read statically. appDataDir is the root under which DownPlayPlugin keeps files/media,
 * context is used to load bundled sounds, and the AudioManager is handed to AudioManagerHelper.
 * The screen stays on while the activity is shown.
 */
package dradevel.hoomband.hoom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity
{
    AudioManagerHelper audioManagerHelper = AudioManagerHelper.getInstance();
    public static Intent intent;

    public static String  appDataDir = "";
    public static Context context; 
    public AudioManager audioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin has to be registered in this list for the bridge to expose its methods to the
        // web layer.
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            //Initializes the Bridge
            add(DownPlayPlugin.class);
        }});
        // initialize storage directory variable by application datadir 
        PackageManager m = getPackageManager();
        String s = getPackageName();
        try 
        {
            PackageInfo p = m.getPackageInfo(s, 0);
            // If the package lookup fails, appDataDir, context and the AudioManager reference are
            // all left unset, and the failure is only logged.
            appDataDir = p.applicationInfo.dataDir;
            Log.d("DataDir","Get data Dir : "+appDataDir);
            context = getApplicationContext();
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            AudioManagerHelper.setAudio(audioManager);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            Log.w("DataDir", "Error Package name not found ", e);
        }

        // Always on screen android application.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the static reference so it does not outlive this activity; later getAudio calls
        // log and return null.
        AudioManagerHelper.setAudio(null);

    }

}
