/*
 * Stand-in: a small replacement for the outside login library nicolib (not served by any
 * registry), written from its callers in this app. Only the members the app uses.
 */
package nicolib.api;

/**
 * A failed exchange with the login service.
 */
public class NicoApiException extends Exception {

	public NicoApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
