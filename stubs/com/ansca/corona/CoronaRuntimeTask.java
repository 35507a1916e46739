// Stand-in of the Corona runtime's CoronaRuntimeTask (the host program is not rebuilt here).
package com.ansca.corona;

/** Work to run on the runtime's Lua thread, sent through a CoronaRuntimeTaskDispatcher. */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
