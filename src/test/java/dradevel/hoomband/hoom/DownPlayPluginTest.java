/*
 * Drives DownPlayPlugin through the stubbed bridge as the web page would. A local HTTP server
 * serves a fixed 40 KiB byte pattern, and Robolectric's MediaPlayer shadow stands in for the
 * decoder. setUp wires its seams before the activity is built: AsyncTask work goes to one
 * background thread, every created MediaPlayer is recorded, and every source reports DURATION_MS.
 * It then records the four events as "name data" strings. Tests use send to fire a call without
 * waiting or call to also wait for background work, idle to move the main looper's virtual clock,
 * and events to read results back by name.
 */
package dradevel.hoomband.hoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Each job through MainActivity and the bridge, as the web page reaches them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownPlayPluginTest {
    /**
     * Every source reports 10000 ms, so periodic events carry durationTime 10, seek 0.5 lands at
     * 5000 and a track completes after idle(10000).
     */
    private static final int DURATION_MS = 10000;
    /**
     * The media-info provider never opens this path, so the file need not exist.
     */
    private static final String TRACK = "/sdcard/Music/track.mp3";
    private static final String[] EVENTS = {
        "DownPlayPluginProgressEvent", "DownPlayPluginLocationEvent", "DownPlayPluginErrorEvent",
        "DownPlayPluginPeriodicTimeEvent"};

    /**
     * One thread, so the empty task that call submits waits for every download queued before it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Filled in creation order by the create listener, so the last entry is the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Guarded by its own lock because listeners may run on the download's thread while the test
     * thread polls in awaitProgress.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled below with (byte)(i × 7), a pattern that repeats every 256 bytes and is not constant,
     * so the encryption check has content to look for.
     */
    private final byte[] song = new byte[40 * 1024];
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;
    /**
     * Replaced by every send, including those made through call, so assertions on it always
     * concern the most recent call.
     */
    private PluginCall lastCall;

    @Before
    public void setUp() throws IOException {
        // Must precede building the activity so that no AsyncTask starts on Robolectric's default
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The device's decoder: each source lasts DURATION_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 7);
        }
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so two slow responses, as in stopalldownload, are served at the same
        // time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends a 404 with no body, which drives the error-event test.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Slow paths sleep 50 ms per 1 KiB chunk, 40 × 50 = 2000 ms in all, long enough to be
            // stopped mid-transfer.
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            // The announced length is 40960, which the first progress event must report as
            // totalBytesExpectedToWrite.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 40960 is a whole number of 1024-byte chunks, so no write runs past the array.
                for (int i = 0; i < song.length; i += 1024) {
                    out.write(song, i, 1024);
                    out.flush();
                    sleep(slow ? 50 : 0);
                }
            } catch (IOException e) {
                // the app stopped reading
            }
        });
        server.start();
        // The controller is kept so that a test can run the activity's destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Plugin plugin = activity.getPlugin("DownPlayPlugin");
        for (String event : EVENTS) {
            plugin.addListener(event, data -> {
                synchronized (events) {
                    events.add(event + " " + data);
                }
            });
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that never downloaded or played, so
        // stopalldownload and stop must tolerate having nothing to stop.
        call("stopalldownload", "{}");
        call("stop", "{}");
        server.stop(0);
        // Interrupts the worker if a download is still running.
        background.shutdownNow();
    }

    /** What the web page does: a call by name with JSON options. */
    private Object send(String method, String options) throws Exception {
        lastCall = new PluginCall(new JSObject(options));
        // Gives whatever the plug-in method returns; a void method gives null.
        return activity.callPluginMethod("DownPlayPlugin", method, lastCall);
    }

    /** A call, then the download it started runs to its end. */
    private Object call(String method, String options) throws Exception {
        Object result = send(method, options);
        // The empty task completes only after the single background thread has finished every task
        // queued before it.
        background.submit(() -> { }).get();
        return result;
    }

    private void idle(long ms) {
        // Moves the paused looper's virtual clock and runs only the tasks due within ms; idle(0)
        // runs what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the caller carries on.
            Thread.currentThread().interrupt();
        }
    }

    private List<String> events(String name) {
        List<String> found = new ArrayList<>();
        synchronized (events) {
            for (String event : events) {
                // Matching on the name plus a space keeps one event name from matching another
                // that merely starts with it; "DownPlayPluginLocationEvent {…}" yields "{…}".
                if (event.startsWith(name + " ")) {
                    found.add(event.substring(name.length() + 1));
                }
            }
        }
        return found;
    }

    private void awaitProgress() {
        // Polls wall-clock time every 10 ms for up to 10 s, because downloads run on a real thread
        // and not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (events("DownPlayPluginProgressEvent").isEmpty() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        assertFalse("no progress event", events("DownPlayPluginProgressEvent").isEmpty());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File media(String name) {
        // media("") gives the media folder itself.
        return new File(MainActivity.appDataDir + "/files/media/" + name);
    }

    private MediaPlayerHolder holder() {
        return MediaPlayerHolder.getInstance();
    }

    @Test
    public void startRegistersThePluginAndSetsUpTheApp() {
        assertTrue(activity.getPlugin("DownPlayPlugin") instanceof DownPlayPlugin);
        assertEquals(activity.getApplicationInfo().dataDir, MainActivity.appDataDir);
        assertSame(activity.getApplicationContext(), MainActivity.context);
        assertSame(activity.getSystemService(Context.AUDIO_SERVICE), AudioManagerHelper.getAudio());
        assertSame(AudioManagerHelper.getInstance(), AudioManagerHelper.getInstance());
        assertEquals("Sample User", AudioManagerHelper.callMyName());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Runs onDestroy, after which the helper must hold no AudioManager.
        controller.destroy();
        assertNull(AudioManagerHelper.getAudio());
    }

    @Test
    public void playStartsATrackAndSendsTheTimeEverySecond() throws Exception {
        call("play", "{\"url\":\"" + TRACK + "\",\"category\":\"GUIDE\"}");
        assertTrue(lastCall.isResolved());
        // The Boolean arrives as the plug-in method's return value, not through the call's result.
        assertEquals(Boolean.TRUE, call("isPlaying", "{}"));
        assertEquals(DataSource.toDataSource(TRACK), shadowOf(holder().getCurrentPlayer()).getDataSource());
        // Only the ticks at 1000 and 2000 ms fall within 2500 ms, so there are exactly two events,
        // at 1 and 2 seconds of 10.
        idle(2500);
        assertEquals(List.of("{\"currentTime\":1,\"durationTime\":10}", "{\"currentTime\":2,\"durationTime\":10}"),
            events("DownPlayPluginPeriodicTimeEvent"));
        holder().release();
    }

    @Test
    public void aLoopHandsOverToTheChainedPlayerOnEachCompletion() throws Exception {
        call("play", "{\"url\":\"" + TRACK + "\",\"category\":\"MUSIC_LOOP\",\"loop\":true}");
        // Runs the looper work due now, such as prepare callbacks, so the two players reach their
        // states.
        idle(0);
        MediaPlayer first = holder().getCurrentPlayer();
        MediaPlayer second = holder().getSecondPlayer();
        assertEquals(State.STARTED, shadowOf(first).getState());
        assertEquals(State.PREPARED, shadowOf(second).getState());
        assertEquals(1.0f, shadowOf(first).getLeftVolume(), 0f);
        // After 10000 ms the first player completes: the chained player becomes current, a fresh
        // one is prepared behind it, and the first is released to END.
        idle(DURATION_MS);
        assertSame(second, holder().getCurrentPlayer());
        assertNotNull(holder().getSecondPlayer());
        assertNotSame(second, holder().getSecondPlayer());
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.PREPARED, shadowOf(holder().getSecondPlayer()).getState());
    }

    @Test
    public void aStoryLoopFadesInFromSilence() throws Exception {
        call("play", "{\"url\":\"" + TRACK + "\",\"category\":\"STORY_LOOP\",\"loop\":true}");
        idle(0);
        MediaPlayer player = holder().getCurrentPlayer();
        // The holder's volume starts at 0 while the player still reads 1.0, until the first fade
        // tick sets it.
        assertEquals(0f, holder().volume, 0f);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0f);
        // 90000 / 50 = 1800 ticks, so each tick adds 0.4 / 1800 ≈ 0.000222.
        float step = 0.4f / (90000 / 50);
        // Real sleep, not idle, because the test measures the rise across wall-clock time.
        sleep(300);
        idle(0);
        float raised = holder().volume;
        assertTrue("volume " + raised, raised >= 2 * step && raised < 0.4f);
        // The player's volume lags the holder's by one step, within a tenth of a step.
        assertEquals(raised - step, shadowOf(player).getLeftVolume(), step / 10);
        sleep(300);
        idle(0);
        assertTrue(holder().volume > raised);
    }

    @Test
    public void downloadStoresTheFileEncryptedAndPlayDecryptsIt() throws Exception {
        call("download", "{\"url\":\"" + url("/song.mp3") + "\",\"uid\":\"u1\"}");
        assertTrue(lastCall.isResolved());
        List<String> progress = events("DownPlayPluginProgressEvent");
        assertFalse(progress.isEmpty());
        JSONObject first = new JSONObject(progress.get(0));
        assertEquals(song.length, first.getInt("totalBytesExpectedToWrite"));
        assertEquals("u1", first.getString("uid"));
        String destination = media("song").getPath();
        // The destination is the media folder plus the file name without its extension, while the
        // bytes themselves are stored as song.lock.
        assertEquals(List.of(new JSObject().put("destinationURL", destination).put("uid", "u1").toString()),
            events("DownPlayPluginLocationEvent"));
        assertFalse(media("song").exists());
        byte[] locked = Files.readAllBytes(media("song.lock").toPath());
        // ISO-8859-1 maps each byte to one character, so a string search finds the first 64
        // plaintext bytes if they were stored as is.
        assertFalse(new String(locked, "ISO-8859-1").contains(new String(song, 0, 64, "ISO-8859-1")));

        call("play", "{\"url\":\"" + destination + "\"}");
        // Playing the destination writes the decrypted bytes to playing.mp3 and plays that file.
        assertArrayEquals(song, Files.readAllBytes(media("playing.mp3").toPath()));
        assertEquals(DataSource.toDataSource(media("playing.mp3").getPath()),
            shadowOf(holder().getCurrentPlayer()).getDataSource());
        assertTrue(holder().isPlaying());
    }

    @Test
    public void pauseThenUnpauseResumesWhereItWasAndSeekGoesToAFraction() throws Exception {
        // Pausing with nothing playing must not fail.
        call("pause", "{}");
        call("play", "{\"url\":\"" + TRACK + "\"}");
        idle(2000);
        call("pause", "{}");
        assertTrue(lastCall.isResolved());
        assertFalse(holder().isPlaying());
        // Three paused seconds must not move the position, which stays at the 2000 ms reached
        // before the pause.
        idle(3000);
        call("unpause", "{}");
        assertTrue(holder().isPlaying());
        assertEquals(2000, holder().getCurrentPlayer().getCurrentPosition());
        // seekSec is a fraction of the length: 0.5 × 10000 = 5000 ms, reached once the looper
        // runs.
        call("seek", "{\"seekSec\":0.5}");
        assertTrue(lastCall.isResolved());
        idle(0);
        assertEquals(DURATION_MS / 2, holder().getCurrentPlayer().getCurrentPosition());
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        call("play", "{\"url\":\"" + TRACK + "\"}");
        MediaPlayer player = holder().getCurrentPlayer();
        call("stop", "{}");
        assertTrue(lastCall.isResolved());
        assertEquals(Boolean.FALSE, call("isPlaying", "{}"));
        // The stub's result format: "resolved" followed by the data the call passed to success.
        assertEquals("resolved {\"isPlaying\":false}", lastCall.getResult());
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(holder().getCurrentPlayer());
    }

    @Test
    public void stopdownloadStopsARunningDownload() throws Exception {
        // Stopping an unknown uid must not throw.
        call("stopdownload", "{\"uid\":\"unknown\"}");
        // send rather than call, because call would wait out the whole 2-second slow transfer.
        send("download", "{\"url\":\"" + url("/slow/a.mp3") + "\",\"uid\":\"a\"}");
        awaitProgress();
        // call waits for the stopped task to end, after which there is no location event and no
        // partial lock file.
        call("stopdownload", "{\"uid\":\"a\"}");
        assertTrue(events("DownPlayPluginLocationEvent").isEmpty());
        assertFalse(media("a.lock").exists());
    }

    @Test
    public void stopalldownloadStopsEveryDownload() throws Exception {
        send("download", "{\"url\":\"" + url("/slow/a.wav") + "\",\"uid\":\"a\"}");
        send("download", "{\"url\":\"" + url("/slow/b.m4a") + "\",\"uid\":\"b\"}");
        awaitProgress();
        call("stopalldownload", "{}");
        assertTrue(events("DownPlayPluginLocationEvent").isEmpty());
        assertFalse(media("a.lock").exists());
        assertFalse(media("b.lock").exists());
    }

    @Test
    public void aNewDownloadForTheSameUidCancelsTheOld() throws Exception {
        send("download", "{\"url\":\"" + url("/slow/old.mp3") + "\",\"uid\":\"a\"}");
        awaitProgress();
        // Replacing uid a leaves only the new download's location event and its lock file.
        call("download", "{\"url\":\"" + url("/new.wav") + "\",\"uid\":\"a\"}");
        assertEquals(1, events("DownPlayPluginLocationEvent").size());
        assertTrue(events("DownPlayPluginLocationEvent").get(0).contains("new"));
        assertFalse(media("old.lock").exists());
        assertTrue(media("new.lock").exists());
    }

    @Test
    public void aFailedDownloadSendsAnErrorEvent() throws Exception {
        call("download", "{\"url\":\"" + url("/missing.mp3") + "\",\"uid\":\"m\"}");
        assertTrue(events("DownPlayPluginLocationEvent").isEmpty());
        // A 404 gives an error event that names the uid and no location event.
        assertEquals("m", new JSONObject(events("DownPlayPluginErrorEvent").get(0)).getString("uid"));
    }

    @Test
    public void removeDeletesOneLockedFileAndRemoveallEmptiesTheMediaFolder() throws Exception {
        call("removeall", "{}");
        // mkdirs must return true, so no media folder exists after the first removeall.
        assertTrue(media("").mkdirs());
        assertTrue(media("a.lock").createNewFile());
        assertTrue(media("b.lock").createNewFile());
        assertTrue(media("playing.mp3").createNewFile());
        // Called with the path without .lock, it removes a.lock and leaves b.lock.
        call("remove", "{\"url\":\"" + media("a").getPath() + "\"}");
        assertFalse(media("a.lock").exists());
        assertTrue(media("b.lock").exists());
        call("removeall", "{}");
        // The folder must still exist, since list() would give null otherwise, and be empty,
        // playing.mp3 included.
        assertEquals(0, media("").list().length);
    }

    /** Starts a bundled sound by the given call and checks that its player loops it. */
    private MediaPlayer assertLoops(String method, int resId) throws Exception {
        call(method, "{}");
        // The newest player, taken from the create listener, is the one this call started.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(resId, shadowOf(player).getSourceResId());
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        return player;
    }

    @Test
    public void theBundledSoundsLoopAndPauseOrStop() throws Exception {
        // Pausing a guide that was never started must not fail.
        call("pauseguide", "{}");
        MediaPlayer guide = assertLoops("playguide", R.raw.meditationloop);
        call("pauseguide", "{}");
        assertEquals(State.PAUSED, shadowOf(guide).getState());
        MediaPlayer story = assertLoops("playTestMaterial", R.raw.story);
        call("stopTestMaterial", "{}");
        assertEquals(State.STOPPED, shadowOf(story).getState());
    }

    @Test
    public void initializeLogs() throws Exception {
        call("initialize", "{\"url\":\"" + TRACK + "\"}");
        // The first message logged under the Loading tag.
        assertEquals("initialize ...", ShadowLog.getLogsForTag("Loading").get(0).msg);
    }
}
