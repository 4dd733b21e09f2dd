/*
 * Writes a GMT Long time as the double from GMTToolkit.toMSQL followed by " day", and reads such
 * text back through GMTToolkit.fromMSQL. Any failure returns null instead of throwing.
 */
package plugin.eformat.gmt_msql;

import com.solralia.core.GMTEncodingFormatter;
import com.solralia.core.GMTToolkit;

import java.text.NumberFormat;
import java.util.Locale;

public class GMT_MSQL extends GMTEncodingFormatter {
	
	/**
	 * Rounds to five fraction digits without grouping, so 40000.123456 prints as 40000.12346
	 * rather than 40,000.123. The decimal point is '.' in every locale, as parse reads it.
	 */
	private NumberFormat ndFormat = NumberFormat.getNumberInstance(Locale.ROOT);

	public GMT_MSQL() {
		// no grouping, 5 digits after point precision
		ndFormat.setGroupingUsed(false);
		ndFormat.setMaximumFractionDigits(5);
	}
	
	public String getDescription() {
		return "GMT MSQL Date Formatter";
	}

	public long getTimeScale() {
		return 86400000;
	}
	
	public String getTimeUnit() {
		return "day";
	}
	
	public String format(Object encTimeVal) {
		try {
			Double msqlTimeVal = GMTToolkit.toMSQL((Long) encTimeVal);
			double timeVal = msqlTimeVal.doubleValue();
			String timeUnitName = this.getTimeUnit();
			return ndFormat.format(timeVal) + " " + timeUnitName;
		} catch (Throwable t) {
			return null;
		}		
	}
	
	/**
	 * Everything before the last "day" is the number, so "40000.5 day" gives 40000.5 because
	 * parseDouble trims the space. Text after the unit is ignored. A missing unit, a bad number or
	 * null input returns null.
	 */
	public Object parse(String encTimeStrg) {
		try {
			int indx = -1;
			if ((indx = encTimeStrg.lastIndexOf(this.getTimeUnit())) == -1)
				return null;
			// then double value
			double msqlTimeVal = Double.parseDouble(encTimeStrg.substring(0, indx));
			// return GMT time
			return GMTToolkit.fromMSQL(new Double(msqlTimeVal));
		} catch (Throwable t) { return null; }
	}

	public Object fromGMT(Long gmtTimeVal) { return GMTToolkit.toMSQL(gmtTimeVal); }

	public Long toGMT(Object encTimeVal) {
		if (encTimeVal instanceof Number)
			return GMTToolkit.fromMSQL(((Number) encTimeVal).doubleValue()); 
		return null;
	}

}
