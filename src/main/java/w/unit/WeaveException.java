/*
 * Unchecked exception, so throwing it needs no throws clause. Each constructor passes its
 * arguments unchanged to RuntimeException.
 */
package w.unit;

public class WeaveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeaveException() {
		super();
	}

	public WeaveException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public WeaveException(String message, Throwable cause) {
		super(message, cause);
	}

	public WeaveException(String message) {
		super(message);
	}

	public WeaveException(Throwable cause) {
		super(cause);
	}
}
