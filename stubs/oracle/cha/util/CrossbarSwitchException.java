/*
 * Stand-in for the host daemon's CrossbarSwitchException (oracle.cha.util), which is not available
 * outside the host: thrown by the stand-in SignalCrossbarSwitch when a call is not valid. Not a
 * supertype or subtype of CrossbarMasterExistsException (CRFMI_ONLINE catches them apart).
 */
package oracle.cha.util;

/**
 * A signal crossbar call failed<br/>
 */
public class CrossbarSwitchException extends Exception {

	private static final long serialVersionUID = 1L;

	public CrossbarSwitchException(String message) {
		super(message);
	}
}
