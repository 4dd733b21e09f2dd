/*
 * Stand-in for the host daemon's CauseSignal (oracle.cha.diag), which is not available outside the
 * host: the resources by which PDBs are ranked (SMR_ONLINE) and stored (OracleDetailStore). Only
 * the two constants the callers name.
 *
 * SMR_ONLINE sums, per PDB (details "CONID:<n>") and for the instance (statistics), the values of
 * getSignalKeys(). Every key except "name", "con_id", "6", "9" and "10" has been turned into a
 * per-second rate first. The stand-in's keys, carried by the CLSCH sample file
 * (columns pdb.<conid>.<name>.<key> and stat.<key>, see CLSCHNative):
 *   CPU    id 1, key "1": cumulative CPU time in seconds; SMR turns it into CPU seconds per second
 *          and divides by the number of CPUs, giving the share of the host's CPUs (0..1).
 *          EWMA length 3, floor 0.01 (1 % of the host).
 *   MEMORY id 2, key "6": memory in use in bytes, a level (SMR does not difference "6"); SMR turns
 *          it into MB. EWMA length 1 (none), floor 1.0 MB.
 */
package oracle.cha.diag;

/**
 * A resource by which targets are ranked<br/>
 */
public enum CauseSignal {

	CPU(1, 3, 0.01, "1"),
	MEMORY(2, 1, 1.0, "6");

	private final int id;
	private final int ewmaLen;
	private final double floor;
	private final String[] keys;

	CauseSignal(int id, int ewmaLen, double floor, String... keys) {
		this.id = id;
		this.ewmaLen = ewmaLen;
		this.floor = floor;
		this.keys = keys;
	}

	/**
	 * The number stored as SIGNAL_ID
	 */
	public int getID() {
		return id;
	}

	/**
	 * The length of the moving average (1: no smoothing)
	 */
	public int getEwmaLen() {
		return ewmaLen;
	}

	/**
	 * The statistic keys whose values are summed
	 */
	public String[] getSignalKeys() {
		return keys.clone();
	}

	/**
	 * 0 when {@code value} is below this signal's floor (or NaN), else {@code value}
	 */
	public double cutValue(double value) {
		return value >= floor ? value : 0.0;
	}
}
