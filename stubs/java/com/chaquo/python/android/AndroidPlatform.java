/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform (see Python.java): Chaquopy's
 * runtime only loads on Android. Holds nothing; Python.start takes it as the real one does.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
