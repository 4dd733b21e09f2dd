/*
 * Configures the inherited GMT formatter for milliseconds: a scale of 1 per unit, labelled "msec".
 */
package plugin.eformat.gmt_msec;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_MSEC extends GMTEncodingFormatter {

	public String getDescription() {
		return "GMT Milliseconds Date Formatter";
	}

	public long getTimeScale() {
		return 1;
	}
	
	public String getTimeUnit() {
		return "msec";
	}
	
}
