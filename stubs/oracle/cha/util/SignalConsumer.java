/*
 * Stand-in for the host daemon's SignalConsumer (oracle.cha.util), which is not available outside
 * the host: the callbacks of a consumer of the SignalCrossbarSwitch.
 */
package oracle.cha.util;

/**
 * Receives the values of the signals it registered for<br/>
 */
public interface SignalConsumer {

	/**
	 * A new value of (signal, config); also the last value, when it registers
	 */
	void signalValueChanged(String signal, int config, Object value);

	/**
	 * The source of (signal, config) went away
	 */
	void masterFailed(String signal, int config);
}
