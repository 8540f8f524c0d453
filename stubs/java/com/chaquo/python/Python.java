/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose runtime only loads on Android. It runs
 * the project's own modules from src/main/python (system property vais.python.path) with this
 * machine's python3; see PyObject.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

public class Python {
    private static Python instance;

    private Python() {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(name, name);
    }
}
