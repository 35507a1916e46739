// Stand-in of the Corona runtime's CoronaRuntimeTaskDispatcher (the host program is not rebuilt here).
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks later on the runtime's Lua thread, which in this stand-in is the main looper. */
public class CoronaRuntimeTaskDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    /** Queues the task; it is dropped if the runtime has exited by then. */
    public void send(CoronaRuntimeTask task) {
        handler.post(() -> {
            if (runtime.getLuaState().isOpen()) {
                task.executeUsing(runtime);
            }
        });
    }
}
