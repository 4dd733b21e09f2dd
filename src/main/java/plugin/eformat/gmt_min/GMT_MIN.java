/*
 * Configures the inherited GMT formatter for minutes: 60000 milliseconds per unit, labelled "min".
 */
package plugin.eformat.gmt_min;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_MIN extends GMTEncodingFormatter {

	public String getDescription() {
		return "GMT Minutes Date Formatter";
	}

	public long getTimeScale() {
		return 60000;
	}
	
	public String getTimeUnit() {
		return "min";
	}
	
}
