/*
 * Runs one JUnit test from main so that Robolectric can build the activity, and passes the
 * command-line words to it through the start.calls system property, because JUnitCore builds the
 * test class itself and takes no arguments. Inside the test, AsyncTask work goes to a single
 * background thread and media lengths come from durationMs. Listeners print each plug-in event and
 * keep the latest destinationURL. A JSONTokener walks the call list, and each call is sent,
 * awaited and printed before the main looper's clock moves on. The exit code is 0 when the test
 * passes and 1 otherwise.
 */
package dradevel.hoomband.hoom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The start: plays the web page's part. Launches MainActivity under Robolectric (Android's stand-in),
 * makes each plug-in call given on the command line by name through the bridge, lets what it started
 * run (a download to its end, then SECONDS_PER_CALL seconds on the app's clock) and prints every event
 * and result. Calls are a method name, then its JSON options if it has any; $destinationURL in the
 * options stands for the last DownPlayPluginLocationEvent's destinationURL:
 * download {"url":"http://127.0.0.1:8000/a.wav","uid":"a"} play {"url":"$destinationURL"} pause stop
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Advances the paused main looper's virtual clock, not wall time, so each call costs no real
     * seconds beyond its download.
     */
    private static final int SECONDS_PER_CALL = 5;
    /** What a device's decoder would say of a source it can't read here (an MP3, say). */
    private static final int UNKNOWN_DURATION_MS = 60000;
    /**
     * Only these events are subscribed to, so any other event the plug-in sends is not printed.
     */
    private static final String[] EVENTS = {
        "DownPlayPluginProgressEvent", "DownPlayPluginLocationEvent", "DownPlayPluginErrorEvent",
        "DownPlayPluginPeriodicTimeEvent"};

    /**
     * Written by the listeners and read when options are substituted; until a location event
     * arrives, $destinationURL is replaced with nothing.
     */
    private String destinationURL = "";

    public static void main(String[] args) {
        // Joined with single spaces, so a JSON option passed as one quoted shell word keeps its
        // inner spaces while separate words are re-split by the tokenizer below.
        System.setProperty("start.calls", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // With one thread that runs tasks in order, the empty task submitted after each call
        // finishes only once every task queued before it has finished.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Asked on each prepare and getDuration: each source is read once.
        Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        ShadowMediaPlayer.setMediaInfoProvider(
            source -> media.computeIfAbsent(source, read -> new ShadowMediaPlayer.MediaInfo(durationMs(read), 0)));
        // setup drives the activity through its start-up lifecycle, so its plug-ins exist before
        // getPlugin is asked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Plugin plugin = activity.getPlugin("DownPlayPlugin");
        for (String event : EVENTS) {
            plugin.addListener(event, data -> {
                System.out.println(event + " " + data);
                // Only events that carry destinationURL update the field, so later progress or
                // error events leave the last location in place.
                if (data.has("destinationURL")) {
                    destinationURL = data.optString("destinationURL");
                }
            });
        }
        JSONTokener calls = new JSONTokener(System.getProperty("start.calls"));
        // nextClean skips whitespace and gives 0 at the end of input, and back() pushes the
        // character back so that nextValue reads the whole word; for example, play {"url":"x"}
        // pause gives play with {"url":"x"}, then pause with empty options.
        while (calls.nextClean() != 0) {
            calls.back();
            String method = calls.nextValue().toString();
            // Peeks at the next non-blank character: { means options follow, anything else starts
            // the next method name, and 0 means the input has ended, in which case nothing is
            // pushed back.
            char next = calls.nextClean();
            JSObject options = new JSObject();
            if (next != 0) {
                calls.back();
            }
            if (next == '{') {
                // The substitution works on the JSON text, so with a last destination D,
                // {"url":"$destinationURL"} is parsed again as {"url":"D"}.
                options = new JSObject(calls.nextValue().toString().replace("$destinationURL", destinationURL));
            }
            System.out.println("> " + method + " " + options);
            PluginCall call = new PluginCall(options);
            activity.callPluginMethod("DownPlayPlugin", method, call);
            // Blocks until any download this call queued on the background thread has run to its
            // end.
            background.submit(() -> { }).get();
            // Null means the method has neither resolved nor rejected the call yet, so nothing is
            // printed.
            if (call.getResult() != null) {
                System.out.println("< " + method + " " + call.getResult());
            }
            // Runs the main-looper tasks that fall due within the next SECONDS_PER_CALL virtual
            // seconds, such as timers the call started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SECONDS_PER_CALL));
        }
        background.shutdown();
    }

    /** The decoder's part: the length of a WAV (or AIFF, AU) source, whatever its name. */
    private static int durationMs(DataSource source) {
        try {
            // Reads DataSource's private dataSource string, which holds the path or URI the player
            // was given.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            // There are three cases. An android.resource: URI opens the raw resource whose id is
            // its last path segment, a name containing :// is opened as a URL (the http example
            // above), and anything else is read as a file path. A last segment that is not a
            // number throws, and the catch below handles it.
            InputStream in = name.startsWith("android.resource:")
                ? MainActivity.context.getResources().openRawResource(Integer.parseInt(Uri.parse(name).getLastPathSegment()))
                : name.contains("://") ? new URL(name).openStream() : new FileInputStream(name);
            // The buffered wrapper gives the mark and reset support that AudioSystem needs to
            // probe the header.
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
                AudioFormat format = audio.getFormat();
                // Frames divided by frames per second gives the length in milliseconds; for
                // example, 441000 frames at 44100 Hz gives 441000 × 1000 / 44100 = 10000 ms.
                return (int) (audio.getFrameLength() * 1000 / format.getFrameRate());
            }
        } catch (Exception e) {
            // Any failure lands here, including a format AudioSystem cannot parse, a missing file
            // or an unreachable URL.
            return UNKNOWN_DURATION_MS;
        }
    }
}
