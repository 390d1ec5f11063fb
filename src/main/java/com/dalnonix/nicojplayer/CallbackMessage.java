/*
 * A single-method callback through which asynchronous work reports its success value.
 */
package com.dalnonix.nicojplayer;

/**
 * Tells a caller that asynchronous work is done; S is the type of the success value, F of the
 * failure value.
 */
public interface CallbackMessage<S, F> {
	void sendMessageSuccess(S success);
}
