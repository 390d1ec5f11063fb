/*
 * Keeps one value per thread behind a soft reference, so each thread reads back only what it
 * stored itself.
 */
package com.dalnonix.nicojplayer;

import java.lang.ref.SoftReference;

/**
 * A soft reference of its own for each thread, so a cached object is never shared between
 * threads and may be dropped when memory runs low.
 */
public class ThreadSoftReference<T> {

	private final ThreadLocal<SoftReference<T>> mReference = new ThreadLocal<SoftReference<T>>();

	/**
	 * This thread's value, or null when none was set or it was collected.
	 */
	public T getValue() {
		SoftReference<T> reference = mReference.get();
		// A thread that never called setValue has no wrapper, so null is returned without touching
		// a reference.
		return (reference == null) ? null : reference.get();
	}

	public void setValue(T value) {
		mReference.set(new SoftReference<T>(value));
	}
}
