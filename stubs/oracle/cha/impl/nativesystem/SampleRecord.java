/*
 * Stand-in for the host daemon's SampleRecord (oracle.cha.impl.nativesystem), which is not
 * available outside the host: one sample of a native sampler (CRFMINative, CLSCHNative). The
 * getters return the live, mutable maps; SMR_ONLINE rewrites them in place.
 * clearStatistics puts a new empty map in place of the statistics rather than emptying the old
 * one, so a caller that kept the old map (SMR_ONLINE keeps it as the base of its rates) still has
 * its values.
 */
package oracle.cha.impl.nativesystem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;

/**
 * One sample: stream values, details, statistics, and what the readers derive from them<br/>
 */
public class SampleRecord {

	private final Map<String, Double> fteSignals = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> details = new LinkedHashMap<>();
	private Map<String, Object> statistics = new LinkedHashMap<>();
	private final Map<CauseSignal, ArrayList<TopTargetBySignal>> pdbTopLists =
			new EnumMap<>(CauseSignal.class);
	private final Map<CauseSignal, Double> instanceResources = new EnumMap<>(CauseSignal.class);

	SampleRecord() {
	}

	/**
	 * Values by stream name (and, for CRFMI, "tstamp" and the OS facts)
	 */
	public Map<String, Double> getFTESignals() {
		return fteSignals;
	}

	/**
	 * Details by key (for a PDB "CONID:<n>"), each a map of names to values
	 */
	public Map<String, Map<String, Object>> getDetails() {
		return details;
	}

	/**
	 * Instance statistics by key
	 */
	public Map<String, Object> getStatistics() {
		return statistics;
	}

	/**
	 * Leaves the sample with no statistics (a new empty map)
	 */
	public void clearStatistics() {
		statistics = new LinkedHashMap<>();
	}

	/**
	 * The top list of {@code signal}, null until put
	 */
	public ArrayList<TopTargetBySignal> getPdbTopList(CauseSignal signal) {
		return pdbTopLists.get(signal);
	}

	public void putPdbTopList(CauseSignal signal, ArrayList<TopTargetBySignal> list) {
		pdbTopLists.put(signal, list);
	}

	public Map<CauseSignal, ArrayList<TopTargetBySignal>> getAllPdbTopLists() {
		return pdbTopLists;
	}

	public void putInstanceResource(CauseSignal signal, double value) {
		instanceResources.put(signal, value);
	}

	public Map<CauseSignal, Double> getAllInstanceResources() {
		return instanceResources;
	}
}
