/*
 * Encodes time as GMT days, with one unit spanning 24 × 3600 × 1000 = 86,400,000 milliseconds.
 */
package plugin.eformat.gmt_day;

import com.solralia.core.GMTEncodingFormatter;

/**
 * Formatter to support GMT day stamps
 *
 */
public class GMT_DAY extends GMTEncodingFormatter {

	public String getDescription() {
		return "GMT Days Date Formatter";
	}
	
	@Override
    public long getTimeScale()
    {
        return 24 * (3600 * 1000);
    }

    @Override
    public String getTimeUnit()
    {
        return "day";
    }

}
