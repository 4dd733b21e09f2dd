/*
 * Stand-in for the host daemon's detail store (oracle.cha.target.DetailStore), which is not
 * available outside the host. It holds the details of one observation as its callers put them.
 */
package oracle.cha.target;

/**
 * Details carried by one observation<br/>
 */
public class DetailStore {
}
