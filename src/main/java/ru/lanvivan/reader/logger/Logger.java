package ru.lanvivan.reader.logger;

import android.util.Log;

/**
 * Thin layer over android.util.Log with the tag taken from a class or a given name.
 * Needs no Context, so static fields may create it before the Application starts.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void verbose(String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void warning(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public void log(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void log(Throwable t) {
        Log.w(tag, String.valueOf(t), t);
    }
}
