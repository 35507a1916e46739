// Stand-in of the Corona runtime's CoronaRuntime (the host program is not rebuilt here).
package com.ansca.corona;

import android.app.Activity;
import android.graphics.Point;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * A runtime's Lua state, with what the plug-in reads of Corona's API: require of "plugin.X" creates
 * plugin.X.LuaLoader and calls it with the module name; display describes a 320 x 480 content area
 * letterboxed onto the screen; transition.to sets the given fields at once (nothing is animated).
 */
public class CoronaRuntime {
    /**
     * Only time is dropped from params, so Corona's other transition options, such as delay,
     * transition or onComplete, are set on the object as plain fields and onComplete is never
     * called.
     */
    private static final String HOST_LUA = "local searcher, width, height = ...\n"
            + "table.insert(package.searchers, 1, searcher)\n"
            + "local scale = math.min(width / 320, height / 480)\n"
            + "display = {contentWidth = 320, contentHeight = 480, actualContentWidth = width / scale,\n"
            + "    actualContentHeight = height / scale, contentScaleY = 1 / scale}\n"
            + "transition = {to = function(object, params)\n"
            + "    for key, value in pairs(params) do if key ~= 'time' then object[key] = value end end\n"
            + "end}\n";

    private final LuaState luaState = new LuaState();

    CoronaRuntime(Activity activity) {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        luaState.load(HOST_LUA, "=host");
        luaState.pushJavaFunction(CoronaRuntime::searchPlugin);
        luaState.pushNumber(screen.x);
        luaState.pushNumber(screen.y);
        luaState.call(3, 0);
    }

    public LuaState getLuaState() {
        return luaState;
    }

    /** The package searcher for plug-ins: a loader that is a new plugin.X.LuaLoader. */
    private static int searchPlugin(LuaState L) {
        String name = L.toString(1);
        if (!name.startsWith("plugin.")) {
            return 0;
        }
        try {
            L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            L.pushString("\n\tno class " + name + ".LuaLoader");
        }
        return 1;
    }
}
