// Stand-in of JNLua's LuaState: the members the plug-in and its host call, over LuaJ's Globals.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * A Lua state with a value stack, as JNLua has it. Positive indices count from the bottom of the
 * frame of the Java function being called (1 is its first argument), negative ones from the top;
 * REGISTRYINDEX stands for the registry table.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    /** What ref returns for nil. */
    public static final int REFNIL = -1;

    private Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final List<LuaValue> stack = new ArrayList<>();
    private int base;
    private int lastRef;

    public boolean isOpen() {
        return globals != null;
    }

    public void close() {
        globals = null;
        stack.clear();
    }

    /** Loads a chunk of Lua source and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        // A syntax error comes out as LuaJ's LuaError, not as JNLua's LuaSyntaxException.
        push(globals.load(chunk, chunkName));
    }

    /** Calls the function under the nargs arguments on top, leaving nresults results. */
    public void call(int nargs, int nresults) {
        int function = stack.size() - nargs - 1;
        LuaValue[] args = stack.subList(function + 1, stack.size()).toArray(new LuaValue[0]);
        LuaValue f = stack.get(function);
        setTop(function);
        Varargs results = f.invoke(args);
        // Only results 1 to nresults are pushed, so a negative count such as JNLua's MULTRET
        // pushes none here, where JNLua pushes them all. A Lua error surfaces as LuaError instead
        // of JNLua's LuaRuntimeException.
        for (int i = 1; i <= nresults; i++) {
            push(results.arg(i));
        }
    }

    /** Builds a table of the functions under their names, stores it as package.loaded[name] and pushes it. */
    public void register(String name, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), wrap(function));
        }
        globals.get("package").get("loaded").set(name, module);
        push(module);
    }

    /** Pops the top value, keeps it in the registry and returns its reference (REFNIL for nil). */
    public int ref(int index) {
        LuaValue v = stack.remove(stack.size() - 1);
        if (v.isnil()) {
            return REFNIL;
        }
        // Every reference is a new number and unref frees none for reuse, unlike Lua's luaL_ref,
        // which hands freed numbers out again.
        value(index).rawset(++lastRef, v);
        return lastRef;
    }

    public void unref(int index, int reference) {
        value(index).rawset(reference, LuaValue.NIL);
    }

    /** The type of the value at index, or null where there is none. */
    public LuaType type(int index) {
        LuaValue v = value(index);
        return v == null ? null : LuaType.values()[v.type()];
    }

    public String typeName(int index) {
        LuaValue v = value(index);
        return v == null ? "no value" : v.typename();
    }

    public boolean isNoneOrNil(int index) {
        LuaValue v = value(index);
        return v == null || v.isnil();
    }

    /** The string or number at index as a string, else null. */
    public String toString(int index) {
        LuaValue v = value(index);
        return v != null && v.isstring() ? v.tojstring() : null;
    }

    /** The number (or numeric string) at index, else 0. */
    public double toNumber(int index) {
        LuaValue v = value(index);
        return v != null && v.isnumber() ? v.todouble() : 0;
    }

    public void getField(int index, String key) {
        push(value(index).get(key));
    }

    /** Pops the top value into field key of the table at index. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, stack.remove(stack.size() - 1));
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void rawGet(int index, int key) {
        push(value(index).rawget(key));
    }

    public void pop(int count) {
        setTop(stack.size() - count);
    }

    public void remove(int index) {
        stack.remove(absolute(index));
    }

    public void pushValue(int index) {
        push(value(index));
    }

    public void pushString(String s) {
        push(LuaValue.valueOf(s));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushJavaFunction(JavaFunction f) {
        push(wrap(f));
    }

    public void newTable() {
        push(new LuaTable());
    }

    private void push(LuaValue v) {
        stack.add(v);
    }

    private void setTop(int size) {
        while (stack.size() > size) {
            stack.remove(stack.size() - 1);
        }
    }

    private int absolute(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = absolute(index);
        return i >= base && i < stack.size() ? stack.get(i) : null;
    }

    /** A Lua function that calls f in a frame of its own; a Java exception in f becomes a Lua error. */
    private LuaValue wrap(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                for (int i = 1; i <= args.narg(); i++) {
                    push(args.arg(i));
                }
                try {
                    int n = f.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e);
                } finally {
                    setTop(base);
                    base = callerBase;
                }
            }
        };
    }
}
