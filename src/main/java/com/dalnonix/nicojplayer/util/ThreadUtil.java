/*
 * Reports whether the calling thread is the main thread, checked against the process main looper
 * or the given Context's main looper.
 */
package com.dalnonix.nicojplayer.util;

import android.content.Context;
import android.os.Looper;

public abstract class ThreadUtil {
    public static boolean isInMainThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    public static boolean isInMainThread(Context context) {
        return (Thread.currentThread() == context.getMainLooper().getThread());
    }
}
