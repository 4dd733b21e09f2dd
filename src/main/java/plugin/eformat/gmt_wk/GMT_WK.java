/*
 * Configures the inherited GMT formatter for weeks: 604800000 milliseconds (7 × 86400000) per
 * unit, labelled "wk".
 */
package plugin.eformat.gmt_wk;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_WK extends GMTEncodingFormatter {

	public String getDescription() {
		return "GMT Weeks Date Formatter";
	}

	public long getTimeScale() {
		return 604800000;
	}
	
	public String getTimeUnit() {
		return "wk";
	}
	
}
