// Stand-in of the Corona runtime's CoronaEnvironment (the host program is not rebuilt here).
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The running activity and runtime, and the listeners told of the runtime's life. */
public final class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
    static CoronaActivity activity;

    private CoronaEnvironment() {
    }

    /** A listener added while a runtime runs (as a plug-in is, from require) is told onLoaded at once. */
    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
        if (activity != null) {
            listener.onLoaded(activity.getRuntime());
        }
    }

    /** The activity of the running runtime, or null when none is alive. */
    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return activity.getApplicationContext();
    }
}
