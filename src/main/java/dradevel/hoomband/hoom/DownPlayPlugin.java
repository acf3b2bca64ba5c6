/*
 * Exposes audio playback and file downloads to the Capacitor web layer. Downloads run as
 * AsyncTasks keyed by a caller-supplied uid. elementsURL maps each URL back to its uid so the
 * background task can tag its progress, location and error events, and downloadingTask lets later
 * calls cancel the task. A finished download is saved under files/media, rewritten as an
 * AES-encrypted ".lock" file, and the plain copy is deleted. play reverses this into a single
 * playing.mp3, hands the path to the shared MediaPlayerHolder, and starts a Handler-driven poll
 * that emits a time event each second; playerguide separately plays bundled raw sounds.
 */
package dradevel.hoomband.hoom;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

@NativePlugin
public class DownPlayPlugin extends Plugin {
    /**
     * The log tag is taken from MediaPlayerHolder's class name, so this plugin logs under that
     * class's tag.
     */
    private final static String TAG = MediaPlayerHolder.class.getName();
    private MediaPlayer playerguide = null;
    /**
     * Playback position in milliseconds, saved by pause and seek and restored by unpause; play and
     * stop reset it to 0.
     */
    private int curPosition = 0;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * plugin, and mUpdateTimeTask runs there.
     */
    private Handler handler = new Handler();
    /**
     * Maps a download URL to the uid its caller gave. It is written by download and read by
     * background tasks, hence the synchronized wrapper; two uids for the same URL overwrite each
     * other here.
     */
    private Map<String,String> elementsURL = Collections.synchronizedMap(new HashMap<String,String>());
    /**
     * Maps a uid to its running task so a repeated download or stopdownload can cancel it. A task
     * removes its own entry when it finishes, or when it fails without having been cancelled.
     */
    private Map<String,DownloadFile> downloadingTask = Collections.synchronizedMap(new HashMap<String,DownloadFile>());
    private MediaPlayerHolder mediaPlayerHolder = MediaPlayerHolder.getInstance();
    public static Context context;

 
    
