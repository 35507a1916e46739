// Stand-in of the Corona runtime's CoronaRuntimeListener (the host program is not rebuilt here).
package com.ansca.corona;

/** Told of a runtime's life: see CoronaActivity, which calls these. */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
