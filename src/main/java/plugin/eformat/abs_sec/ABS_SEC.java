/*
 * Counts time in seconds: 1000 milliseconds per unit, labelled "sec".
 */
package plugin.eformat.abs_sec;

import com.solralia.core.GMTEncodingFormatter;

public class ABS_SEC extends GMTEncodingFormatter {

	public ABS_SEC() {
	}

	public String getDescription() {
		return "Absolute Seconds Formatter";
	}

	public long getTimeScale() {
		return 1000;
	}

	public String getTimeUnit() {
		return "sec";
	}

}
