/*
 * Plays audio from a URL through one shared holder, either once or as a gapless loop built from
 * two chained Android MediaPlayer objects. loadToCurrent clears the loop state and any fade timer.
 * Audio that plays once is prepared synchronously and waits for play. Looping audio gets a fresh
 * player that starts itself when its asynchronous prepare finishes, plus a second player linked
 * with setNextMediaPlayer. Each completion promotes the second player and builds a new one.
 * Categories containing "STORY_LOOP" also fade in through a timer that posts volume steps to the
 * main thread.
 */
package dradevel.hoomband.hoom;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerHolder {
    private static MediaPlayerHolder singleInstance = null;
    private static final String TAG = MediaPlayerHolder.class.getName();
    /**
     * Counts completed loop handoffs for logging only; loadToCurrent and stop set it back to zero.
     */
    private int loopCounter = 0;
    private String contentAudioUrl = "";
    private String contentAudioCategory = "";
    /**
     * Chooses the path in both loadToCurrent and the completion listener: false means prepare
     * once, true means chained looping.
     */
    private Boolean contentAudioIsLooping = false;
    /**
     * A cancelled Timer cannot be scheduled again, so loadToCurrent and stop null it and
     * fadeInOnStoryLoop creates a new one.
     */
    private Timer storyLoopFadeInTimer = new Timer();
    private Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer currentPlayer = new MediaPlayer();
    private MediaPlayer secondPlayer;

    /**
     * One fade step every 50 ms over 90000 ms gives 1800 steps; with MAX_VOLUME 0.4 each step adds
     * about 0.000222.
     */
    private final int FADE_DURATION = 90000, FADE_INTERVAL = 50;
    private final float MAX_VOLUME = 0.4f;
    /**
     * Current fade level, also copied onto each new second player so a loop handoff keeps the
     * faded-in volume.
     */
    public float volume = 0.0f;

    public MediaPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    public MediaPlayer getSecondPlayer() {
        return secondPlayer;
    }

    public  Boolean currentPlayerIsLoaded = false;

    public void loadToCurrent(String contentAudioUrl, Boolean contentAudioIsLooping, String contentAudioCategory){
        Log.i(TAG, "loadToCurrent");
        this.contentAudioUrl = contentAudioUrl;
        this.contentAudioIsLooping = contentAudioIsLooping;
        this.contentAudioCategory = contentAudioCategory;
        loopCounter = 0;
        volume = 0.0f;
        // stop leaves currentPlayer null, so a load after stop needs a new player.
        if (currentPlayer == null){
            currentPlayer = new MediaPlayer();
        }
        // Cancels the previous fade so its task cannot keep raising the volume of the newly loaded
        // content.
        if (storyLoopFadeInTimer != null){
            storyLoopFadeInTimer.cancel();
            storyLoopFadeInTimer.purge();
            storyLoopFadeInTimer = null;
            Log.i(TAG, "Timer's canceled");
        }
        if (!this.contentAudioIsLooping){
            try {
                // reset returns a player that held earlier content to the idle state that
                // setDataSource requires.
                currentPlayer.reset();
                currentPlayer.setDataSource(this.contentAudioUrl);
                currentPlayer.setVolume(1.0f, 1.0f);
                // Blocks until the player is ready but does not start it; the caller starts
                // playback with play.
                currentPlayer.prepare();
            }
            catch (Exception e)
            {
                Log.d(TAG, "[loadToCurrent]: error is looping false =>" + e.getMessage() + e);
                e.printStackTrace();
            }
        }else {
            try {
                // The looping path builds a new player instead of resetting, and LoopMediaPlayer
                // prepares it.
                currentPlayer = new MediaPlayer();
                currentPlayer.setDataSource(this.contentAudioUrl);
                currentPlayer.setVolume(1.0f, 1.0f);
                if (currentPlayer != null && !currentPlayer.isPlaying()){
                    LoopMediaPlayer();
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "loadToCurrent: error is looping true=>" + e.getMessage() + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The fade timer starts before preparation, and its first step after 50 ms lowers the player
     * from 1.0 to volume 0.
     */
    private void LoopMediaPlayer(){
        if (contentAudioCategory.contains("STORY_LOOP")){
            fadeInOnStoryLoop();
            Log.i(TAG, "onPrepared: it was started");
        }
        currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                currentPlayer.start();
                Log.i(TAG, "onPrepared: " + currentPlayer.isPlaying());
                Log.i(TAG, "onPrepared: volume=>" + volume);
            }
        });
        // prepareAsync returns at once, so the second player is created and prepared while this
        // one is still loading.
        currentPlayer.prepareAsync();
        createNextMediaPlayer();
    }

    /**
     * Prepares the second player synchronously. Its onPrepared callback makes it the next player
     * of currentPlayer and installs the completion listener, which keeps the chain going.
     */
    private void createNextMediaPlayer(){
        Log.i(TAG, "createNextMediaPlayer");
        try {
            setSecondAudioPlayer();
            // Gives the follow-on player the current fade level so the handoff does not jump to
            // full volume.
            if (contentAudioCategory.contains("STORY_LOOP")){
                secondPlayer.setVolume(volume,volume);
                Log.i(TAG, "createNextMediaPlayer: second player volume=>" + volume);
            }
            secondPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        Log.i(TAG, "[onPrepared]: second player => " + secondPlayer.getCurrentPosition());
                        secondPlayer.seekTo(secondPlayer.getCurrentPosition());
                        currentPlayer.setNextMediaPlayer(secondPlayer);
                        currentPlayer.setOnCompletionListener(onCompletionListener);
                    }catch (Exception e){
                        Log.d(TAG, "[createNextMediaPlayer]: "+e);
                        e.printStackTrace();
                    }

                }
            });
            secondPlayer.prepare();
        } catch (Exception e) {
            Log.i(TAG, "createNextMediaPlayer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The order matters in the looping branch: the second player becomes current before
     * createNextMediaPlayer, so the new second player links to it, and only then is the finished
     * player mp released.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.i(TAG, "onCompletion: Loop=>" + contentAudioIsLooping);
            if (!contentAudioIsLooping){
                stop();
            }else {
                try {
                    currentPlayer = secondPlayer;
                    createNextMediaPlayer();
                    mp.release();
                }
                catch (Exception e){
                    Log.d(TAG, "onCompletion: "+ e.getMessage());
                    e.printStackTrace();
                }
                loopCounter +=1;
                Log.i(TAG, "createNextMediaPlayer: current " + currentPlayer.isPlaying());
                Log.i(TAG, "onCompletion: volume=>"+volume);
                Log.d(TAG, String.format("Loop #%d", loopCounter));
            }
        }
    };

    private void fadeInOnStoryLoop(){
        // Integer division first: 90000 / 50 = 1800, then 0.4f / 1800 gives the per-step increase.
        float deltaVolume = MAX_VOLUME / (FADE_DURATION / FADE_INTERVAL);
        storyLoopFadeInTimer = new Timer();
        handler = new Handler(Looper.getMainLooper());
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so each step is posted to the main
                // looper, where the volume field and the player are changed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fadeInStep(deltaVolume);
                        // When volume hit target, stop timer.
                        if (volume >= MAX_VOLUME && currentPlayer != null) {
                            Log.i(TAG, "run: volume reached=>"+volume+"/"+MAX_VOLUME);
                            storyLoopFadeInTimer.cancel();
                            storyLoopFadeInTimer.purge();
                        }
                    }
                });
            }
        };
        storyLoopFadeInTimer.schedule(timerTask, FADE_INTERVAL , FADE_INTERVAL );
    }

    /**
     * Applies the current level before adding the step, so the player trails volume by one step;
     * the first call sets it to 0.
     */
    private void fadeInStep(float deltaVolume){
        if (currentPlayer != null){
            currentPlayer.setVolume(volume, volume);
        }
        volume += deltaVolume;
    }

    private void setSecondAudioPlayer(){
        try {
            secondPlayer = new MediaPlayer();
            // If setDataSource throws, secondPlayer stays without a source, and its later prepare
            // fails inside createNextMediaPlayer's catch.
            secondPlayer.setDataSource(this.contentAudioUrl);
            Log.i(TAG, "setSecondAudioPlayer: " + secondPlayer);
        }catch (IOException e){
            Log.d(TAG, "setNewAudioPlayer: error=>"+e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        // Checks for null, unlike play, pause, reset and release.
        return currentPlayer != null && currentPlayer.isPlaying();
    }

    public void stop(){
        Log.i(TAG, "stop: in stop method");
        // The timer is cancelled first so no further fade steps get scheduled; fadeInStep skips
        // the player when it is null.
        if (storyLoopFadeInTimer != null){
            storyLoopFadeInTimer.cancel();
            storyLoopFadeInTimer.purge();
            storyLoopFadeInTimer = null;
            Log.i(TAG, "Timer's canceled");
        }
        if (currentPlayer != null){
            Log.i(TAG, "current player exist");
            currentPlayer.setVolume(1.0f, 1.0f);
            if (currentPlayer.isPlaying()){
                currentPlayer.stop();
            }
            currentPlayer.reset();
            currentPlayer.release();
            // After stop both players are null. play, pause, reset and release dereference the current one
            // without a check, so loadToCurrent must run before any of them.
            currentPlayer = null;
        }
        if (secondPlayer != null){
            Log.i(TAG, "second player exist");
            secondPlayer.setVolume(1.0f,1.0f);
            if (secondPlayer.isPlaying()){
                secondPlayer.stop();
            }
            secondPlayer.reset();
            secondPlayer.release();
            secondPlayer = null;
        }
        // Resets the fade level so the next load fades from zero again.
        volume = 0.0f;
        loopCounter = 0;
    }

    /**
     * Releases the players but keeps the references.
     */
    public void release(){
        Log.i("MediaPlayerHolder", "release()");
        this.currentPlayer.release();
        if (this.secondPlayer != null)
            this.secondPlayer.release();
    }

    public void play(){
        Log.i("MediaPlayerHolder", "play()");
        if (!this.currentPlayer.isPlaying()){
            this.currentPlayer.start();
        }
    }

    public void pause(){
        Log.i("MediaPlayerHolder", "pause()");
        if (this.currentPlayer.isPlaying()){
            this.currentPlayer.pause();
        }
    }

    public void reset(){
        Log.i("MediaPlayerHolder", "reset()");
        this.currentPlayer.reset();
        // Only clears the loaded flag; the fields for the second player and the looping state are
        // left as they were.
        currentPlayerIsLoaded = false;
    }

    /**
     * Created on the first call; later calls return the same holder.
     */
    public static MediaPlayerHolder getInstance(){
        if (singleInstance == null){
            singleInstance = new MediaPlayerHolder();
        }
        return singleInstance;
    }
}
