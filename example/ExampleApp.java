// The start: does the Corona host's part for a main.lua (example/main.lua, or -Dmain.lua=FILE) under
// Robolectric, the Android host. Only run when asked: mvn -q test -Dtest=ExampleApp
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /** How long the app runs, in the main looper's time, in steps that give beacon threads time to answer. */
    private static final int STEPS = 100;
    private static final Duration STEP = Duration.ofMillis(100);

    @Test
    public void run() throws Exception {
        // Sends Log output, including errors logged under the Corona tag, to standard output so
        // that the run's messages can be seen.
        ShadowLog.stream = System.out;
        String file = System.getProperty("main.lua", "example/main.lua");
        ActivityController<CoronaActivity> app = Robolectric.buildActivity(CoronaActivity.class).setup();
        LuaState L = app.get().getRuntime().getLuaState();
        // A chunk name that starts with "@" makes Lua error messages name the file.
        L.load(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), "@" + file);
        L.call(0, 0);
        // 100 steps of 100 ms give 10 s of looper time. The real 20 ms sleep in each step lets
        // beacon threads, which run on the wall clock, finish and queue their answers before the
        // next idle.
        for (int i = 0; i < STEPS; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(20);
        }
        // Destroying the activity closes the Lua state, so beacon answers that are still queued
        // are dropped instead of running on a closed state.
        app.destroy();
    }
}
