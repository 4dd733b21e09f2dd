/*
 * Stand-in for the host daemon's SignalSource (oracle.cha.util), which is not available outside
 * the host. The callers use it only as the type of a source of the SignalCrossbarSwitch, so it is
 * a marker.
 */
package oracle.cha.util;

/**
 * Something that publishes signal values on the crossbar<br/>
 */
public interface SignalSource {
}
