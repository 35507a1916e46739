// Stand-in of JNLua's JavaFunction, for the LuaJ-based LuaState in this folder.
package com.naef.jnlua;

/** A Java function that Lua calls: it reads its arguments from L and returns how many values it pushed. */
public interface JavaFunction {
    int invoke(LuaState L);
}
