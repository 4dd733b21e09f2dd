/*
 * Stand-in for the host daemon's CHAMgmtdbUtil (oracle.cha.util), which is not available outside
 * the host. The readers construct it to set up access to the management database (MGMTDB), from
 * which the signal definitions are read. The stand-ins read no definitions (the samplers take
 * their streams from their sample files), so there is nothing to set up: the constructor does
 * nothing and never throws the exceptions it declares (the readers catch them).
 */
package oracle.cha.util;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

/**
 * Management database access<br/>
 */
public class CHAMgmtdbUtil {

	public CHAMgmtdbUtil() throws SoftwareModuleException, NotExistsException {
	}
}
