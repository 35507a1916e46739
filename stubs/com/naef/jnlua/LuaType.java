// Stand-in of JNLua's LuaType, for the LuaJ-based LuaState in this folder.
package com.naef.jnlua;

/** Lua's value types, in the order of Lua's (and LuaJ's) type numbers. */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
