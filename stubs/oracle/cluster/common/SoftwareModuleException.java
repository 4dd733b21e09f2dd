/*
 * Stand-in for the clusterware's SoftwareModuleException (oracle.cluster.common), which is not
 * available outside the host. The readers catch it from CHAMgmtdbUtil's constructor; the stand-in
 * never throws it. Not related to NotExistsException (the readers multi-catch both).
 */
package oracle.cluster.common;

/**
 * A cluster software module failed<br/>
 */
public class SoftwareModuleException extends Exception {

	private static final long serialVersionUID = 1L;
}
