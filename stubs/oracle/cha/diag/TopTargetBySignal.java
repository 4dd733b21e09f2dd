/*
 * Stand-in for the host daemon's TopTargetBySignal (oracle.cha.diag), which is not available
 * outside the host: one PDB in a top list of a CauseSignal, as SMR_ONLINE makes it and
 * OracleDetailStore stores it.
 */
package oracle.cha.diag;

/**
 * A PDB and its value for one cause signal<br/>
 */
public class TopTargetBySignal {

	/** Kept as given; the callers read only the getters below */
	private final String dbName;
	private final String hostName;
	private final String pdbName;
	private final int conId;
	private final CauseSignal causeSignal;
	private final double value;

	public TopTargetBySignal(String dbName, String hostName, String pdbName, int conId,
			CauseSignal signal, double value) {
		this.dbName = dbName;
		this.hostName = hostName;
		this.pdbName = pdbName;
		this.conId = conId;
		this.causeSignal = signal;
		this.value = value;
	}

	public String getPdbName() {
		return pdbName;
	}

	public int getConId() {
		return conId;
	}

	public CauseSignal getCauseSignal() {
		return causeSignal;
	}

	public double getValue() {
		return value;
	}
}
