/*
 * Stand-in for the host daemon's CHAUtil (oracle.cha.util), which is not available outside the
 * host: the one utility its callers use, an integer read from the environment.
 */
package oracle.cha.util;

/**
 * Utilities<br/>
 */
public final class CHAUtil {

	private CHAUtil() {
	}

	/**
	 * The integer value of the environment variable {@code name}; {@code dflt} when it is unset, not
	 * an integer, or outside [min, max]
	 */
	public static int getNumericEnv(String name, int min, int max, int dflt) {
		String text = System.getenv(name);
		if (text == null) {
			return dflt;
		}
		try {
			int value = Integer.parseInt(text.trim());
			return value < min || value > max ? dflt : value;
		} catch (NumberFormatException ex) {
			return dflt;
		}
	}
}
