/*
 * Stand-in for the host daemon's detail store (oracle.cha.target.DetailStore), which is not
 * available outside the host. It holds the details of one observation as its callers put them:
 * the readers add sample details, top PDB lists and instance resources; DecisionExpertManager
 * sets which of them are to be stored (bit 1: details, bit 2: top PDB lists and instance
 * resources); OracleDetailStore reads them. The add methods merge into the store's own maps
 * (the values, such as inner detail maps and lists, are kept by reference). The maps returned are
 * the live ones and are never null.
 */
package oracle.cha.target;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;

/**
 * Details carried by one observation<br/>
 */
public class DetailStore {

	private int flags;
	private final Map<String, Map<String, Object>> details = new LinkedHashMap<>();
	private final Map<CauseSignal, ArrayList<TopTargetBySignal>> pdbTopLists =
			new EnumMap<>(CauseSignal.class);
	private final Map<CauseSignal, Double> instanceResources = new EnumMap<>(CauseSignal.class);

	public DetailStore() {
	}

	/**
	 * Replaces the flags
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * True when the bits of {@code flag} are set
	 */
	public boolean isFlagSet(int flag) {
		return flag != 0 && (flags & flag) == flag;
	}

	public void addDetails(Map<String, Map<String, Object>> moreDetails) {
		if (moreDetails != null) {
			details.putAll(moreDetails);
		}
	}

	public void addPdbTopLists(Map<CauseSignal, ArrayList<TopTargetBySignal>> lists) {
		if (lists != null) {
			pdbTopLists.putAll(lists);
		}
	}

	public void addInstanceResources(Map<CauseSignal, Double> resources) {
		if (resources != null) {
			instanceResources.putAll(resources);
		}
	}

	/**
	 * Details by key (for a PDB "CONID:<n>"), each a map of names to values
	 */
	public Map<String, Map<String, Object>> allDetails() {
		return details;
	}

	public Map<CauseSignal, ArrayList<TopTargetBySignal>> pdbTopLists() {
		return pdbTopLists;
	}

	public Map<CauseSignal, Double> allInstanceResources() {
		return instanceResources;
	}
}
