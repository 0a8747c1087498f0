/*
 * Level-filtered static logging that hands messages to one registered IClientBridge. Each level
 * method compares its fixed constant with the shared threshold and, when the constant is at or
 * above it, passes tag, message and optional throwable through showMessage to the bridge. Level
 * and bridge are static state shared by all callers, and messages are dropped until
 * setClientBridge supplies a bridge.
 */
package com.calrilin.toutapiclient.util;

import com.calrilin.toutapiclient.IClientBridge;

/**
 * Logging Class
 */
public class Logger {

    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int WTF = 5;
    /**
     * Defaults to ERROR, so only e and wtf messages pass until setLevel lowers it; with level INFO
     * (2), d (1) is dropped while w (3) passes.
     */
    private static int sLevel = ERROR;
    /**
     * Stays null until setClientBridge is called; each later call replaces the previous bridge.
     */
    private static IClientBridge mClientBridge = null;
    public static void d(String tag, String message) {
        if (DEBUG >= sLevel) {
            showMessage(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (ERROR >= sLevel) {
            showMessage(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable ex) {
        if (ERROR >= sLevel) {
           showMessage(tag, message, ex);
        }
    }

    public static int getLevel() {
        return sLevel;
    }

    public static void i(String tag, String message) {
        if (INFO >= sLevel) {
            showMessage(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable ex) {
        if (INFO >= sLevel) {
            showMessage(tag, message, ex);
        }
    }

    public static void setClientBridge(IClientBridge clientBridge){
        mClientBridge = clientBridge;
    }

    /**
     * No range check; a value above WTF (5) suppresses every message, and one at or below VERBOSE
     * lets all through.
     */
    public static void setLevel(int level) {
        sLevel = level;
    }

    /**
     * Skips the level filter, so a direct call is blocked only by a null bridge.
     */
    public static void showMessage(String tag, String message){
        showMessage(tag, message, null);
    }

    public static void showMessage(String tag, String message, Throwable ex){
        if (mClientBridge != null){
            mClientBridge.showMessage(tag, message, ex);
        }
    }

    public static void v(String tag, String message) {
        if (VERBOSE >= sLevel) {
            showMessage(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (WARN >= sLevel) {
            showMessage(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable ex) {
        if (WARN >= sLevel) {
            showMessage(tag, message, ex);
        }
    }

    public static void wtf(String tag, String message) {
        if (WTF >= sLevel) {
            showMessage(tag, message);
        }
    }

    public static void wtf(String tag, String message, Throwable ex) {
        if (WTF >= sLevel) {
            showMessage(tag, message, ex);
        }
    }
}
