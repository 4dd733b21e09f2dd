/*
 * Reuses ABS_SEC as it stands except for its description and its unit label, which always reads
 * "INDEXED".
 */
package plugin.eformat.indexed;

import plugin.eformat.abs_sec.ABS_SEC;

public class INDEXED extends ABS_SEC {
	
	public String getDescription() {
		return "Use this formatter when the data files don't have timestamps in them.";
	}

	/**
	 * Hide the fact that we are not using secs.
	 */
	@Override
	public String getTimeUnit() {
		return "INDEXED";
	}
	
}
