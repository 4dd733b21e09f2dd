package com.solralia.core;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatter of time values: encoded values go to and from GMT milliseconds since 1970-01-01<br/>
 * Configured by a date pattern (GMT zone) and a range unit. Text matching the date pattern is a
 * GMT time; other text is a number.
 */
public abstract class DateEncodingFormatter extends EncodingFormatter {

	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_RANGE_UNIT = "sec";

	/** Names of the range units and their milliseconds, in the same order */
	private static final List<String> UNIT_NAMES = Arrays.asList("msec", "sec", "min", "hr", "day", "wk");
	private static final long[] UNIT_VALS = { 1L, 1000L, 60000L, 3600000L, 86400000L, 604800000L };

	private String datePattern = DEFAULT_DATE_PATTERN;
	private String rangeUnit = DEFAULT_RANGE_UNIT;
	private SimpleDateFormat dateFormat = makeDateFormat(DEFAULT_DATE_PATTERN);

	/**
	 * @return GMT milliseconds of an encoded value, null when it cannot be converted
	 */
	public abstract Long toGMT(Object encodedVal);

	/**
	 * @return the encoded value of GMT milliseconds
	 */
	public abstract Object fromGMT(Long gmtTimeVal);

	/**
	 * @return milliseconds per range unit
	 */
	public long getRangeUnitVal() {
		return UNIT_VALS[UNIT_NAMES.indexOf(rangeUnit)];
	}

	public String getRangeUnitName() {
		return rangeUnit;
	}

	public ArrayList<String> getConfigNames() {
		return new ArrayList<String>(Arrays.asList("Date Pattern", "Range Unit"));
	}

	public ArrayList<Class<?>> getConfigTypes() {
		return new ArrayList<Class<?>>(Arrays.asList(String.class, String.class));
	}

	public ArrayList<Object> getConfigs() {
		return new ArrayList<Object>(Arrays.asList(datePattern, rangeUnit));
	}

	/**
	 * Takes a date pattern and a range unit (msec, sec, min, hr, day or wk)
	 */
	public void setConfigs(ArrayList<Object> configs) throws Exception {
		if (configs == null || configs.size() != 2 || configs.get(0) == null || configs.get(1) == null)
			throw new PluginConfigurationException(this, "expected 2 values: date pattern, range unit");
		String pattern = configs.get(0).toString();
		String unit = configs.get(1).toString().trim();
		SimpleDateFormat fmt;
		try {
			fmt = makeDateFormat(pattern);
		} catch (IllegalArgumentException e) {
			throw new PluginConfigurationException(this, "bad date pattern '" + pattern + "': " + e.getMessage());
		}
		if (!UNIT_NAMES.contains(unit))
			throw new PluginConfigurationException(this, "unknown range unit '" + unit + "', expected one of " + UNIT_NAMES);
		datePattern = pattern;
		rangeUnit = unit;
		dateFormat = fmt;
	}

	/**
	 * A Long is a GMT time, printed with the date pattern; any other Number is printed as a plain
	 * number. Null otherwise.
	 */
	public String format(Object encodedVal) {
		try {
			if (encodedVal instanceof Long)
				return dateFormat.format(new Date((Long) encodedVal));
			if (encodedVal instanceof Number)
				return new BigDecimal(encodedVal.toString()).toPlainString();
		} catch (Throwable t) {
			return null;
		}
		return null;
	}

	/**
	 * Text matching the date pattern gives the GMT time as a Long, a number gives a Double, anything
	 * else null.
	 */
	public Object parse(String encodedStrg) {
		try {
			String text = encodedStrg.trim();
			ParsePosition pos = new ParsePosition(0);
			Date date = dateFormat.parse(text, pos);
			if (date != null && pos.getIndex() == text.length())
				return date.getTime();
			return new BigDecimal(text).doubleValue();
		} catch (Throwable t) {
			return null;
		}
	}

	private static SimpleDateFormat makeDateFormat(String pattern) {
		SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.ROOT);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		fmt.setLenient(false);
		return fmt;
	}
}
