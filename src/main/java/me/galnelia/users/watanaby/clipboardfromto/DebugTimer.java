/*
 * Measures elapsed wall-clock milliseconds since start() through one static start time shared by
 * all callers; getDiff(true) also restarts the interval.
 */
package me.galnelia.users.watanaby.clipboardfromto;

public class DebugTimer {
    static long startTime;
    static void start() {
        startTime = System.currentTimeMillis();
    }

    static long getDiff(boolean restart) {
        long endTime = System.currentTimeMillis();
        long ret = endTime - startTime;
        if (restart)
            startTime = endTime;
        return ret;
    }

    static long getDiff() {
        return getDiff(false);
    }
}
