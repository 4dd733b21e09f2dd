/*
 * Configures the inherited GMT formatter for seconds: 1000 milliseconds per unit, labelled "sec".
 */
package plugin.eformat.gmt_sec;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_SEC extends GMTEncodingFormatter {

	public String getDescription() {
		return "GMT Seconds Date Formatter";
	}

	public long getTimeScale() {
		return 1000;
	}
	
	public String getTimeUnit() {
		return "sec";
	}
	
}
