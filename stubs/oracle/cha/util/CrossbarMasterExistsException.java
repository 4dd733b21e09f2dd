/*
 * Stand-in for the host daemon's CrossbarMasterExistsException (oracle.cha.util), which is not
 * available outside the host: thrown by the stand-in SignalCrossbarSwitch when a second source
 * registers for a (signal, config) that another source holds. This is how readers elect a master.
 */
package oracle.cha.util;

/**
 * Another source already holds the signal<br/>
 */
public class CrossbarMasterExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CrossbarMasterExistsException(String message) {
		super(message);
	}
}
