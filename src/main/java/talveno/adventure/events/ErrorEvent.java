package talveno.adventure.events;

/**
 * Used to publish error events
 * 
 */
public class ErrorEvent {

	private Throwable exception;

	/**
	 * Stores the throwable as given, including null.
	 */
	public ErrorEvent(Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}

}
