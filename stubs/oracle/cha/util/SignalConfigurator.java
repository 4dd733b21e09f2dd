/*
 * Stand-in for the host daemon's SignalConfigurator (oracle.cha.util), which is not available
 * outside the host. The real one loads a rule set's signal definitions from the management
 * database into a native sampler. The stand-in samplers replay files whose columns are their
 * streams, so there are no definitions to load: readSignals only checks its arguments and logs
 * the rule set.
 */
package oracle.cha.util;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.CLSCHNative;
import oracle.cha.impl.nativesystem.CRFMINative;

/**
 * Loads signal definitions into the samplers<br/>
 */
public class SignalConfigurator {

	private static final Logger LOG = Logger.getLogger(SignalConfigurator.class.getName());

	public SignalConfigurator() {
	}

	/**
	 * Signals of rule set {@code ruleSet} for the OS sampler
	 */
	public void readSignals(CRFMINative crfmi, int ruleSet) {
		Objects.requireNonNull(crfmi, "crfmi");
		LOG.log(Level.FINE, "Rule set {0} for CRFMI: no definitions in the stand-in", ruleSet);
	}

	/**
	 * Signals of rule set {@code ruleSet} for the database sampler
	 */
	public void readSignals(CLSCHNative clsch, int ruleSet) {
		Objects.requireNonNull(clsch, "clsch");
		LOG.log(Level.FINE, "Rule set {0} for CLSCH: no definitions in the stand-in", ruleSet);
	}
}
