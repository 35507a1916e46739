// Stand-in of JNLua's NamedJavaFunction, for the LuaJ-based LuaState in this folder.
package com.naef.jnlua;

/** A Java function with the name it is registered under. */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
