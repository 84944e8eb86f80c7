/*
 * Wraps a javax.script engine looked up under the name "javascript", so callers can exchange
 * variables with scripts and evaluate script text. When no engine is found, or the lookup throws,
 * engine stays null. put then does nothing, and get and eval return null instead of failing.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

//----------------------------------------------------------------------------------------------
public class JsEngine {
    //----------------------
    private static String logTag = JsEngine.class.getSimpleName();
    //----------------------

    //----------------------
    ScriptEngine engine;

    //--------------------------------------------------
    JsEngine() {
        //--------------------------------------------------
        // Generate script engine to use java and js both
        //--------------------------------------------------
        try {
            //--------------------------------------------------
            ScriptEngineManager engineManager = new ScriptEngineManager();
            // getEngineByName returns null when no engine is registered under that name, and that
            // is handled the same way as an exception below.
            engine = engineManager.getEngineByName("javascript");

            //--------------------------------------------------
        } catch (Exception e) {
            engine = null;
        }
    }

    //--------------------------------------------------
    void put(String valName, Object val) {
        //--------------------------------------------------
        if (engine != null) {
            // Binds the value in the engine's default scope, where later eval calls can read it by
            // that name.
            engine.put(valName, val);
        }
    }

    //--------------------------------------------------
    Object get(String valName) {
        //--------------------------------------------------
        if (engine != null) {
            // Returns null both for an unbound name and when no engine exists.
            return engine.get(valName);
        }
        return null;
    }

    //--------------------------------------------------
    Object eval(String js) throws Exception {
        //--------------------------------------------------
        if (engine != null) {
            // Returns the script's last value. Script errors propagate to the caller as
            // exceptions.
            return engine.eval(js);
        }
        return null;
    }
    //----------------------
}
//----------------------------------------------------------------------------------------------
