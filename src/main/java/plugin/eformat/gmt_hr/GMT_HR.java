/*
 * Configures the inherited GMT formatter for hours: 3600000 milliseconds per unit, labelled "hr".
 */
package plugin.eformat.gmt_hr;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_HR extends GMTEncodingFormatter {

	public String getDescription() {
		return "GMT Hours Date Formatter";
	}

	public long getTimeScale() {
		return 3600000;
	}
	
	public String getTimeUnit() {
		return "hr";
	}
	
}
