/*
 * Stand-in for the host daemon's JsonGenerationException (oracle.cha.json), which is not available
 * outside the host: thrown by the stand-in JsonGenerator when a map cannot be written as JSON.
 */
package oracle.cha.json;

/**
 * A map could not be written as JSON<br/>
 */
public class JsonGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