    /**
     * Self-rescheduling progress poll. Each run posts itself again one second later, and the chain
     * ends only when no player is loaded or the player is not playing, so play and unpause must
     * restart it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            Log.d("debug","in mUpdateTimeTask");
            if (mediaPlayerHolder.getCurrentPlayer() == null || !mediaPlayerHolder.getCurrentPlayer().isPlaying()) {
                Log.d("debug","in mUpdateTimeTask that player doesn't playing");
                return;
            }
            JSObject ret = new JSObject();
            // Integer division truncates, e.g. 61999 ms gives currentTime 61.
            int currentSec = toSec(mediaPlayerHolder.getCurrentPlayer().getCurrentPosition());
            int durationSec = toSec(mediaPlayerHolder.getCurrentPlayer().getDuration());
            // These three values only feed the log line, e.g. 3723000 ms logs 1:2:3.
            int hour = toHour(mediaPlayerHolder.getCurrentPlayer().getCurrentPosition());
            int min = toMin(mediaPlayerHolder.getCurrentPlayer().getCurrentPosition());
            int seconds = toSeconds(mediaPlayerHolder.getCurrentPlayer().getCurrentPosition());
            ret.put("currentTime", currentSec);
            ret.put("durationTime", durationSec);
            // A positive volume is logged as a percentage, e.g. 0.35 logs 35.0%.
            if(0.0f < mediaPlayerHolder.volume){
                float t = mediaPlayerHolder.volume * 100f;
                Log.d("audio","  "+t+"%");
            }
            
            Log.d("audio","notify listener progress: cur="+currentSec+", dur="+durationSec);
            Log.i(TAG, "run: player time => "+hour+":"+min+":"+seconds);
            // when seek to end of audio and audio completed, the listener is stop broadcast a event.
            if(currentSec < durationSec)
              notifyListeners("DownPlayPluginPeriodicTimeEvent", ret,false);
            // Rescheduling happens even when the event is skipped, so the poll keeps running until
            // the player stops playing.
            handler.postDelayed(mUpdateTimeTask, 1000);    
        }
    };


    @PluginMethod
    public void initialize(PluginCall call) throws IOException {
        String url = call.getString("url");
        Log.i("Loading","initialize ...");
        call.success();

    }

    @PluginMethod
    public void play(PluginCall call) throws IOException {
        String url = call.getString("url");
        String type = call.getString("category");
        // A missing "loop" option is treated as false.
        Boolean isLoop = call.getBoolean("loop");
        if(isLoop == null)
            isLoop = false;

        // Paths under files/media are taken as downloaded tracks, which exist only as encrypted
        // ".lock" files. The file is decrypted into playing.mp3, overwriting any earlier one, and
        // url is switched to that copy. Any other URL goes to the player unchanged.
        if(url.contains("/files/media"))
        {
            // Decrypt before play
            try
            {
                FileInputStream fis = new FileInputStream(url+".lock");
                FileOutputStream fos = new FileOutputStream(MainActivity.appDataDir + "/files/media/playing.mp3");
                // The key bytes and the default "AES" transformation must match those used in
                // DownloadFile, or decryption yields different bytes or throws.
                SecretKeySpec sks = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, sks);
                CipherInputStream cis = new CipherInputStream(fis, cipher);
                int b;
                byte[] d = new byte[1024];
                // Copies 1024-byte chunks until the stream reports end of input.
                while ((b = cis.read(d)) != -1) {
                    fos.write(d, 0, b);
                }
                fos.flush();
                fos.close();
                cis.close();
                url = MainActivity.appDataDir + "/files/media/playing.mp3";                
            } 
            catch (NoSuchAlgorithmException e)        
            {
                Log.e("Error: ", e.getMessage());
            }
            catch (NoSuchPaddingException e)
            {
                Log.e("Error: ", e.getMessage());
            }
            catch (InvalidKeyException e) 
            {
                Log.e("Error: ", e.getMessage());
            }
        }
        Log.i(TAG, "play: url=>" + url);
        Log.i(TAG,"play: loop=>"+isLoop);
        Log.i(TAG,"play: category=>"+type);
        mediaPlayerHolder.loadToCurrent(url, isLoop,type);
        // Looping tracks are only loaded here; only non-looping tracks are started immediately.
        if(isLoop == false)
            mediaPlayerHolder.play();
        curPosition = 0;
        call.success();
        // The first progress event comes about one second after play resolves.
        startPlayProgressUpdater(1000);
    }

    public void startPlayProgressUpdater(int milSec) {
        // Removing pending callbacks first means repeated calls never run two poll chains at once.
        handler.removeCallbacks(mUpdateTimeTask);
        handler.postDelayed(mUpdateTimeTask, milSec);
    }

    public static int toSec(int milSec)
    {
        // Total whole seconds, e.g. 125000 ms gives 125.
        return milSec/1000;
    }

     public static int toSeconds(int milSec)
     {
         // Seconds within the minute, e.g. 125000 ms gives 5.
         return milSec/1000%60;
     }

     public static int toMin(int milSec)
     {
         // Minutes within the hour, e.g. 125000 ms gives 2.
         return milSec/60000%60;
     }

     public static int toHour(int milSec)
     {
         // Hours, wrapped at 24.
         return milSec/3600000%24;
     }

    @PluginMethod
    public void stop(PluginCall call)
    {
        Log.i(TAG, "stop: stop()");
        mediaPlayerHolder.stop();
        // After stop, a later unpause resumes from the start of the track.
        curPosition = 0;
        call.success();
    }

    @PluginMethod
    public boolean isPlaying(PluginCall call)
    {
        Log.i(TAG, "stop: isPlaying()");
        boolean playing = mediaPlayerHolder.isPlaying();
        JSObject ret = new JSObject();
        ret.put("isPlaying", playing);
        call.success(ret);
        return playing;
    }

 
    @PluginMethod
    public void pause(PluginCall call) {
        Log.i(TAG, "pause()");
        if(mediaPlayerHolder.getCurrentPlayer() != null)
        {
            if( mediaPlayerHolder.getCurrentPlayer().isPlaying())
            {
                mediaPlayerHolder.getCurrentPlayer().pause();
                // The position is saved only when the player was actually playing, so a second
                // pause keeps the first saved position.
                curPosition = mediaPlayerHolder.getCurrentPlayer().getCurrentPosition();
                Log.i(TAG,"pause: current is exist "+mediaPlayerHolder.getCurrentPlayer());
            }
            
        }
        call.success();
    }

 
    @PluginMethod
    public void unpause(PluginCall call)
    {
        Log.i(TAG, "unpause()");
        if(mediaPlayerHolder.getCurrentPlayer() != null){
            // Resumes from the position saved by pause or seek, then restarts the progress poll,
            // which ended when playback stopped.
            mediaPlayerHolder.getCurrentPlayer().seekTo(curPosition);
            mediaPlayerHolder.play();
            startPlayProgressUpdater(1000);
        }
        call.success();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Log.i(TAG, "seek()");
        // seekSec is a fraction of the track's length, not seconds: 0.25 on a 200000 ms track
        // seeks to 50000 ms.
        Double seekSec = call.getDouble("seekSec");
        Log.d("audio", "value pass seekSec="+seekSec);
        if (seekSec == null || mediaPlayerHolder.getCurrentPlayer() == null) {
            call.reject("seek needs seekSec and a loaded track");
            return;
        }
        int seekTime = (int)(seekSec*mediaPlayerHolder.getCurrentPlayer().getDuration());
        Log.d("audio", "value pass seekTime="+seekTime);
        mediaPlayerHolder.getCurrentPlayer().seekTo(seekTime);
        // Saved so that a later pause and unpause sequence resumes from the seek target.
        curPosition = seekTime;
        call.success();
    }

    @PluginMethod
    public void download(final PluginCall call) {
        String url = call.getString("url"); 
        String uid = call.getString("uid");
        // A running task for the same uid is cancelled first, so one uid has at most one active
        // download.
        DownloadFile dwnTask = downloadingTask.get(uid);
        if(dwnTask != null){
            dwnTask.cancel(true);
        }
        // The URL-to-uid mapping is stored before execute, so the background task can always look
        // up the uid for its events.
        elementsURL.put(url,uid);
        DownloadFile task = new DownloadFile();
        downloadingTask.put(uid,task);
        task.execute(url);
        call.success();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String url = call.getString("url");
        // Only the encrypted ".lock" copy is deleted. url is expected in the extension-less form
        // returned as destinationURL.
        File file = new File(url+".lock");
        file.delete();
        call.success();
    }

    @PluginMethod
    public void removeall(PluginCall call)
    {
        Log.i(TAG, "removeall()");
        // Deletes every entry directly in files/media, including playing.mp3 and unfinished plain
        // downloads. listFiles returns null when the directory does not exist, and then nothing is
        // deleted.
        String path = MainActivity.appDataDir + "/files/media";
        File directory = new File(path);
        File[] files = directory.listFiles();
        if(files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                Log.d("Files", "FileName:" + files[i].getName() + ", size:" + files[i].getTotalSpace());
                files[i].delete();
            }
        }
        call.success();
    }

    @PluginMethod
    public void stopalldownload(PluginCall call){
        // Iterating a synchronizedMap view requires holding its lock by hand. Cancelled tasks stop
        // reading, skip encryption and send no error event.
        synchronized (downloadingTask) {
            for(Map.Entry<String,DownloadFile> entry : downloadingTask.entrySet()){
                if(entry.getValue() != null){
                    entry.getValue().cancel(true);
                }
            }
            downloadingTask.clear();
        }
        call.success();
    }

    @PluginMethod
    public void stopdownload(PluginCall call){
        String url = call.getString("url"); 
        String uid = call.getString("uid");
        // Cancels by uid only; the URL's entry in elementsURL is left in place.
        DownloadFile dwnTask = downloadingTask.get(uid);
        if(dwnTask != null){
            dwnTask.cancel(true);
        }
        downloadingTask.remove(uid);
        call.success();
    }

    @PluginMethod
    public void playguide(PluginCall call )
    {
        Log.d("debug","Start playing media for guide");
        // Releases any previous guide or test player before creating a new one, because both share
        // playerguide.
        if (playerguide != null)
            playerguide.release();
        try {
                // Loops the bundled meditationloop resource on the music stream, independently of
                // mediaPlayerHolder. Any failure is logged, and the call still succeeds.
                playerguide = MediaPlayer.create(MainActivity.context, R.raw.meditationloop);
                playerguide.setAudioStreamType(AudioManager.STREAM_MUSIC);
                playerguide.setLooping(true);
                playerguide.start();
        } 
        catch (Exception e) 
        {
            Log.d("debug","Error playing media for guide");
            Log.d("debug",e.getMessage());
        }
        Log.d("debug","End playing media for guide");
        call.success();
    }

    @PluginMethod
    public void pauseguide(PluginCall call)
    {
        Log.d("debug","Start pause media for guide");
        if(playerguide != null)
        {
            // Pausing keeps the player, so a later playguide releases it and starts the loop again
            // from the beginning.
            playerguide.pause();
        }
        Log.d("debug","End pause media for guide");
        call.success();
    }

    @PluginMethod
    public void playTestMaterial(PluginCall call)
    {
        Log.d("debug","play material");

        if (playerguide != null)
            playerguide.release();
        try {
                // Reuses playerguide, so starting the test material ends a running guide loop.
                playerguide = MediaPlayer.create(MainActivity.context, R.raw.story);
                playerguide.setAudioStreamType(AudioManager.STREAM_MUSIC);
                playerguide.setLooping(true);
                playerguide.start();
        } 
        catch (Exception e) 
        {
            Log.d("debug","Error playing media for guide");
            Log.d("debug",e.getMessage());
        }
        call.success();
    }

    @PluginMethod
    public void stopTestMaterial(PluginCall call){

        Log.d("debug","stop material");
        if(playerguide != null)
        {
            // stop() leaves the player unreleased; the next playguide or playTestMaterial call
            // releases it.
            playerguide.stop();
        }
        call.success();
    }

   

    /**
     * doInBackground runs on a worker thread, so the listener events below are sent from that
     * thread.
     */
    private class DownloadFile extends AsyncTask<String, String, String> 
    {
         @Override
         protected String doInBackground(String... f_url) 
        {
            String filePath = "";
            String serverPath = f_url[0];
           
            String path = MainActivity.appDataDir + "/files/media";
            Log.d("Files", "Path: " + path);
            File directory = new File(path);
            // The directory listing here only feeds the log.
            File[] files = directory.listFiles();
            if(files != null)
            {
                Log.d("Files", "Size: "+ files.length);
                for (int i = 0; i < files.length; i++)
                {
                    Log.d("Files", "FileName:" + files[i].getName() + ", size:" + files[i].getTotalSpace());
                }
            }
            try 
            {
                // Takes the text after the last '/' and strips a known audio extension, e.g.
                // ".../song.mp3" becomes "song". When several extensions occur in the name, the
                // one later in the array wins.
                String origin = serverPath.substring(serverPath.lastIndexOf("/")+1);
                String finale = origin;
                String[] extension = {".mp3",".wav",".mp4",".m4a"};
                
                for(int i = 0; i < extension.length; i++)
                {
                    if(origin.contains(extension[i]))
                    {
                        Log.d(TAG,"the extension that was captured: "+extension[i]);
                        finale = origin.substring(0,origin.lastIndexOf(extension[i]));
                    }
                }        
                Log.d(TAG, "finale file name: "+finale);
                // The plain download has no extension, and the encrypted copy is the same path
                // plus ".lock", which is the form play and remove expect.
                filePath = path+"/"+finale;
                File dir = new File(MainActivity.appDataDir+"/files/media");
                if(!dir.exists()){
                    Log.d("download","not found exist directory, create new folder.");
                    dir.mkdirs();
                }

                Log.d("download","on connect to file for download.");
                URL url = new URL(serverPath);
                URLConnection conection = url.openConnection();
                // This connection is used only to read the content length; the bytes themselves
                // come from a second stream opened with url.openStream().
                conection.connect();
                int fileLength = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                FileOutputStream output = new FileOutputStream(filePath);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                int step = 0;
                int send_progress = 0;

                // Cancellation is checked before every read, so a cancelled task stops within one
                // 1024-byte chunk.
                while (!isCancelled() && (count = input.read(data)) != -1)
                {
                    total += count;
                    // Integer percentage, e.g. 512000 of 1000000 bytes gives 51. An event is sent
                    // only when the percentage rises, and never at 100, so there are at most 99
                    // progress events.
                    send_progress =(int)(total * 100 / fileLength);
                    if(send_progress > step && send_progress != 100)
                    {
                        step = send_progress;
                        JSObject ret = new JSObject();
                        ret.put("totalBytesWritten", total);
                        ret.put("totalBytesExpectedToWrite", fileLength);
                        ret.put("uid", elementsURL.get(serverPath));
                        Log.d("download","notify listener progress: progress="+send_progress);
                        notifyListeners("DownPlayPluginProgressEvent", ret,false);  
                          
                    }
           
                    output.write(data, 0, count);
                    

                }

                output.flush();
                output.close();
                input.close();
                // A cancelled download returns here with the partial plain file on disk, without
                // encrypting it or notifying anyone.
                if (isCancelled())
                    return filePath;

                // then this will be encrypt line
                 FileInputStream fis = new FileInputStream(filePath);
                 FileOutputStream fos = new FileOutputStream(filePath+".lock");
                 SecretKeySpec sks = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");
                 Cipher cipher = Cipher.getInstance("AES");
                 cipher.init(Cipher.ENCRYPT_MODE, sks);
                 CipherOutputStream cos = new CipherOutputStream(fos, cipher);
                 int b;
                 byte[] d = new byte[1024];
                 while ((b = fis.read(d)) != -1) {
                     cos.write(d, 0, b);
                 }
                 cos.flush();
                 cos.close();
                 fis.close();
                // after encrypt will delete unencrypted file
                File deleteFile = new File(filePath);
                deleteFile.delete();
                
                // Both maps are cleaned up before the location event. destinationURL is the path
                // without ".lock".
                String uid = elementsURL.get(serverPath);
                downloadingTask.remove(uid);
                elementsURL.remove(serverPath);
                JSObject ret = new JSObject();
                ret.put("destinationURL", filePath );
                ret.put("uid", uid);
                Log.d("download","notify listener progress: progress="+step);
                notifyListeners("DownPlayPluginLocationEvent", ret,false);  
            } 
            catch (Exception e) 
            {
                Log.e("Error: ", e.getMessage());
                // Failures after cancellation are silent. Otherwise the URL's mapping is removed,
                // and its uid is reported with the exception message.
                if (!isCancelled()) {
                    String uid = elementsURL.remove(serverPath);
                    downloadingTask.remove(uid);
                    JSObject ret = new JSObject();
                    ret.put("uid", uid);
                    ret.put("error", e.getMessage());
                    notifyListeners("DownPlayPluginErrorEvent", ret, false);
                }
            }

            return filePath;
        }
    }

}
