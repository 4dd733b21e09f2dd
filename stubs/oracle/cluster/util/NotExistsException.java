/*
 * Stand-in for the clusterware's NotExistsException (oracle.cluster.util), which is not available
 * outside the host. The readers catch it from CHAMgmtdbUtil's constructor; the stand-in never
 * throws it. Not related to SoftwareModuleException (the readers multi-catch both).
 */
package oracle.cluster.util;

/**
 * Something looked up in the cluster does not exist<br/>
 */
public class NotExistsException extends Exception {

	private static final long serialVersionUID = 1L;
}
