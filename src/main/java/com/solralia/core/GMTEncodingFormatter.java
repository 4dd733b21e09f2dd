package com.solralia.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Time formatter that writes a GMT time as a count of units, e.g. "1700000000 sec"<br/>
 * The unit is given by getTimeScale() (milliseconds per unit) and getTimeUnit() (its label).
 * format and parse deal in GMT Long milliseconds; toGMT and fromGMT in unit counts.
 * It has no configuration.
 */
public abstract class GMTEncodingFormatter extends DateEncodingFormatter implements GMTFormatter {

	public GMTEncodingFormatter() {
	}

	public ArrayList<String> getConfigNames() {
		return null;
	}

	public ArrayList<Class<?>> getConfigTypes() {
		return null;
	}

	public void setConfigs(ArrayList<Object> configs) throws Exception { /* ignore */ }

	public ArrayList<Object> getConfigs() {
		return null;
	}

	/**
	 * A GMT Long time as a plain number of units and the unit label. The number keeps the
	 * milliseconds and drops trailing zeros. Null for anything else.
	 */
	public String format(Object encTimeVal) {
		if (!(encTimeVal instanceof Long))
			return null;
		long scale = getTimeScale();
		// as many fraction digits as the scale has decimal digits, so the milliseconds survive
		int digits = String.valueOf(scale).length();
		BigDecimal units = BigDecimal.valueOf((Long) encTimeVal)
				.divide(BigDecimal.valueOf(scale), digits, RoundingMode.HALF_UP);
		return units.stripTrailingZeros().toPlainString() + " " + getTimeUnit();
	}

	/**
	 * The number before the last unit label (the label may be absent; text after it is ignored),
	 * in GMT milliseconds, rounded half away from zero. Null on failure.
	 */
	public Object parse(String encTimeStrg) {
		try {
			int indx = encTimeStrg.lastIndexOf(getTimeUnit());
			String num = (indx == -1) ? encTimeStrg : encTimeStrg.substring(0, indx);
			return toMillis(new BigDecimal(num.trim()));
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * A Number of units in GMT milliseconds, rounded half away from zero. Null for anything else.
	 */
	public Long toGMT(Object encTimeVal) {
		try {
			if (encTimeVal instanceof Number)
				return toMillis(new BigDecimal(encTimeVal.toString()));
		} catch (Throwable t) {
			return null;
		}
		return null;
	}

	/**
	 * GMT milliseconds (not null) as a Double number of units
	 */
	public Object fromGMT(Long gmtTimeVal) {
		return gmtTimeVal / (double) getTimeScale();
	}

	private Long toMillis(BigDecimal units) {
		return units.multiply(BigDecimal.valueOf(getTimeScale())).setScale(0, RoundingMode.HALF_UP).longValueExact();
	}
}
