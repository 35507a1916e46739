// Stand-in of the Corona runtime's CoronaLua (the host program is not rebuilt here).
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

/** Corona's helpers for listeners and events. */
public final class CoronaLua {
    public static final int REFNIL = LuaState.REFNIL;

    private CoronaLua() {
    }

    /** A function, or a table with a function field of the given name. */
    public static boolean isListener(LuaState L, int index, String name) {
        if (L.type(index) == LuaType.FUNCTION) {
            return true;
        }
        if (L.type(index) != LuaType.TABLE) {
            return false;
        }
        L.getField(index, name);
        boolean isListener = L.type(-1) == LuaType.FUNCTION;
        L.pop(1);
        return isListener;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /** Pushes an event table with the given name. */
    public static void newEvent(LuaState L, String name) {
        L.newTable();
        L.pushString(name);
        L.setField(-2, "name");
    }

    public static void pushValue(LuaState L, Object value) {
        if (value instanceof String) {
            L.pushString((String) value);
        } else if (value instanceof Boolean) {
            L.pushBoolean((Boolean) value);
        } else {
            L.pushNumber(((Number) value).doubleValue());
        }
    }

    /**
     * Pops the event on top and calls the listener: a function with the event, or a table's field
     * named by event.name with the table and the event. Its nresults results are left on top.
     */
    public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, listenerRef);  // event listener
        int nargs = 1;
        if (L.type(-1) == LuaType.TABLE) {
            L.getField(-2, "name");
            L.getField(-2, L.toString(-1));
            L.remove(-2);  // event listener function
            L.pushValue(-2);
            nargs = 2;
        }
        L.pushValue(-2 * nargs);
        L.call(nargs, nresults);
        for (int i = 0; i < nargs; i++) {
            L.remove(-nresults - 1);
        }
    }
}
