// Stand-in of the Corona runtime's CoronaActivity (the host program is not rebuilt here).
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;

/** The app's activity: its content is the overlay that plug-ins add native views to; it runs one runtime. */
public class CoronaActivity extends Activity {
    private FrameLayout overlay;
    private CoronaRuntime runtime;

    /**
     * Pausing and resuming send listeners nothing here, whereas Corona calls onSuspended and
     * onResumed then; only onLoaded, onStarted and onExiting are sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay = new FrameLayout(this);
        setContentView(overlay);
        runtime = new CoronaRuntime(this);
        CoronaEnvironment.activity = this;
        for (CoronaRuntimeListener listener : new ArrayList<>(CoronaEnvironment.listeners)) {
            listener.onLoaded(runtime);
        }
        for (CoronaRuntimeListener listener : new ArrayList<>(CoronaEnvironment.listeners)) {
            listener.onStarted(runtime);
        }
    }

    /** The listeners are told onExiting while the Lua state is open; then it closes and they are forgotten. */
    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : new ArrayList<>(CoronaEnvironment.listeners)) {
            listener.onExiting(runtime);
        }
        runtime.getLuaState().close();
        CoronaEnvironment.listeners.clear();
        CoronaEnvironment.activity = null;
        super.onDestroy();
    }

    public FrameLayout getOverlayView() {
        return overlay;
    }

    public CoronaRuntime getRuntime() {
        return runtime;
    }
}
